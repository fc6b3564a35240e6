// Stand-in for the VPN engine's VpnStatus (de.blinkt.openvpn): the connection levels of the engine's
// state names, as OpenVPNStateListener.getStateFromString reads them.
package de.blinkt.openvpn.core;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED,
        LEVEL_NONETWORK,
        UNKNOWN_LEVEL
    }

    /** The state names OpenVPNService goes through. */
    public static final String CONNECTING = "CONNECTING";
    public static final String CONNECTED = "CONNECTED";
    public static final String DISCONNECTED = "DISCONNECTED";
    public static final String NONETWORK = "NONETWORK";

    public static ConnectionStatus getLevel(String stateName) {
        if (CONNECTING.equals(stateName)) return ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
        if (CONNECTED.equals(stateName)) return ConnectionStatus.LEVEL_CONNECTED;
        if (DISCONNECTED.equals(stateName)) return ConnectionStatus.LEVEL_NOTCONNECTED;
        if (NONETWORK.equals(stateName)) return ConnectionStatus.LEVEL_NONETWORK;
        return ConnectionStatus.UNKNOWN_LEVEL;
    }
}
