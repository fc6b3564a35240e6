/*
 * Covers what happens when BOOT_COMPLETED reaches the app. With a saved node and country, the boot
 * starts BlankActivity, which connects and then closes itself. Without a saved node, the boot
 * starts no activity; instead it starts OpenVPNService with a boot action, and the next main
 * screen that binds connects. BlankActivity opened without the boot action just forwards to
 * sign-in.
 */
package com.zenvotra.vpn.vpn;

import android.content.Intent;

import com.zenvotra.vpn.ActivityAuth;
import com.zenvotra.vpn.ActivityMain;
import com.zenvotra.vpn.BlankActivity;
import com.zenvotra.vpn.function.VPN.VPNServiceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.blinkt.openvpn.core.OpenVPNService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: the starts at boot. */
public class StartJobsTest extends VpnTestBase {

    /**
     * Broadcasts BOOT_COMPLETED to the app and runs the main looper, so the starts the receivers
     * make are recorded.
     */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
    }

    @Test
    public void j24_bootWithASavedNodeOpensBlankActivityWhichConnectsAndCloses() throws Exception {
        signIn(true);
        // A saved node and country decide the path: here the boot must start BlankActivity.
        prefs().edit().putString("current_ip", "localhost 18501").putString("current_country", "Germany").commit();
        boot();
        Intent blank = shadowOf(app).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), blank.getComponent().getClassName());

        BlankActivity activity = Robolectric.buildActivity(BlankActivity.class, blank).setup().get();
        // Waits until BlankActivity finishes, then expects status 2 and a VPN notification.
        await("BlankActivity to connect and close", activity::isFinishing);
        assertEquals(2, status());
        assertNotNull(vpnNotification());
    }

    @Test
    public void j24_bootWithoutANodeStartsTheServiceInBootStateAndTheNextBindConnects() throws Exception {
        signIn(true);
        boot();
        // With no saved node, no activity is started; only a service start carrying the boot
        // action is recorded.
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("start_on_system_boot_with_disconnected_state", service.getAction());
        // Robolectric only records started services; the test delivers the start as Android would.
        Robolectric.buildService(OpenVPNService.class, service).create().startCommand(0, 1).destroy();

        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        awaitStatus(2);
        // After logout and a looper run, the manager must have released every service binding.
        VPNServiceManager.getInstance().logout();
        idle(0);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void j24_blankActivityWithoutTheBootActionForwardsToSignIn() {
        // Without the boot action, BlankActivity finishes at once and starts the sign-in screen.
        BlankActivity activity = Robolectric.buildActivity(BlankActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(ActivityAuth.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
