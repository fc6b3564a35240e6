// Stand-in for the VPN engine's VpnProfile (de.blinkt.openvpn): one imported configuration (name,
// remote host and port, proto, ca and auth-user-pass files) and the intent that starts it.
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;

import com.zenvotra.vpn.R;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.UUID;

public class VpnProfile {

    public final String mName;
    public String mServerName = "";
    public int mServerPort = 1194;
    public String mProto = "udp";
    public String mCaFilename;
    public String mAuthFilename;
    private final String uuid;
    private final String config;

    /** Reads the lines remote, proto, ca and auth-user-pass of an OpenVPN config text. */
    public VpnProfile(String uuid, String name, String config) {
        this.uuid = uuid;
        this.mName = name;
        this.config = config;
        for (String line : config.split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("remote") && f.length > 1) {
                mServerName = f[1];
                if (f.length > 2) mServerPort = Integer.parseInt(f[2]);
            } else if (f[0].equals("proto") && f.length > 1) {
                mProto = f[1];
            } else if (f[0].equals("ca") && f.length > 1) {
                mCaFilename = f[1];
            } else if (f[0].equals("auth-user-pass") && f.length > 1) {
                mAuthFilename = f[1];
            }
        }
    }

    public VpnProfile(String name, String config) {
        this(UUID.randomUUID().toString(), name, config);
    }

    public String getUUIDString() {
        return uuid;
    }

    public String toStoredString() {
        return mName + "\n" + config;
    }

    public static VpnProfile fromStoredString(String uuid, String stored) {
        int nl = stored.indexOf('\n');
        return new VpnProfile(uuid, stored.substring(0, nl), stored.substring(nl + 1));
    }

    /**
     * The intent for OpenVPNService, with the extras VPNServiceManager.connectVPN reads. The service
     * is kept running as the app's startService(intent) would keep it on a device.
     */
    public Intent prepareIntent(Context context) {
        String prefix = context.getString(R.string.main_package_name);
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(prefix + ".ARGV", new String[]{"tunnel", "--remote", mServerName, String.valueOf(mServerPort),
                "--proto", mProto, "--ca", mCaFilename, "--auth-user-pass", mAuthFilename});
        intent.putExtra(prefix + ".nativelib", context.getApplicationInfo().nativeLibraryDir);
        intent.putExtra(prefix + ".profileUUID", uuid);
        OpenVPNService.keepRunning(context, intent);
        return intent;
    }
}
