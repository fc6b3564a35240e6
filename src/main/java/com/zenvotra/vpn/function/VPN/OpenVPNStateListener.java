package com.zenvotra.vpn.function.VPN;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * Provides a listener that listens to changes in the connection state.
 */
public abstract class OpenVPNStateListener implements IVPNServiceManager{


    /**
     * Maps a VPN state string to a numeric state code.
     * @param stateName  state string understood by {@link VpnStatus#getLevel(String)}
     * @return 4 while connecting, 2 when connected, 3 when not connected, 7 without network,
     *         {@link Integer#MIN_VALUE} otherwise.
     */
    public static int getStateFromString(String stateName) {
        int state = Integer.MIN_VALUE;
        switch (VpnStatus.getLevel(stateName)) {
            // Both connecting levels, before and after a server reply, map to 4, so callers cannot
            // tell them apart.
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                state = 4;
                break;
            case LEVEL_CONNECTING_SERVER_REPLIED:
                state = 4;
                break;
            case LEVEL_CONNECTED:
                state = 2;
                break;
            case LEVEL_NOTCONNECTED:
                state = 3;
                break;

            // No network gets its own code, 7, separate from the plain disconnected code 3.
            case LEVEL_NONETWORK:
                state = 7;
                break;

            default:
                break;
        }
        return state;
    }





}
