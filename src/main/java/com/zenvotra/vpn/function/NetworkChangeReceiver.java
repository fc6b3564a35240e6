/*
 * Reacts to connectivity-change broadcasts by reading two values from the shared zenvoTra prefs
 * and, in one stored state, asking the app to connect again through a turn_on broadcast.
 */
package com.zenvotra.vpn.function;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            Log.d("MyLogs", "Connect1");
            SharedPreferences pref = context.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
            int connectMode = pref.getInt("CONNECTION", 0);
            int status = pref.getInt("connect_status", 0);
            Log.d("MyLogs", "Status - " + status);
            // Acts only when connect_status is 0 and CONNECTION is 3. CONNECTION is reset to 0
            // before the broadcast, so later connectivity changes do nothing until something
            // stores 3 again.
            if (status == 0 && connectMode == 3) {
                Log.d("MyLogs", "Connect2");
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("start_on_system_boot_with_connected_state", true);
                editor.putInt("CONNECTION", 0);
                editor.apply();

                // Only receivers that filter ACTION_MAIN and read the "message" extra will pick up
                // this request.
                Intent intentAction = new Intent(Intent.ACTION_MAIN);
                intentAction.putExtra("message", "turn_on");
                context.sendBroadcast(intentAction);
            }
        }
    }
}
