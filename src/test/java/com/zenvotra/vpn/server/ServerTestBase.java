package com.zenvotra.vpn.server;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.zenvotra.vpn.ActivityAuth;
import com.zenvotra.vpn.R;
import com.zenvotra.vpn.classes.str_auth;
import com.zenvotra.vpn.function.ApiServer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the jobs that talk to the server stand-in share. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
    }

    /** The server's state lives as long as the test JVM, so every test takes new accounts. */
    protected static String newEmail() {
        return "u" + System.nanoTime() + "@zenvotra.test";
    }

    /** Signs the account up as another phone would; returns its token. */
    protected String signUp(String email, String name) throws Exception {
        str_auth auth = ApiServer.signup(email, "secret1", null, name, "Tester", app);
        assertEquals(0, auth.getCode());
        return auth.getToken();
    }

    /** Stores the account as the sign-in screens do; the main screen neither connects nor fetches TUN. */
    protected void storeAccount(String email, String token) {
        prefs().edit().putString("token", token).putString("email", email).putString("name", "Tester")
                .putString("password", "secret1").putBoolean("connect_on_start", false)
                .putBoolean("tun_is_downloaded", true).commit();
    }

    /** A new account, signed up and stored as the sign-in screens store it; returns its email. */
    protected String signedIn() throws Exception {
        String email = newEmail();
        storeAccount(email, signUp(email, "Tester"));
        return email;
    }

    /** Network calls run on real threads: waits, bounded, while the main looper runs what they post. */
    protected static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits until the background tasks started so far have finished and posted their results. */
    protected static void awaitAsyncTasks() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done.set(true);
            }
        }.execute();
        await("earlier background tasks", done::get);
    }

    /** The welcome screen with the email typed and GET STARTED tapped. */
    protected static ActivityAuth getStarted(String email) {
        ActivityAuth auth = Robolectric.setupActivity(ActivityAuth.class);
        type(auth, "welcome", R.id.WELCOM_EDIT, email);
        view(auth, "welcome", R.id.WELCOME_GET_STARTED).performClick();
        return auth;
    }

    protected static boolean shown(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isResumed() && f.getView() != null;
    }

    protected static View view(FragmentActivity activity, String tag, int id) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    protected static void type(FragmentActivity activity, String tag, int id, String text) {
        ((TextView) view(activity, tag, id)).setText(text);
    }

    /** The last code the server mailed to this email (its log stands in for the mail). */
    protected static String mailedCode(String email) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(new File(System.getProperty("server.dir"), "mail.log").toPath())) {
            Matcher m = Pattern.compile("To: " + Pattern.quote(email) + " .*Code: (\\d{4})").matcher(line);
            if (m.find()) code = m.group(1);
        }
        return code;
    }

    protected static void type(android.app.Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
