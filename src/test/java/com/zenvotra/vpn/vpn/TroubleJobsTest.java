/*
 * Puts the connection through trouble on the main screen and checks the response. The cases are a
 * node that never answers and ends in the server-unavailable dialog, an internet loss that shows
 * its dialog and then reconnects, and the VPN permission request being granted or refused. Dialogs
 * are looked up in the map fragment's child fragment manager. askedForPermission makes
 * VpnService.prepare return an intent so that the connect tap must ask for the permission.
 */
package com.zenvotra.vpn.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 (server unavailable), J16 (internet lost) and J17 (the VPN permission). */
public class TroubleJobsTest extends VpnTestBase {

    /**
     * Looks in the map fragment's child fragment manager, not the activity's, because that is
     * where these dialogs are expected.
     */
    private boolean dialog(String tag) {
        return main.getFragmentMainMap().getChildFragmentManager().findFragmentByTag(tag) != null;
    }

    @Test
    public void j15_aNodeThatNeverAnswersIsRetriedThriceThenServerUnavailable() throws Exception {
        startMain(false);
        prefs().edit().putString("current_ip", deadNode()).commit();
        tapConnector();
        // Each round idles 155000 ms of simulated time, then waits for status 0. Only in the
        // fourth round must the server-unavailable dialog appear: rounds 1 to 3 expect false and
        // round 4 expects true.
        for (int round = 1; round <= 4; round++) {
            idle(155000);
            await("connecting given up, round " + round, () -> status() == 0);
            assertEquals(round == 4, dialog("TAG_SERVER_UNAVAILABLE"));
        }
    }

    @Test
    public void j16_internetLostShowsTheDialogAndItsReturnReconnects() throws Exception {
        startMain(true);
        awaitStatus(2);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(cm);
        // The current network is kept so that it can be restored later.
        NetworkInfo before = cm.getActiveNetworkInfo();

        // A null active network with a CONNECTIVITY_ACTION broadcast simulates losing the
        // internet. After 4100 ms and a further looper run, the status must be 0 and the
        // lost-internet dialog must show.
        network.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(4100);
        idle(0);
        assertEquals(0, status());
        // CONNECTION is expected to be 3 while offline and 0 again after the reconnect.
        assertEquals(3, prefs().getInt("CONNECTION", 0));
        assertTrue(dialog("TAG_INTERNET_LOSED"));

        // Restoring the network and broadcasting again must reconnect to status 2.
        network.setActiveNetworkInfo(before);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitStatus(2);
        assertEquals(0, prefs().getInt("CONNECTION", -1));
    }

    /**
     * A non-null prepare result makes the tap start the system confirm dialog for a result. The
     * test asserts request code 70 and returns the recorded request.
     */
    private ShadowActivity.IntentForResult askedForPermission() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        tapConnector();
        await("the VPN permission request", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(70, asked.requestCode);
        return asked;
    }

    @Test
    public void j17_permissionGrantedConnects() throws Exception {
        startMain(false);
        ShadowActivity.IntentForResult asked = askedForPermission();
        // Clears the prepare result before reporting RESULT_OK, so a later prepare call finds the
        // permission already given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        awaitStatus(2);
    }

    @Test
    public void j17_permissionRefusedStaysDisconnected() throws Exception {
        startMain(false);
        ShadowActivity.IntentForResult asked = askedForPermission();
        // After RESULT_CANCELED and 3000 ms of idling, the status must still be 0 and no
        // notification may appear.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle(3000);
        assertEquals(0, status());
        assertNull(vpnNotification());
    }
}
