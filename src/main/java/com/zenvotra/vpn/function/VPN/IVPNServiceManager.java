/*
 * Callbacks for VPN state changes, service unbinding and loss of network.
 */
package com.zenvotra.vpn.function.VPN;

interface IVPNServiceManager {

    void onVPNConnected();
    void onVPNConnecting();
    void onVPNServiceUnbinded();
    void onNewVPNNewConnect();
    void onVPNDisconnected();
    void internetLosed();
}
