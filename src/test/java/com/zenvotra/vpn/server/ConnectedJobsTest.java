/*
 * Robolectric tests of ActivityMain once its status reaches 2, each checking what the screen shows
 * from the server's settings, stats and notification events. Each test signs in, may change server
 * settings through ApiServer, then opens main with connectedMain, which stores the activity in the
 * inherited main field. Later checks poll with await, because counters and banners change after
 * the screen is already up.
 */
package com.zenvotra.vpn.server;

import android.view.View;

import com.zenvotra.vpn.ActivityMain;
import com.zenvotra.vpn.ActivityTurboUnActive;
import com.zenvotra.vpn.R;
import com.zenvotra.vpn.function.ApiServer;
import com.zenvotra.vpn.vpn.VpnTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 and J13: what the server tells a connected main screen. */
public class ConnectedJobsTest extends VpnTestBase {

    /**
     * Waits for status 2, the state these tests treat as connected, before returning the
     * controller so tests can pause and resume it.
     */
    private ActivityController<ActivityMain> connectedMain() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        awaitStatus(2);
        return controller;
    }

    private boolean visible(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void j10_countersCountUpToTheServersStatAndOffFeatureShowsOff() throws Exception {
        signIn(true);
        // All four features are turned on at the server before main opens. Tapping the adblock
        // switch then turns that one off, and its counter must read OFF.
        ApiServer.settings(new JSONObject().put("settings", new JSONObject().put("adblock", true).put("trackingProtection", true)
                .put("blockAnalytics", true).put("firewall", true)), app);
        ActivityController<ActivityMain> controller = connectedMain();
        main.findViewById(R.id.RIGHT_ADBLOCK_SWITCH).performClick();
        assertEquals("OFF", text(main.getWindow().getDecorView(), R.id.MAIN_ADVERTISING_COUNT));

        // After two seconds, pause and resume run the screen's resume path again. The tracker and
        // firewall counters must then reach the values stored in prefs, while adblock still reads
        // OFF.
        Thread.sleep(2000);
        controller.pause().resume();
        await("trackers counted up to the server's stat", () -> prefs().getInt("trackers", 0) > 0
                && text(main.getWindow().getDecorView(), R.id.MAIN_TRACKER_COUNT).equals(String.valueOf(prefs().getInt("trackers", 0))));
        await("firewall counted up", () -> text(main.getWindow().getDecorView(), R.id.MAIN_FIREWALL_COUNT).equals(String.valueOf(prefs().getInt("firewall_stat", 0))));
        assertTrue(prefs().getInt("analytics", 0) > 0);
        assertEquals("OFF", text(main.getWindow().getDecorView(), R.id.MAIN_ADVERTISING_COUNT));
    }

    @Test
    public void j13_freeTurboBannerGetsTrialThenFreeVsTurboBanner() throws Exception {
        signIn(true);
        connectedMain();
        // The free turbo banner must show and its view must be reported. Tapping it must lead to
        // the free-vs-turbo banner once status is back at 2, with get_turbo then answering 2.
        await("free turbo banner (event 3)", () -> visible(R.id.FREE_TURBO));
        await("view reported", () -> prefs().getBoolean("notification_view", false));

        main.findViewById(R.id.FREE_BUTTON).performClick();
        await("free vs turbo banner after reconnecting", () -> visible(R.id.FREE_VS_TURBO) && status() == 2);
        assertEquals(2, ApiServer.get_turbo(prefs().getString("token", null), app).getCode());
    }

    @Test
    public void j13_buyTurboBannerAfterTheTrialOpensPurchase() throws Exception {
        signIn(true);
        // Taking the trial through the API before main opens makes the screen show the buy banner
        // instead of the free one. Its button must open ActivityTurboUnActive.
        assertEquals(0, ApiServer.get_turbo(prefs().getString("token", null), app).getCode());
        connectedMain();
        await("buy turbo banner (event 5)", () -> visible(R.id.BUY_TURBO));

        main.findViewById(R.id.BUY_TURBO_BUTTON).performClick();
        assertEquals(ActivityTurboUnActive.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
