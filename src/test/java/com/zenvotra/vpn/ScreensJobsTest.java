/*
 * Robolectric tests that drive single screens by clicking their views, then check which activity
 * was started next, whether the screen finishes, what its views show and what the shared
 * preferences hold. A test that needs a signed-in or premium state writes it into prefs before it
 * opens the screen, so the screen reads it during setup. Each started activity is taken off the
 * shadow's queue, so a test that clicks several times must check the queue after every click. The
 * billing test binds its intent to BillingStandIn before the screen opens, so the buy flow can run
 * without a store app.
 */
package com.zenvotra.vpn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.zenvotra.vpn.adapter.AdapterCountry;
import com.zenvotra.vpn.function.Utils;
import com.zenvotra.vpn.server.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that need neither the VPN nor the server's answers (issue 2's jobs). */
public class ScreensJobsTest extends ServerTestBase {

    /**
     * Runs the activity through setup, which covers create, start and resume, and returns it ready
     * for clicks. A null intent is accepted, as several tests show.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Takes the next started activity off the shadow's queue, so a second call only sees a later
     * start. It returns null when nothing was started, and the first launch check relies on that.
     */
    private static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The first open has no token, so it stays on welcome. The token is committed before the
     * second open, so that screen reads it while being created, hands off to main and finishes.
     */
    @Test
    public void j1_launchOpensWelcomeAndSignedInUserGoesToMain() {
        ActivityAuth auth = open(ActivityAuth.class, null);
        assertTrue(shown(auth, "welcome"));
        assertNull(started(auth));

        prefs().edit().putString("token", "t").commit();
        auth = open(ActivityAuth.class, null);
        assertEquals(ActivityMain.class.getName(), started(auth));
        assertTrue(auth.isFinishing());
    }

    @Test
    public void j6_logoTapPopsBackToWelcome() throws Exception {
        // A fresh email leads to the sign-up screen, which is pushed on the back stack. The logo
        // must pop the whole stack, not just show welcome on top of it.
        ActivityAuth auth = getStarted(newEmail());
        await("sign-up screen", () -> shown(auth, "registration"));

        auth.findViewById(R.id.AUTH_LOGO_ICON).performClick();
        await("welcome again", () -> shown(auth, "welcome"));
        assertEquals(0, auth.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void j12_menuEntriesOpenTheirScreensAndBackMovesTaskToBack() throws Exception {
        signedIn();
        ActivityMain main = open(ActivityMain.class, null);
        // Entries and screens are parallel arrays: the click at index i must start the screen at
        // the same index.
        int[] entries = {R.id.LEFT_TURBO_IS_ACTIVE, R.id.LEFT_CHANGE_PASSWORD, R.id.LEFT_SHARE_WITH_FRIEND,
                R.id.LEFT_RATE_OUR_SERVICE, R.id.LEFT_CUSTOMER_SUPPORT, R.id.RIGHT_PP, R.id.RIGHT_IMPROVE};
        Class<?>[] screens = {ActivityTurboUnActive.class, ActivityChangePassword.class, ActivityShare.class,
                ActivityReview.class, ActivityCustomerSupport.class, ActivityPP.class, ActivityImprove.class};
        for (int i = 0; i < entries.length; i++) {
            // Each click's start is taken off the queue right away, so a missed start shows up at
            // its own index rather than at a later one.
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), started(main));
        }

        awaitAsyncTasks(); // the account refresh would write the server's premium 0 over this one
        // With premium at 1, the same turbo entry must open the active screen instead of the
        // inactive one.
        prefs().edit().putInt("premium", 1).commit();
        main.findViewById(R.id.LEFT_TURBO_IS_ACTIVE).performClick();
        assertEquals(ActivityTurboActive.class.getName(), started(main));

        // Back on the main screen sends the task to the background rather than finishing the
        // activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void j21_doneShowsItsTextsAndCloses() {
        Intent intent = new Intent().putExtra("title", "Title").putExtra("subtitle", "Sub");
        ActivityDone done = open(ActivityDone.class, intent);
        // The title and subtitle come from the intent's extras, and the close button finishes the
        // screen.
        assertEquals("Title", text(done.getWindow().getDecorView(), R.id.DONE_AB_TITLE));
        assertEquals("Sub", text(done.getWindow().getDecorView(), R.id.DONE_SUBTITLE));
        done.findViewById(R.id.DONE_CLOSE).performClick();
        assertTrue(done.isFinishing());
    }

    @Test
    public void j21_privacyPolicyShowsItsText() {
        ActivityPP pp = open(ActivityPP.class, null);
        assertFalse(text(pp.getWindow().getDecorView(), R.id.PP_TEXT).isEmpty());
    }

    @Test
    public void j21_rateOpensTheStoreOrTheWebPageWithoutAStoreApp() {
        String web = "https://play.google.com/store/apps/details?id=com.zenvotra.vpn";
        String market = "market://details?id=com.zenvotra.vpn";
        // With activity checking on, starting an intent that nothing resolves fails. At first only
        // the web URL resolves, so the screen must fall back to it. Once the market URI also
        // resolves, a fresh screen must prefer it.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        ActivityReview review = open(ActivityReview.class, null);
        review.findViewById(R.id.RATE_REVIEW).performClick();
        assertEquals(web, shadowOf(review).getNextStartedActivity().getDataString());

        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), new ResolveInfo());
        review = open(ActivityReview.class, null);
        review.findViewById(R.id.RATE_REVIEW).performClick();
        assertEquals(market, shadowOf(review).getNextStartedActivity().getDataString());
    }

    @Test
    public void j21_turboActivePlansOpenWithTheToken() {
        // A token containing a space checks that it survives being encoded into the URL and
        // decoded from the query parameter.
        prefs().edit().putString("token", "tok en").commit();
        ActivityTurboActive turbo = open(ActivityTurboActive.class, null);
        turbo.findViewById(R.id.TURBO_PLANS).performClick();
        assertEquals("tok en", shadowOf(turbo).getNextStartedActivity().getData().getQueryParameter("token"));
    }

    @Test
    public void j22_shareNamesTheUserAndSharesLinkAndTweet() {
        prefs().edit().putString("name", "Ann").commit();
        ActivityShare share = open(ActivityShare.class, null);
        assertTrue(text(share.getWindow().getDecorView(), R.id.SHARE_SUBTITLE).contains("Ann"));

        // Facebook starts a chooser whose wrapped intent holds the bare link. Twitter starts one
        // for a result with request code 42, and that one wraps the app name and link as text.
        share.findViewById(R.id.SHARE_FACEBOOK).performClick();
        Intent link = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://acmenet.example", link.getStringExtra(Intent.EXTRA_TEXT));

        share.findViewById(R.id.SHARE_TWITTER).performClick();
        ShadowActivity.IntentForResult tweet = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(42, tweet.requestCode);
        Intent text = tweet.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("AcmeNet: acmenet.example", text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void j23_getStartedOpensTheStoresBuyScreenWhichAnswersUnpaid() {
        // Binding the billing intent to BillingStandIn gives the screen a service to connect to.
        // Idling the main looper then delivers the connection and any posted work before the buy
        // request is read.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new BillingStandIn(app));
        ActivityTurboUnActive turbo = open(ActivityTurboUnActive.class, null);
        turbo.findViewById(R.id.UPGRADE_GET_STARTED_NOW).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult buy = shadowOf(turbo).getNextStartedActivityForResult();
        assertEquals(1001, buy.requestCode);
        // Running the purchase activity with the same intent shows that it answers
        // RESULT_CANCELED. Feeding that result back must leave the screen open and premium at 0.
        Activity store = Robolectric.buildActivity(BillingStandIn.PurchaseActivity.class, buy.intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());

        shadowOf(turbo).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
        assertFalse(turbo.isFinishing());
        assertEquals(0, prefs().getInt("premium", 0));
    }

    @Test
    public void j26_appStartsCrashReporting() {
        // Checks the handler's class name, so it passes only when app start has installed the
        // crash reporting library's handler as the default.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("com.crashlytics.android."));
    }

    @Test
    public void j27_countryRowsShareTheHeightBelowStatusBarAndHeader() {
        Activity activity = open(ActivityPP.class, null);
        AdapterCountry adapter = new AdapterCountry(activity, Arrays.asList("Germany", "France", "Spain", "Italy"));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Each row's height is the screen height minus the status bar and the 48 dp header, split
        // over four rows, minus a 1.5 dp gap. Example at density 3 with a 1920 px screen and a 72
        // px status bar: header 144, gap 4 (4.5 truncated), (1920 - 72 - 144) / 4 - 4 = 422.
        int header = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, metrics);
        int expected = (metrics.heightPixels - Utils.getStatusBarHeight(activity, activity.getResources()) - header) / 4 - gap;

        // Position 2 must be bound to the third country in the list, and its layout must get the
        // computed height.
        View row = adapter.getView(2, null, new FrameLayout(activity));
        assertEquals("Spain", ((TextView) row.findViewById(R.id.ITEM_TITLE)).getText().toString());
        assertEquals(expected, row.findViewById(R.id.ITEM_LAYOUT).getLayoutParams().height);
    }

    @Test
    public void j18_emptyOrUnequalPasswordsShakeAndSendNothing() {
        // With both fields empty, OK shakes the password field. With only the password typed, it
        // shakes the confirm field.
        ActivityChangePassword screen = open(ActivityChangePassword.class, null);
        screen.findViewById(R.id.CHANGE_PASSWORD_OK).performClick();
        assertNotNull(screen.findViewById(R.id.CHANGE_PASSWORD_PASSWORD).getAnimation());

        type(screen, R.id.CHANGE_PASSWORD_PASSWORD, "one");
        screen.findViewById(R.id.CHANGE_PASSWORD_OK).performClick();
        assertNotNull(screen.findViewById(R.id.CHANGE_PASSWORD_CONFIRM).getAnimation());

        // The old animation is cleared first, so the next assertion proves that the mismatch
        // started a new shake. The wait view stays gone, which shows nothing was sent.
        screen.findViewById(R.id.CHANGE_PASSWORD_CONFIRM).clearAnimation();
        type(screen, R.id.CHANGE_PASSWORD_CONFIRM, "two");
        screen.findViewById(R.id.CHANGE_PASSWORD_OK).performClick();
        assertNotNull(screen.findViewById(R.id.CHANGE_PASSWORD_CONFIRM).getAnimation());
        assertEquals(View.GONE, screen.findViewById(R.id.CHANGE_PASSWORD_WAIT).getVisibility());
    }

    @Test
    public void j19_j20_emptySubjectOrMessageShakesAndSendsNothing() {
        Activity support = open(ActivityCustomerSupport.class, null);
        Activity improve = open(ActivityImprove.class, null);
        // Each row lists subject, message, send and wait ids in that order for one screen, and the
        // loop indexes them by those positions.
        int[][] ids = {{R.id.SUPPORT_SUBJECT, R.id.SUPPORT_MESSAGE, R.id.SUPPORT_SEND, R.id.SUPPORT_WAIT},
                {R.id.IMPROVE_SUBJECT, R.id.IMPROVE_MESSAGE, R.id.IMPROVE_SEND, R.id.IMPROVE_WAIT}};
        Activity[] screens = {support, improve};
        for (int i = 0; i < 2; i++) {
            // With both fields empty, only the subject shakes. The message gets no animation until
            // a subject is typed, and the wait view stays gone.
            screens[i].findViewById(ids[i][2]).performClick();
            assertNotNull(screens[i].findViewById(ids[i][0]).getAnimation());
            assertNull(screens[i].findViewById(ids[i][1]).getAnimation());

            type(screens[i], ids[i][0], "Subject");
            screens[i].findViewById(ids[i][2]).performClick();
            assertNotNull(screens[i].findViewById(ids[i][1]).getAnimation());
            assertEquals(View.GONE, screens[i].findViewById(ids[i][3]).getVisibility());
        }
    }
}
