// Stand-in for the VPN engine's ConfigConvert (de.blinkt.openvpn): imports
// files/configuration/config.ovpn as a profile under the given name, keeps its uuid as
// "shortcutUUID" in "SavedInformation", then starts the connection on the given Activity: first the
// VPN permission (request 70) when Android asks for it, else through the app's VPNServiceManager.
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvotra.vpn.function.VPN.VPNServiceManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class ConfigConvert {

    public ConfigConvert(final Context context, String name) {
        String config;
        try (Scanner in = new Scanner(new File(context.getFilesDir(), "configuration/config.ovpn"), "UTF-8")) {
            config = in.useDelimiter("\\A").next();
        } catch (IOException e) {
            Log.e("ConfigConvert", "no config", e);
            return;
        }
        final VpnProfile profile = new VpnProfile(name, config);
        ProfileManager.getInstance(context).addProfile(profile);
        context.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE).edit()
                .putString("shortcutUUID", profile.getUUIDString()).commit();

        // The callers may run on a worker thread; binding and starting activities belong to the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = (Activity) context;
                Intent permission = VpnService.prepare(activity);
                if (permission != null) {
                    activity.startActivityForResult(permission, 70);
                    return;
                }
                Intent serviceVPN = profile.prepareIntent(activity);
                VPNServiceManager manager = VPNServiceManager.getInstance();
                // A live binding (kept by disconnectVPNForReconnect or killService) takes the connect
                // directly; otherwise init binds and connects once the service answers "disconnected".
                if (manager.isBinderNotDead()) {
                    manager.connectVPN(serviceVPN);
                } else {
                    manager.init(activity, serviceVPN, profile.getUUIDString(), true, false, false);
                }
            }
        });
    }
}
