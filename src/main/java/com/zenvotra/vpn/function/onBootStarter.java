/*
 * On boot completion, records the boot in the shared zenvoTra prefs, then either opens
 * BlankActivity or starts OpenVPNService with a disconnected-state action. The choice depends on
 * the stored connect_on_start flag and the last saved IP.
 */
package com.zenvotra.vpn.function;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zenvotra.vpn.BlankActivity;

import de.blinkt.openvpn.core.OpenVPNService;

public class onBootStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Log.d("MyLogs", "android.intent.action.BOOT_COMPLETED");
            SharedPreferences pref = context.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
            int status = pref.getInt("connect_status", 0);
            String currentCountry = pref.getString("current_country", "Germany");
            boolean connectOnStart = pref.getBoolean("connect_on_start", true);
            String currentIP = pref.getString("current_ip", null);

            SharedPreferences.Editor editor = pref.edit();
            // The flag is stored on every boot before the branch, so it is already set whichever
            // path runs.
            editor.putBoolean("start_on_system_boot_with_connected_state", true);
            editor.apply();
            // connect_on_start defaults to true, so with no stored preference the activity path
            // runs only when current_ip holds a non-empty value. A null or empty IP always leads
            // to the service branch.
            if (connectOnStart && !TextUtils.isEmpty(currentIP)) {
                Log.d("MyLogs", "11111111");
                Intent i = new Intent();
                i.setClass(context, BlankActivity.class);
                // NEW_TASK is required because a receiver's context is not an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction("start_on_system_boot_with_connected_state");
                context.startActivity(i);
            } else {
                Log.d("MyLogs", "222222");
                Intent service = new Intent(context, OpenVPNService.class);
                service.setAction("start_on_system_boot_with_disconnected_state");
                context.startService(service);
            }
        }
    }
}
