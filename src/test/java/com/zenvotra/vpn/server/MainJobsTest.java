/*
 * Starts ActivityMain for a signed-in account and checks it against the server. The tests cover
 * switches that mirror the settings the server keeps, taps that send a setting and spring back
 * when refused, the TUN download that depends on the device model, and a purchase result that
 * turns the account premium. startMain is the shared entry: it builds the screen, waits for the
 * account data to land in the preferences, and drains the background tasks queued by then. close
 * finishes the screen after every test so its work does not run on into the next one.
 */
package com.zenvotra.vpn.server;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Switch;

import com.zenvotra.vpn.ActivityAuth;
import com.zenvotra.vpn.ActivityMain;
import com.zenvotra.vpn.R;
import com.zenvotra.vpn.classes.str_settings;
import com.zenvotra.vpn.function.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7, J11, J14 and J23's last step: the main screen against the server stand-in. */
public class MainJobsTest extends ServerTestBase {

    /**
     * Set by startMain so that close can finish it. It stays null when a test fails before the
     * screen starts.
     */
    private ActivityMain main;

    @After
    public void close() {
        if (main != null) main.finish();
    }

    /**
     * Waits for the "bwGroup" preference as the sign that the account data has arrived. It then
     * waits for the background tasks queued by then, so switches and labels already show the
     * server's answers when the caller asserts.
     */
    private ActivityMain startMain(Intent intent) throws Exception {
        main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        await("account data", () -> prefs().getString("bwGroup", null) != null);
        awaitAsyncTasks();
        return main;
    }

    private Switch sw(int id) {
        return (Switch) main.findViewById(id);
    }

    /**
     * Returns true only when each of the five server-backed switches has the checked state on. The
     * connect-on-start switch is left out; j11 checks only its preference.
     */
    private boolean all(boolean on) {
        for (int id : new int[]{R.id.RIGHT_ADBLOCK_SWITCH, R.id.RIGHT_BANDWIDTH_SAVER_SWITCH, R.id.RIGHT_TRACKING_PROTECTION_SWITCH,
                R.id.BLOCK_ANALYTICS_SWITCH, R.id.RIGHT_FIREWALL_SWITCH}) {
            if (sw(id).isChecked() != on) return false;
        }
        return true;
    }

    @Test
    public void j7_firstStartSendsAllSettingsOnAndShowsAccount() throws Exception {
        String email = newEmail();
        signUp(email, "Kim");
        ActivityAuth auth = getStarted(email);
        await("password screen", () -> shown(auth, "SignIn"));
        type(auth, "SignIn", R.id.WELCOM_EDIT, "secret1");
        view(auth, "SignIn", R.id.WELCOME_GET_STARTED).performClick();
        await("ActivityMain to start", () -> shadowOf(auth).peekNextStartedActivity() != null);
        // Set before startMain, as storeAccount does for the other tests, so the screen neither
        // connects nor downloads TUN.
        prefs().edit().putBoolean("connect_on_start", false).putBoolean("tun_is_downloaded", true).commit();

        startMain(shadowOf(auth).getNextStartedActivity());
        // Reads the settings the server kept for the account. After the first-start path all five
        // are expected on.
        str_settings kept = ApiServer.settings(new JSONObject(), app);
        assertTrue(kept.isAdblock() && kept.isBandwidthSaver() && kept.isBlockAnalytics() && kept.isFirewall() && kept.isTrackingProtection());
        await("switches on", () -> all(true));
        assertEquals(email, text(main.getWindow().getDecorView(), R.id.LEFT_ACCOUNT_EMAIL));
        assertEquals(main.getString(R.string.left_free_account), text(main.getWindow().getDecorView(), R.id.LEFT_ACCOUNT_TYPE));
    }

    @Test
    public void switchesShowTheServersSettingsNotTheLocalOnes() throws Exception {
        signedIn();
        startMain(new Intent());
        // An account created through signedIn, not the first-start path, keeps all settings off on
        // the server.
        await("switches as the server keeps them (all off)", () -> all(false));
        // The default of true means a missing preference would fail here: the screen must have
        // written false from the server's answer.
        assertFalse(prefs().getBoolean("firewall", true));
    }

    @Test
    public void j11_switchSendsSettingAndShowsWhatServerKept() throws Exception {
        signedIn();
        startMain(new Intent());
        await("switches off", () -> all(false));

        sw(R.id.RIGHT_ADBLOCK_SWITCH).performClick();
        // Lets the settings request and its posted result finish before the server, the preference
        // and the switch are checked.
        awaitAsyncTasks();
        assertTrue(ApiServer.settings(new JSONObject(), app).isAdblock());
        assertTrue(prefs().getBoolean("adblock", false));
        assertTrue(sw(R.id.RIGHT_ADBLOCK_SWITCH).isChecked());

        // This switch's tap is checked only in the local preference, with no server round trip
        // awaited.
        sw(R.id.RIGHT_CONTENT_ON_START_SWITCH).performClick();
        assertTrue(prefs().getBoolean("connect_on_start", false));
    }

    @Test
    public void switchTappedWithoutServerAgreementSpringsBack() throws Exception {
        signedIn();
        startMain(new Intent());
        await("switches off", () -> all(false));
        // A token the server does not know makes the next settings request fail.
        prefs().edit().putString("token", "unknown-to-the-server").commit();

        sw(R.id.RIGHT_FIREWALL_SWITCH).performClick();
        // The switch flips at once on tap. After the refused request finishes it must be back off,
        // and the preference must not have become true.
        assertTrue(sw(R.id.RIGHT_FIREWALL_SWITCH).isChecked());
        awaitAsyncTasks();
        assertFalse(sw(R.id.RIGHT_FIREWALL_SWITCH).isChecked());
        assertFalse(prefs().getBoolean("firewall", true));
    }

    @Test
    public void j14_tunDownloadedForAKnownModel() throws Exception {
        signedIn();
        prefs().edit().putBoolean("tun_is_downloaded", false).commit();
        startMain(new Intent());
        await("TUN downloaded", () -> prefs().getBoolean("tun_is_downloaded", false));
        // The toast confirms the download finished, and the file TUN/TUN under external storage
        // must be non-empty.
        assertEquals("TUN downloaded", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "TUN/TUN").length() > 0);
    }

    @Test
    public void j14_unknownModelShowsCannotFindTunDialog() throws Exception {
        // A model name the server has no TUN for leads to the cannot-find-TUN dialog, and the
        // downloaded flag stays false.
        ShadowBuild.setModel("ZX-404");
        signedIn();
        prefs().edit().putBoolean("tun_is_downloaded", false).commit();
        startMain(new Intent());
        await("cannot-find-TUN dialog", () -> main.getSupportFragmentManager().findFragmentByTag(ActivityMain.FTAG_CANNOT_FIND_TUN) != null);
        assertFalse(prefs().getBoolean("tun_is_downloaded", false));
    }

    @Test
    public void j23_paidPurchaseMakesAccountTurbo() throws Exception {
        String email = newEmail();
        // Signs up and stores the account directly, instead of through signedIn, to keep the token
        // for the purchase's developerPayload.
        String token = signUp(email, "Qi");
        storeAccount(email, token);
        startMain(new Intent());
        String purchase = new JSONObject().put("orderId", "GPA.0001").put("packageName", app.getPackageName())
                .put("productId", "1m_subscription").put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", token).put("purchaseToken", "purchase-" + System.nanoTime()).toString();
        // Delivers the purchase result straight to onActivityResult with request code 282,
        // RESPONSE_CODE 0 and the purchase JSON. This skips any store UI.
        main.onActivityResult(282, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "signature"));

        // The premium preference must reach 1, the side panel must show the turbo label, and the
        // server's info for the token must report premium 1.
        await("TURBO account", () -> prefs().getInt("premium", 0) == 1);
        await("TURBO shown", () -> main.getString(R.string.left_turbo_account).equals(text(main.getWindow().getDecorView(), R.id.LEFT_ACCOUNT_TYPE)));
        assertEquals(1, ApiServer.info(token, "1", app).getPremium());
    }
}
