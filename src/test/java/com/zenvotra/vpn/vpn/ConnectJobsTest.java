/*
 * Exercises the connect flow through ActivityMain using the helpers of VpnTestBase: tapping the
 * connector, choosing countries, Quit, Sign out and the notification's way back to the app. It
 * also covers edge cases such as a tap while connecting, a refused node request, a duplicate
 * connected event, a recreated or rotated screen, and a node answer that arrives after the country
 * changed. In these asserts status 0, 1 and 2 go with the disconnected, connecting and connected
 * texts. Nodes appear in the "current_ip" preference as "localhost" plus a port: 18501 with
 * Germany and 18502 with the United Kingdom.
 */
package com.zenvotra.vpn.vpn;

import android.app.Notification;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvotra.vpn.ActivityAuth;
import com.zenvotra.vpn.ActivityMain;
import com.zenvotra.vpn.DummyActivity;
import com.zenvotra.vpn.R;
import com.zenvotra.vpn.function.VPN.VPNServiceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import de.blinkt.openvpn.core.OpenVPNService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8, J9, J12 (Quit, Sign out), J25 and the connector's rules, through the main screen. */
public class ConnectJobsTest extends VpnTestBase {

    /**
     * Reads EXTRA_TEXT from the VPN notification. It fails with an exception when no notification
     * is shown.
     */
    private String notificationText() {
        return vpnNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Opens the country list, runs the queued main-looper work so the list is built, then taps the
     * named row.
     */
    private void chooseCountry(String name) {
        main.findViewById(R.id.MAIN_COUNTRY_OPEN).performClick();
        idle(0);
        pickCountry(name);
    }

    /**
     * Scans the direct children of the country list for TextViews whose text equals the name in
     * upper case; for example, "United Kingdom" matches a row reading "UNITED KINGDOM". Every
     * matching row is clicked and other children are skipped. Queued work then runs, so the choice
     * takes effect before the caller asserts.
     */
    private void pickCountry(String name) {
        LinearLayout list = (LinearLayout) main.findViewById(R.id.MAIN_LIST_COUNTRY);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(name.toUpperCase())) {
                row.performClick();
            }
        }
        idle(0);
    }

    @Test
    public void j8_tapConnectsWithTimerAndCountryThenTapDisconnects() throws Exception {
        startMain(false);
        tapConnector();
        // The status is checked right after the tap, with nothing awaited, so the switch to
        // connecting is synchronous.
        assertEquals(1, status());
        assertEquals(main.getString(R.string.main_connecting), statusText());

        awaitStatus(2);
        // Without a chosen country the connection goes to the Germany node, and only Germany's map
        // point animates.
        assertEquals("localhost 18501", prefs().getString("current_ip", ""));
        assertEquals(main.getString(R.string.main_connected), statusText());
        assertNotNull(main.findViewById(R.id.MAIN_POINT_GERMANY).getAnimation());
        assertNull(main.findViewById(R.id.MAIN_POINT_USA).getAnimation());
        assertNotNull(vpnNotification());
        // After 3000 ms of idling, the timer must read between 00:00:02 and 00:00:04, which allows
        // for time already spent connecting. The assert's message is the timer's actual text.
        idle(3000);
        TextView time = (TextView) main.findViewById(R.id.MAIN_TIME);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(time.getText().toString(), time.getText().toString().matches("00:00:0[234]"));

        // A second tap disconnects at once, while removing the notification needs the looper run
        // below.
        tapConnector();
        assertEquals(0, status());
        assertEquals(main.getString(R.string.main_disconnect), statusText());
        idle(0);
        assertNull(vpnNotification());
    }

    @Test
    public void j8_connectOnStart() throws Exception {
        startMain(true);
        awaitStatus(2);
        assertNotNull(vpnNotification());
    }

    @Test
    public void j8_aNewUsersFirstConnectionNamesTheDefaultCountry() throws Exception {
        signIn(true);
        // Robolectric's wall clock starts at the epoch with the phone's boot; no phone's does.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(1));
        // The FIRST_START action marks the first start after sign-up; the notification must then
        // name Germany as the default country.
        main = Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class).setAction("FIRST_START")).setup().get();
        awaitStatus(2);
        assertEquals("Connected: Germany", notificationText());
    }

    @Test
    public void j9_choosingACountryReconnectsThereAndTheCurrentOneChangesNothing() throws Exception {
        startMain(true);
        awaitStatus(2);
        chooseCountry("United Kingdom");
        // Waits for both the connected status and the UK node, since a connected status alone
        // could still be the old German connection.
        await("the UK node", () -> status() == 2 && "localhost 18502".equals(prefs().getString("current_ip", "")));
        assertEquals("uk", prefs().getString("current_country_code", ""));
        assertEquals("UNITED KINGDOM", ((TextView) main.findViewById(R.id.MAIN_COUNTRY_NAME)).getText().toString());
        assertEquals("Connected: United Kingdom", notificationText());
        assertNotNull(main.findViewById(R.id.MAIN_POINT_UNITED_KINGDOM).getAnimation());

        // Choosing the country already connected, after the connection settles, must leave both
        // the status and the node unchanged.
        idle(4000);
        chooseCountry("United Kingdom");
        idle(2000);
        assertEquals(2, status());
        assertEquals("localhost 18502", prefs().getString("current_ip", ""));
    }

    @Test
    public void j12_quitDisconnectsStopsTheServiceAndClosesThenTheReopenedAppConnects() throws Exception {
        startMain(false);
        tapConnector();
        awaitStatus(2);
        // Quit must finish the screen and record a stop of OpenVPNService. After the looper runs,
        // the status is 0 and the notification is gone.
        main.findViewById(R.id.ll_LEFT_QUIT).performClick();
        assertTrue(main.isFinishing());
        assertEquals(OpenVPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        idle(0);
        assertEquals(0, status());
        assertNull(vpnNotification());

        // Reopened, the main screen binds the service again and reconnects the saved profile.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // A fresh screen with no intent must reach status 2 and show the connected text.
        awaitStatus(2);
        await("the connected screen", () -> main.getString(R.string.main_connected).equals(statusText()));
    }

    @Test
    public void j12_signOutLogsTheServiceOutAndOpensSignIn() throws Exception {
        startMain(true);
        awaitStatus(2);
        // Sign out clears the token, starts the sign-in screen and, once the looper runs, removes
        // the notification.
        main.findViewById(R.id.LEFT_SIGN_OUT).performClick();
        assertTrue(main.isFinishing());
        assertNull(prefs().getString("token", null));
        assertEquals(ActivityAuth.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        idle(0);
        assertNull(vpnNotification());
    }

    @Test
    public void j25_notificationOpensDummyActivityThenTheConnectedMainScreen() throws Exception {
        startMain(true);
        awaitStatus(2);
        // Takes the intent wrapped in the notification's PendingIntent and opens DummyActivity
        // with it. DummyActivity must finish itself at once and forward to ActivityMain.
        Intent open = shadowOf(vpnNotification().contentIntent).getSavedIntent();
        DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class, open).setup().get();
        assertTrue(dummy.isFinishing());
        Intent next = shadowOf(dummy).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());

        // The new main screen must show the connected text right after setup, with nothing
        // awaited.
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        assertEquals(again.getString(R.string.main_connected),
                ((TextView) again.findViewById(R.id.MAIN_CONNECT_STATUS)).getText().toString());
        again.finish();
    }

    @Test
    public void aTapWhileConnectingDisconnects() throws Exception {
        startMain(false);
        // With the node taken from deadNode, status is still 1 after 2000 ms, so the second tap
        // lands while connecting and must drop to 0 at once.
        prefs().edit().putString("current_ip", deadNode()).commit();
        tapConnector();
        idle(2000);
        assertEquals(1, status());
        tapConnector();
        assertEquals(0, status());
        assertEquals(main.getString(R.string.main_disconnect), statusText());
    }

    @Test
    public void aNodeRequestThatTheServerRefusesEndsTheConnecting() throws Exception {
        startMain(false);
        // The server refuses a node request for an unknown token. Connecting must end at status 0
        // with the disconnected text and no notification.
        prefs().edit().putString("token", "unknown-to-the-server").commit();
        tapConnector();
        awaitStatus(0);
        await("the disconnected screen", () -> main.getString(R.string.main_disconnect).equals(statusText()));
        assertNull(vpnNotification());
    }

    @Test
    public void anAlreadyConnectedEventKeepsTheConnection() throws Exception {
        startMain(false);
        tapConnector();
        awaitStatus(2);
        // Past the connecting period, a connecting event would tear the tunnel down to retry.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        // Reads the private globalReciever Messenger by reflection to deliver a
        // VPN_ALREADY_CONNECTED message straight to the manager.
        Field reciever = VPNServiceManager.class.getDeclaredField("globalReciever");
        reciever.setAccessible(true);
        ((Messenger) reciever.get(VPNServiceManager.getInstance())).send(Message.obtain(null, VPNServiceManager.VPN_ALREADY_CONNECTED));
        idle(0);
        // After the message the connection and its text must be unchanged.
        assertEquals(2, status());
        assertEquals(main.getString(R.string.main_connected), statusText());
    }

    @Test
    public void aMainScreenThatTheSystemRecreatedReconnectsToTheCountryPickedFromItsList() throws Exception {
        startMain(true);
        awaitStatus(2);
        main.findViewById(R.id.MAIN_COUNTRY_OPEN).performClick();
        idle(0);
        // Recreates the screen while the country list is open. Picking from the new screen's list
        // must still reconnect to the UK node.
        main = controller.recreate().get();
        idle(0);
        // The user picks from the list on the screen, opening it where none is shown.
        if (main.findViewById(R.id.MAIN_LIST_COUNTRY) == null) main.findViewById(R.id.MAIN_COUNTRY_OPEN).performClick();
        idle(0);
        pickCountry("United Kingdom");
        await("the UK node", () -> status() == 2 && "localhost 18502".equals(prefs().getString("current_ip", "")));
    }

    @Test
    public void aPhoneTurnedToLandscapeStillConnects() throws Exception {
        startMain(false);
        // Adds the landscape qualifier and pushes a configuration change before tapping, so the
        // connect runs on the reconfigured screen.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        tapConnector();
        awaitStatus(2);
    }

    @Test
    public void aLateNodeAnswerForACountryNoLongerChosenIsNotCached() throws Exception {
        startMain(false);
        tapConnector();
        // Changes the chosen country code while the German node request is still pending. Once
        // connected, "current_ip" must stay empty, so the answer for the old country was not
        // saved.
        prefs().edit().putString("current_country_code", "uk").commit();
        awaitStatus(2);
        assertEquals("", prefs().getString("current_ip", ""));
    }
}
