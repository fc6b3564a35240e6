package com.zenvotra.vpn.function.VPN;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * Provides a listener that listens to changes in the connection state.
 */
public abstract class OpenVPNStateListener implements IVPNServiceManager{


    /**
     * Maps a VPN state string to a numeric state code.
     * @param stateName  state string understood by {@link VpnStatus#getLevel(String)}
     * @return VPN_CONNECTING (4) while connecting, VPN_NEW_CONNECTED (2) when connected,
     *         VPN_DISCONNECTED (3) when not connected, INTERNET_LOSED (7) without network,
     *         {@link Integer#MIN_VALUE} otherwise.
     */
    public static int getStateFromString(String stateName) {
        int state = Integer.MIN_VALUE;
        switch (VpnStatus.getLevel(stateName)) {
            // Both connecting levels, before and after a server reply, map to VPN_CONNECTING, so
            // callers cannot tell them apart.
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                state = VPNServiceManager.VPN_CONNECTING;
                break;
            case LEVEL_CONNECTING_SERVER_REPLIED:
                state = VPNServiceManager.VPN_CONNECTING;
                break;
            case LEVEL_CONNECTED:
                state = VPNServiceManager.VPN_NEW_CONNECTED;
                break;
            case LEVEL_NOTCONNECTED:
                state = VPNServiceManager.VPN_DISCONNECTED;
                break;

            // No network gets its own code, separate from the plain disconnected one.
            case LEVEL_NONETWORK:
                state = VPNServiceManager.INTERNET_LOSED;
                break;

            default:
                break;
        }
        return state;
    }





}
