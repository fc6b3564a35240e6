/*
 * Boot-time entry point: when started with the boot action and the matching saved flag is true, it
 * reconnects the VPN to the saved IP and country and records progress in connect_status; otherwise
 * it opens ActivityAuth. A state listener on the VPNServiceManager singleton writes connect_status
 * and closes this activity on connect. Results with request code 70 either restart the service and
 * reconnect, or kill it.
 */
package com.zenvotra.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.zenvotra.vpn.function.VPN.OpenVPNStateListener;
import com.zenvotra.vpn.function.VPN.VPNPreparer;
import com.zenvotra.vpn.function.VPN.VPNServiceManager;

public class BlankActivity extends Activity {
    VPNPreparer vpnPreparer;
    /**
     * Checked in the boot branch and set to true at the end of onCreate.
     */
    boolean alreadyStart=false;
    /**
     * Reset to 0 in onVPNConnected.
     */
    private int currentTryConnecting = 0;
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences sp = getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);

        // Saved flag that must be true, together with the intent action, for the boot reconnect to
        // run.
        boolean firstRun=sp.getBoolean("start_on_system_boot_with_connected_state",false);

        Log.d("kurlyk","firstRun = "+firstRun);

        // All conditions must hold; a missing intent or action, a different action, or a false
        // flag sends the user to ActivityAuth instead.
        if(getIntent()!=null&&getIntent().getAction()!=null&&getIntent().getAction().equals("start_on_system_boot_with_connected_state")&&!alreadyStart&&firstRun) {
            Log.d("MyLogs","Blank1");
            // The action is blanked, so this intent object fails the action check if it is looked
            // at again.
            getIntent().setAction("");

            String currentIp = sp.getString("current_ip", "");
            // With no saved country, "de" is used; with no saved IP, an empty string is passed.
            String currentCountry = sp.getString("current_country", "de");
            // Status 1 is written before the connect starts; the listener callbacks replace it
            // with 2 or 0.
            sp.edit().putInt("connect_status", 1).apply();


            VPNServiceManager.getInstance().setOpenVPNStateListener(new OpenVPNStateListener() {
                @Override
                public void onNewVPNNewConnect() {
                    // Besides the status, this path records the connect time, drops the last
                    // counter update time, and then closes the activity.
                    sp.edit().putInt("connect_status", 2).apply();
                    Log.d("MyLogs", "BLANK ACTIVITY CONNECT");
                    SharedPreferences sp = BlankActivity.this.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("connect_status", 2);
                    editor.putLong("time_connect", System.currentTimeMillis());
                    editor.remove("time_of_last_counters_update");
                    editor.apply();
                    BlankActivity.this.finish();
                }

                @Override
                public void onVPNDisconnected() {

                    Log.d("MyLogs", "BLANK ACTIVITY DISCONNECTED");
                    sp.edit().putInt("connect_status", 0).apply();
                }

                @Override
                public void onVPNServiceUnbinded() {
                    SharedPreferences sp = BlankActivity.this.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("connect_status", 0);
                    editor.apply();
                }

                @Override
                public void onVPNConnected() {
                    Log.d("MyLogs", "BLANK ACTIVITY CONNECTED");

                    currentTryConnecting = 0;
                    SharedPreferences sp = BlankActivity.this.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("connect_status", 2);
                    editor.apply();
                    BlankActivity.this.finish();
                }

                @Override
                public void onVPNConnecting() {
                    Log.d("MyLogs", "BLANK ACTIVITY CONNECTING");
                }

                @Override
                public void internetLosed() {
                    // On losing internet, the VPN is disconnected and two separate writes set
                    // connect_status to 0 and CONNECTION to 3.
                    VPNServiceManager.getInstance().disconnectVPN();


                    final SharedPreferences sp = BlankActivity.this.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                    sp.edit().putInt("connect_status", 0).apply();
                    sp.edit().putInt("CONNECTION", 3).apply();
                }
            });
            Log.d("MyLogs", "CONNECT BLACK! - " + currentIp);
            // The preparer is kept in a field because onActivityResult reuses it to reconnect.
            vpnPreparer = new VPNPreparer(BlankActivity.this);
            vpnPreparer.connectVPN(BlankActivity.this, currentIp, currentCountry);
        }else {
            Log.d("MyLogs","Blank2");
            startActivity(new Intent(BlankActivity.this, ActivityAuth.class));
            finish();
        }
        alreadyStart=true;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 70) {
            if (resultCode == RESULT_OK) {
                Log.d("MyLogs", "onActivityResult1");
                SharedPreferences sp = BlankActivity.this.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                // On approval the running service is killed and, after a one-second pause, the
                // connect is repeated with the saved IP and country, which default to null here
                // rather than to the onCreate defaults.
                VPNServiceManager.getInstance().killService("BlankActivity resultCode 1");
                String currentIp = sp.getString("current_ip", null);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                vpnPreparer.connectVPN(BlankActivity.this, currentIp, sp.getString("current_country",null));
                finish();
            }else {
                Log.d("MyLogs", "onActivityResult2");
                // On refusal the service is killed and the activity closes without reconnecting.
                VPNServiceManager.getInstance().killService("BlankActivity resultCode 2");
                finish();
            }
        }
    }
}
