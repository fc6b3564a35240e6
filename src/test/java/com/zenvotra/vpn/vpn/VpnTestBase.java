package com.zenvotra.vpn.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.zenvotra.vpn.ActivityMain;
import com.zenvotra.vpn.R;
import com.zenvotra.vpn.function.VPN.VPNServiceManager;
import com.zenvotra.vpn.server.ServerTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the jobs that connect share: a signed-in account, the VPN allowed, the service bound for real.
 * The app and the engine are instrumented so that their System.currentTimeMillis follows Robolectric's clock
 * (the 150 s connecting period, the connection timer).
 */
@Config(instrumentedPackages = {"com.zenvotra.vpn", "de.blinkt.openvpn"})
public abstract class VpnTestBase extends ServerTestBase {

    protected ActivityController<ActivityMain> controller;
    protected ActivityMain main;

    @Before
    public void vpnAllowed() {
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * The tunnel lives as long as the JVM: each test leaves the service logged out. The next test stands for a
     * new process, so the app's binding goes with the manager that held it.
     */
    @After
    public void logOut() throws Exception {
        VPNServiceManager.getInstance().logout();
        idle(0);
        if (main != null) main.finish();
        Field instance = VPNServiceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected void signIn(boolean connectOnStart) throws Exception {
        signedIn();
        prefs().edit().putBoolean("connect_on_start", connectOnStart).commit();
    }

    protected ActivityMain startMain(boolean connectOnStart) throws Exception {
        signIn(connectOnStart);
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        return main;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected int status() {
        return prefs().getInt("connect_status", 0);
    }

    protected void awaitStatus(int status) throws InterruptedException {
        await("connect_status " + status, () -> status() == status);
    }

    protected String statusText() {
        return ((TextView) main.findViewById(R.id.MAIN_CONNECT_STATUS)).getText().toString();
    }

    protected void tapConnector() {
        main.findViewById(R.id.MAIN_CONNECTOR).performClick();
    }

    /** The VPN service's ongoing notification, or null. */
    protected Notification vpnNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /** A node on this machine that never answers: a localhost port nobody listens on. */
    protected static String deadNode() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "localhost " + s.getLocalPort();
        }
    }
}
