/*
 * Drives the three form screens (change password, customer support, suggestions) in Robolectric by
 * typing into their fields and tapping the send button. Each successful case then waits for
 * ActivityDone to start and reads its "title" extra. It then checks the effect on the server,
 * either by signing in again through ApiServer or by searching the feedback.log file in the
 * directory named by the "server.dir" system property. Each of those tests first signs up a fresh
 * account through the base class. The last test swaps HttpRest.POST for a shadow that throws, and
 * expects an error toast with no further screen.
 */
package com.zenvotra.vpn.server;

import android.app.Activity;
import android.content.Intent;

import com.zenvotra.vpn.ActivityChangePassword;
import com.zenvotra.vpn.ActivityCustomerSupport;
import com.zenvotra.vpn.ActivityDone;
import com.zenvotra.vpn.ActivityImprove;
import com.zenvotra.vpn.R;
import com.zenvotra.vpn.function.ApiServer;
import com.zenvotra.vpn.function.HttpRest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 to J20: the forms that send to the server stand-in. */
public class FormsJobsTest extends ServerTestBase {

    /** A phone without network: every request fails before it reaches the server. */
    @Implements(HttpRest.class)
    public static class ShadowNoNetwork {
        @Implementation
        protected String POST(URI uri, JSONObject request) throws UnknownHostException {
            // Throws the exception type an unresolvable host raises, with the request's host as
            // its message.
            throw new UnknownHostException(uri.getHost());
        }
    }

    /**
     * Polls through await, which also runs the main looper, until the form has started some
     * activity. It then takes that intent off the queue (peek leaves it, get removes it), asserts
     * it targets ActivityDone, and returns it so the caller can read its extras.
     */
    private Intent awaitDone(Activity form) throws Exception {
        await("ActivityDone", () -> shadowOf(form).peekNextStartedActivity() != null);
        Intent done = shadowOf(form).getNextStartedActivity();
        assertEquals(ActivityDone.class.getName(), done.getComponent().getClassName());
        return done;
    }

    /**
     * Reads all of feedback.log as UTF-8. The log keeps every message sent during the JVM's run,
     * so callers search it with contains rather than comparing the whole text.
     */
    private static String feedback() throws Exception {
        return new String(Files.readAllBytes(new File(System.getProperty("server.dir"), "feedback.log").toPath()), "UTF-8");
    }

    @Test
    public void j18_changePasswordSendsItAndOpensDone() throws Exception {
        // The returned email is used afterwards to sign in again with the new password.
        String email = signedIn();
        Activity form = Robolectric.setupActivity(ActivityChangePassword.class);
        type(form, R.id.CHANGE_PASSWORD_PASSWORD, "newpass2");
        type(form, R.id.CHANGE_PASSWORD_CONFIRM, "newpass2");
        form.findViewById(R.id.CHANGE_PASSWORD_OK).performClick();

        // The done screen must carry the change-password title, proving this form and no other
        // opened it.
        assertEquals(form.getString(R.string.change_password_title), awaitDone(form).getStringExtra("title"));
        assertEquals("newpass2", prefs().getString("password", null));
        // Code 0 from a fresh sign-in with the new password shows that the server stored it, not
        // only the local preferences.
        assertEquals(0, ApiServer.signin(email, "newpass2", null, app).getCode());
    }

    @Test
    public void j19_customerSupportMessageIsKept() throws Exception {
        String email = signedIn();
        Activity form = Robolectric.setupActivity(ActivityCustomerSupport.class);
        // nanoTime makes the subject unique, so the contains check below cannot match a message
        // left in the shared log by an earlier test.
        String subject = "Support " + System.nanoTime();
        type(form, R.id.SUPPORT_SUBJECT, subject);
        type(form, R.id.SUPPORT_MESSAGE, "The map does not load.");
        form.findViewById(R.id.SUPPORT_SEND).performClick();

        assertEquals(form.getString(R.string.support_title), awaitDone(form).getStringExtra("title"));
        // The expected entry is a From line with the account's email, then a Subject line, a blank
        // line and the body.
        assertTrue(feedback().contains("From: " + email + "\nSubject: " + subject + "\n\nThe map does not load."));
    }

    @Test
    public void j20_improveMessageIsKept() throws Exception {
        signedIn();
        Activity form = Robolectric.setupActivity(ActivityImprove.class);
        String subject = "Idea " + System.nanoTime();
        type(form, R.id.IMPROVE_SUBJECT, subject);
        type(form, R.id.IMPROVE_MESSAGE, "More countries, please.");
        form.findViewById(R.id.IMPROVE_SEND).performClick();

        assertEquals(form.getString(R.string.improve_title), awaitDone(form).getStringExtra("title"));
        // Only the subject, blank line and body are checked for this form, with no From line
        // asserted.
        assertTrue(feedback().contains("Subject: " + subject + "\n\nMore countries, please."));
    }

    /**
     * instrumentedPackages lets Robolectric apply the shadow to a class from the app's own
     * package, which it would otherwise leave alone.
     */
    @Test
    @Config(shadows = ShadowNoNetwork.class, instrumentedPackages = "com.zenvotra.vpn.function")
    public void j20_failureToastsTheError() throws Exception {
        // A token alone is enough here, since no request gets through and no account is needed.
        prefs().edit().putString("token", "any").commit();
        Activity form = Robolectric.setupActivity(ActivityImprove.class);
        type(form, R.id.IMPROVE_SUBJECT, "Idea");
        type(form, R.id.IMPROVE_MESSAGE, "Offline idea.");
        form.findViewById(R.id.IMPROVE_SEND).performClick();

        // Waits for the error_ie string as the latest toast, then checks that the failed send
        // opened no done screen.
        await("error toast", () -> form.getString(R.string.error_ie).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(form).peekNextStartedActivity());
    }
}
