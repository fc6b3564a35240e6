/*
 * Robolectric tests that walk the sign-in and sign-up fragments of ActivityAuth against the API
 * used by ApiServer, then check the resulting preferences and server answers. The auth field holds
 * the current screen, and every helper works on it. A test that recreates or reopens the activity
 * must assign it again. Fragments are found by tag, because they reuse the same edit and button
 * ids. Each step waits with await until the next tag is shown before typing or tapping.
 */
package com.zenvotra.vpn.server;

import android.content.Intent;
import android.view.View;

import com.zenvotra.vpn.ActivityAuth;
import com.zenvotra.vpn.ActivityMain;
import com.zenvotra.vpn.R;
import com.zenvotra.vpn.function.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J2 to J5: the sign-in screens against the server stand-in. */
public class AuthJobsTest extends ServerTestBase {

    private ActivityAuth auth;

    /**
     * The tag picks which fragment's view to click, since WELCOM_EDIT and WELCOME_GET_STARTED
     * appear in several of them.
     */
    private void tap(String tag, int id) {
        view(auth, tag, id).performClick();
    }

    /** The email typed on the welcome screen and GET STARTED tapped, until the next screen shows. */
    private void welcome(String email, String next) throws InterruptedException {
        type(auth, "welcome", R.id.WELCOM_EDIT, email);
        tap("welcome", R.id.WELCOME_GET_STARTED);
        await(next + " screen", () -> shown(auth, next));
    }

    /**
     * Peeks so that waiting does not consume the start, then takes it off the queue once it
     * exists.
     */
    private Intent awaitMainStarted() throws Exception {
        await("ActivityMain to start", () -> shadowOf(auth).peekNextStartedActivity() != null);
        Intent started = shadowOf(auth).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** A signed-up account whose first password was wrong: the retry screen is shown. Returns the email. */
    private String retryScreen(String name) throws Exception {
        String email = newEmail();
        signUp(email, name);
        auth = getStarted(email);
        await("password screen", () -> shown(auth, "SignIn"));
        type(auth, "SignIn", R.id.WELCOM_EDIT, "wrong");
        tap("SignIn", R.id.WELCOME_GET_STARTED);
        await("retry screen", () -> shown(auth, "SignInForgot"));
        return email;
    }

    /**
     * The retry field being emptied is the sign that the wrong password was handled, so callers
     * can go on without a fixed sleep.
     */
    private void wrongRetry() throws InterruptedException {
        type(auth, "SignInForgot", R.id.WELCOM_EDIT, "wrong again");
        tap("SignInForgot", R.id.WELCOME_GET_STARTED);
        await("field cleared", () -> text(auth.getSupportFragmentManager().findFragmentByTag("SignInForgot").getView(), R.id.WELCOM_EDIT).isEmpty());
    }

    @Test
    public void j2_checkRoutesNewEmailToSignUpAndKnownOneToHiName() throws Exception {
        String known = newEmail();
        // A name with a non-ASCII letter checks that it comes back from the server unchanged
        // inside the greeting.
        signUp(known, "Zo\u00eb");

        auth = getStarted(newEmail());
        await("sign-up password screen", () -> shown(auth, "registration"));

        auth = getStarted(known);
        await("password screen", () -> shown(auth, "SignIn"));
        assertEquals("Hi, Zo\u00eb", text(auth.getSupportFragmentManager().findFragmentByTag("SignIn").getView(), R.id.WELCOM_TITLE));
    }

    @Test
    public void j3_signUpStoresAccountAndOpensMainFirstStart() throws Exception {
        String email = newEmail();
        auth = getStarted(email);
        await("sign-up password screen", () -> shown(auth, "registration"));
        // The change-email link must return to welcome. The same email is then entered again and
        // must lead back to registration.
        tap("registration", R.id.WELCOME_CHANGE_EMAIL);
        await("welcome screen again", () -> shown(auth, "welcome"));
        welcome(email, "registration");
        type(auth, "registration", R.id.WELCOM_EDIT, "secret1");
        tap("registration", R.id.WELCOME_GET_STARTED);
        await("name screen", () -> shown(auth, "EnteringFirstLastName"));
        type(auth, "EnteringFirstLastName", R.id.WELCOM_FIRST, "Eve");
        type(auth, "EnteringFirstLastName", R.id.WELCOM_LAST, "Lee");
        tap("EnteringFirstLastName", R.id.WELCOME_GET_STARTED);

        // Sign-up must start main with the FIRST_START action and store the token, udid, email,
        // first name and password.
        assertEquals("FIRST_START", awaitMainStarted().getAction());
        assertNotNull(prefs().getString("token", null));
        assertNotNull(prefs().getString("udid", null));
        assertEquals(email, prefs().getString("email", null));
        assertEquals("Eve", prefs().getString("name", null));
        assertEquals("secret1", prefs().getString("password", null));
        // The server's check must now answer code 3 for the email that was just signed up.
        assertEquals(3, ApiServer.check(email, app).getCode());
    }

    @Test
    public void j4_wrongPasswordOpensRetryScreenThenRightOneSignsIn() throws Exception {
        String email = retryScreen("Ann");
        wrongRetry();
        // No token is stored while only wrong passwords have been tried.
        assertNull(prefs().getString("token", null));

        type(auth, "SignInForgot", R.id.WELCOM_EDIT, "secret1");
        tap("SignInForgot", R.id.WELCOME_GET_STARTED);
        awaitMainStarted();
        assertNotNull(prefs().getString("token", null));
        assertEquals(email, prefs().getString("email", null));
    }

    @Test
    public void j4_aWrongRetryKeepsTheRecoverLinkThatSendsTheReminder() throws Exception {
        String email = retryScreen("Dee");
        wrongRetry();
        // The recover link must still be visible after a second wrong password, and it must lead
        // to the code screen once the server has mailed a code.
        assertEquals(View.VISIBLE, view(auth, "SignInForgot", R.id.WELCOME_RECOVER_PASSWORD).getVisibility());
        tap("SignInForgot", R.id.WELCOME_RECOVER_PASSWORD);
        await("code screen", () -> shown(auth, "Activate"));
        assertNotNull(mailedCode(email));
    }

    @Test
    public void j5_mailedCodeResetsPasswordAndWrongCodeGoesBack() throws Exception {
        String email = retryScreen("Bob");
        tap("SignInForgot", R.id.WELCOME_RECOVER_PASSWORD);
        await("code screen", () -> shown(auth, "Activate"));
        String code = mailedCode(email);

        // Adds one modulo 10000 and pads to four digits, so the code typed is always wrong. For
        // example, 0420 becomes 0421 and 9999 becomes 0000.
        type(auth, "Activate", R.id.WELCOM_EDIT, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        tap("Activate", R.id.WELCOME_GET_STARTED);
        await("new password screen", () -> shown(auth, "ChangePassword"));
        type(auth, "ChangePassword", R.id.WELCOM_EDIT, "newpass1");
        tap("ChangePassword", R.id.WELCOME_GET_STARTED);
        await("code screen again", () -> shown(auth, "Activate"));
        // A wrong code is only rejected once the new password is sent. The screen then goes back
        // to Activate with its field cleared.
        assertEquals("", text(auth.getSupportFragmentManager().findFragmentByTag("Activate").getView(), R.id.WELCOM_EDIT));

        type(auth, "Activate", R.id.WELCOM_EDIT, code);
        tap("Activate", R.id.WELCOME_GET_STARTED);
        await("new password screen", () -> shown(auth, "ChangePassword"));
        type(auth, "ChangePassword", R.id.WELCOM_EDIT, "newpass1");
        tap("ChangePassword", R.id.WELCOME_GET_STARTED);
        awaitMainStarted();
        assertEquals("newpass1", prefs().getString("password", null));
        // After the reset, the stored token must work for info, and the new password must sign in.
        assertEquals(0, ApiServer.info(prefs().getString("token", ""), "1.0", app).getCode());
        assertEquals(0, ApiServer.signin(email, "newpass1", null, app).getCode());
    }

    @Test
    public void j6_aScreenThatTheSystemRecreatedLeadsBackToAWelcomeThatSignsIn() throws Exception {
        String email = newEmail();
        signUp(email, "Flo");
        // Recreating through the controller replaces the activity, the way the system does. The
        // new instance's logo must still lead to a welcome that can sign in.
        ActivityController<ActivityAuth> controller = Robolectric.buildActivity(ActivityAuth.class).setup();
        auth = controller.get();
        welcome(email, "SignIn");

        auth = controller.recreate().get();
        auth.findViewById(R.id.AUTH_LOGO_ICON).performClick();
        await("welcome screen", () -> shown(auth, "welcome"));
        welcome(email, "SignIn");
        type(auth, "SignIn", R.id.WELCOM_EDIT, "secret1");
        tap("SignIn", R.id.WELCOME_GET_STARTED);
        awaitMainStarted();
        assertEquals(email, prefs().getString("email", null));
    }

    @Test
    public void signInKeepsThePhonesFirstUdid() throws Exception {
        String email = newEmail();
        signUp(email, "Cy");
        // The udid in prefs is set before signing in. After sign-in the server's udid for the
        // account must differ from it, while the phone keeps its own.
        prefs().edit().putString("udid", "phone-udid-1").commit();
        auth = getStarted(email);
        await("password screen", () -> shown(auth, "SignIn"));
        type(auth, "SignIn", R.id.WELCOM_EDIT, "secret1");
        tap("SignIn", R.id.WELCOME_GET_STARTED);
        awaitMainStarted();

        assertNotEquals("phone-udid-1", ApiServer.signin(email, "secret1", null, app).getUdid());
        assertEquals("phone-udid-1", prefs().getString("udid", null));
    }
}
