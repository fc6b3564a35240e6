/*
 * Runs the main screen of a VPN client. It shows a map fragment and a country-list fragment
 * between a left account drawer and a right settings drawer, and reflects the connection state in
 * the background gradient and a chart view. Most state is shared through one SharedPreferences
 * file: connect_status (0 disconnected, 1 connecting, 2 connected), account fields, filter flags,
 * notification_id and TUN flags. AsyncTasks and a polling thread call ApiServer for account info,
 * settings, notifications, purchase confirmation and a TUN link, store the answers in preferences,
 * then update views on the main thread. onCreate must install the content view before any view
 * lookup, and must run configMenu before setData.
 */
package com.zenvotra.vpn;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvotra.vpn.classes.str_info;
import com.zenvotra.vpn.classes.str_notification;
import com.zenvotra.vpn.classes.str_settings;
import com.zenvotra.vpn.classes.str_tun;
import com.zenvotra.vpn.fragment.FragmentDialogTUN;
import com.zenvotra.vpn.fragment.FragmentMainCountry;
import com.zenvotra.vpn.fragment.FragmentMainMap;
import com.zenvotra.vpn.function.ApiServer;
import com.zenvotra.vpn.function.Utils;
import com.zenvotra.vpn.function.VPN.VPNPreparer;
import com.zenvotra.vpn.function.VPN.VPNServiceManager;
import com.zenvotra.vpn.ui.SignChartView;
import com.facebook.FacebookSdk;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecation warnings are silenced for the whole class, which calls Resources.getDrawable(int),
 * View.setBackgroundDrawable and ProgressDialog.
 */
@SuppressWarnings("deprecation")
public class ActivityMain extends AppCompatActivity {

    public static final String KEY_FRAGMENT_MAIN_MAP = "KEY_FRAGMENT_MAIN_MAP";

    /**
     * Created once in onCreate and placed in MAIN_FRAGMENT; the drawer callbacks, switch listeners
     * and background tasks reach the map screen through this reference, and several check it for
     * null first.
     */
    private FragmentMainMap fragmentMainMap;
    /**
     * Chart view: setGraphConfig sets its width, and onChangeBackground starts its animation on
     * connected (type 2) and stops it on disconnected (type 0).
     */
    private SignChartView ivGraph1;
    /**
     * Holds the chart; padChangeConfiguration, showHotification and hideAllNotification rewrite
     * its margins to move the chart when the notification panel appears or goes.
     */
    private LinearLayout llGraphLay;
    /**
     * Root layout whose background gradient shows the connection status in red, yellow or green,
     * with separate landscape drawables.
     */
    private RelativeLayout llMain;
    /**
     * Country list shown over the map container; it is the only transaction this class adds to the
     * back stack, so each popBackStack call here closes it.
     */
    private FragmentMainCountry fragmentMainCountry;
    /**
     * Left drawer with the account menu; its setContentView also installs the activity layout.
     */
    private MenuDrawer mDrawer;
    /**
     * Right drawer with the settings switches; while either drawer is visible, the other's touch
     * mode is set to none.
     */
    private MenuDrawer right;
    private RelativeLayout llConnector;
    /**
     * Counter value passed to setCounterState for the bandwidth saver, which, unlike the other
     * filters, has no stored counter.
     */
    private final int DEFAULT_STAT = 0;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background tasks and the polling thread run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * True only when this launch carried action FIRST_START and the stored first_start flag was
     * still true; refreshAccountData clears it after pushing all-true settings once.
     */
    private boolean isFirstStart = false;


    // settings right
    private Switch swBandwidthSaver;
    private Switch swAdblock;
    private Switch swTrackingProtection;
    private Switch swBlockAnalytics;
    private Switch swFirewall;
    private Switch swContentOnStart;
    private Switch swNotificationTurnOn;
    /**
     * Left-menu label; refreshAccountData and a confirmed purchase switch it between the turbo
     * active and inactive text.
     */
    TextView tvIsActive;

    /**
     * Used only in onActivityResult, to start a connection after request code 70 returns OK.
     */
    VPNPreparer vpnPreparer;

    private ProgressDialog mProgressDialog;

    /**
     * Fragment tag of the dialog shown when the server answers the TUN request with code 4.
     */
    public static final String FTAG_CANNOT_FIND_TUN = "FTAG_CANNOT_FIND_TUN";

    /**
     * Partial wake lock acquired in the TUN download's onPreExecute and released in its
     * onPostExecute, so the CPU keeps running while the file downloads.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Gives callers the map fragment held by this activity; it is null until onCreate creates it.
     */
    public FragmentMainMap getFragmentMainMap() {
        return fragmentMainMap;
    }

    /**
     * Tablet top margins in pixels for the chart container, converted from dp in onCreate: UP (170
     * dp portrait, 85 dp landscape) when no notification panel shows, DOWN (260 dp, 180 dp) when
     * one does. At density 2.0 the portrait values are 340 px and 520 px.
     */
    private int GPAPH_UP_POSITION_PAD_PORTRAIT;
    private int GPAPH_DOWN_POSITION_PAD_PORTRAIT;
    private int GPAPH_UP_POSITION_PAD_LAND;
    private int GPAPH_DOWN_POSITION_PAD_LAND;

    /**
     * Account type and email labels in the left menu, filled by setData from stored preferences.
     */
    private TextView tvAccountType;
    private TextView tvEmail;
    private boolean isTurnOnVpn = false;

    /**
     * Builds the whole screen in order: drawers and content view, bar-dependent sizes, both
     * fragments, menus and stored data. It then queues the notification check and polling, and
     * requests a TUN link if none has been downloaded yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments' listeners are handed over in code only, so the system is not let restore
        // the fragments; onCreate builds them anew.
        super.onCreate(null);

        FacebookSdk.sdkInitialize(getApplicationContext());

        // applyDimension multiplies dp by the display density and the cast truncates; at density
        // 1.5, 170 dp gives 255 px and 85 dp gives 127 px (127.5 truncated).
        GPAPH_UP_POSITION_PAD_PORTRAIT = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics()));
        GPAPH_DOWN_POSITION_PAD_PORTRAIT = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, getResources().getDisplayMetrics()));
        GPAPH_UP_POSITION_PAD_LAND = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics()));
        GPAPH_DOWN_POSITION_PAD_LAND = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics()));

        // reset на отрицательную завышеную цифру
        final SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
        // Stored estimate of the last boot's wall-clock time. With nothing stored, the
        // Long.MIN_VALUE default makes the difference below huge: the subtraction wraps to a large
        // positive value, so the 15 s test is passed.
        long system_start_time = sPref.getLong("last_system_start_time", Long.MIN_VALUE);
        // Wall-clock time minus milliseconds since boot gives the wall-clock time of the last
        // boot; for example, now = 1,000,000 ms and elapsedRealtime = 400,000 ms gives 600,000.
        // The value stays nearly constant within one boot.
        long calculate_system_start_time = System.currentTimeMillis() - SystemClock.elapsedRealtime();

        // Only a launch whose intent action is FIRST_START reads first_start, and it stores false
        // at once, so a later launch with the same action leaves isFirstStart false.
        if (getIntent() != null) {
            if (getIntent().getAction() != null) {
                if (getIntent().getAction().equals("FIRST_START")) {
                    isFirstStart = sPref.getBoolean("first_start", true);
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putBoolean("first_start", false);
                    editor.apply();
                }
            }
        }

        // Defaults are reset only when both conditions hold: this is the first start, and the boot
        // estimate differs from the stored one by more than 15 s. The tolerance lets small
        // differences between readings within one boot count as the same boot. The reset stores
        // the new boot time, sets firstBoot, clears current_ip, selects Germany (de) and sets
        // status 0.
        if (isFirstStart && Math.abs(system_start_time - calculate_system_start_time) > 15000) {
            {
                SharedPreferences.Editor editor = sPref.edit();
                editor.putLong("last_system_start_time", System.currentTimeMillis() - SystemClock.elapsedRealtime());
                editor.putBoolean("firstBoot", true);
                editor.putString("current_ip", "");
                editor.putString("current_country", "Germany");
                editor.putString("current_country_code", "de");
                editor.putInt("connect_status", 0);
                editor.apply();
            }
        }


        // A stored notification event 4 does not survive a fresh creation: it is reset to 0 here,
        // before the posted checkNotification reads the value.
        if (sPref.getInt("notification_id", 0) == 4) {
            sPref.edit().putInt("notification_id", 0).apply();
        }

        // Every broadcast with action android.intent.action.MAIN now reaches broadcastReceiver,
        // which asks the map fragment to connect. A failure to register is only logged, and
        // onDestroy unregisters inside its own try block.
        try {
            registerReceiver(broadcastReceiver, new IntentFilter("android.intent.action.MAIN"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // R.bool.phone selects phone or tablet behaviour throughout the class; phones are locked
        // to portrait, while tablets keep rotating and use the padChangeConfiguration margins.
        boolean phone = getResources().getBoolean(R.bool.phone);
        if (phone) {
            // phone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The left drawer is attached first, and its setContentView installs activity_main, so
        // every findViewById below depends on this order. The bezel is half the screen width, for
        // example 540 px on a 1080 px wide screen, so a drag starting anywhere in that half can
        // open the menu.
        mDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
        mDrawer.setMenuView(R.layout.slide_left);
        mDrawer.setMenuSize((int) (getResources().getDimension(R.dimen.menu_size)));
        mDrawer.setDropShadow(R.drawable.shadow_menu);
        mDrawer.setDropShadowSize((int) (getResources().getDimension(R.dimen.shadow_size)));
        mDrawer.setTouchBezelSize(displayMetrics.widthPixels / 2);
        mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
        mDrawer.setContentView(R.layout.activity_main);

        // The right drawer gets only a menu view and the same half-width bezel, measured from the
        // right edge.
        right = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.RIGHT, MenuDrawer.MENU_DRAG_WINDOW);
        right.setMenuView(R.layout.slide_right);
        right.setMenuSize((int) (getResources().getDimension(R.dimen.menu_size)));
        right.setTouchBezelSize(displayMetrics.widthPixels / 2);
        right.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
        right.setDropShadow(R.drawable.shadow_menu_right);
        right.setDropShadowSize((int) (getResources().getDimension(R.dimen.shadow_size)));
        right.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {

            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                // Turning off the left drawer's touch while the right one is visible stops both
                // from being dragged open together; the left drawer's listener below does the same
                // in reverse.
                if (right.isMenuVisible()) {
                    mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
                } else {
                    mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                }

                // Once the drawer is fully open, the top back-stack entry, which in this class can
                // only be the country list, is popped after 400 ms, so the list is gone when the
                // menu closes.
                if (newState == MenuDrawer.STATE_OPEN) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager().popBackStack();
                        }
                    }, 400);
                }
                Log.i("right", "visible = " + right.isMenuVisible());
            }

            @Override
            public void onDrawerSlide(float openRatio, int offsetPixels) {


            }
        });

        mDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {

            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                if (mDrawer.isMenuVisible()) {
                    right.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
                } else {
                    right.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                }

                if (newState == MenuDrawer.STATE_OPEN) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed pop is skipped once the activity is finishing, so no
                            // back-stack change is made on an activity that is closing.
                            if (isFinishing()) {
                                return;
                            }
                            getSupportFragmentManager().popBackStack();
                        }
                    }, 400);
                }
                Log.i("mDrawer", "visible = " + mDrawer.isMenuVisible());
            }

            @Override
            public void onDrawerSlide(float openRatio, int offsetPixels) {


            }
        });


        Utils.getNavigationBarHeight(this, getResources().getConfiguration().orientation);

        // The three bottom strips take the navigation bar height and the status strip takes the
        // status bar height, both from Utils, keeping content clear of the system bars. Editing
        // the layout params in place is enough because the views have not been laid out yet.
        int bot = Utils.getNavigationBarSize(this).y;
        int top2 = Utils.getStatusBarHeight(this, getResources());

        llGraphLay = (LinearLayout) findViewById(R.id.MAIN_GRAPH_LAY);
        llMain = (RelativeLayout) findViewById(R.id.LAYOUT);




        LinearLayout llLeftNavigation = (LinearLayout) findViewById(R.id.LEFT_NAVIGATION);
        LinearLayout llRightNavigation = (LinearLayout) findViewById(R.id.RIGHT_NAVIGATION);
        LinearLayout llCenterNavigation = (LinearLayout) findViewById(R.id.MAIN_NAVIGATION);
        LinearLayout llStatus = (LinearLayout) findViewById(R.id.MAIN_STATUS);

        ViewGroup.LayoutParams layoutParamsLeftNavigation = llLeftNavigation.getLayoutParams();
        layoutParamsLeftNavigation.height = bot;

        ViewGroup.LayoutParams layoutParamsRightNavigation = llRightNavigation.getLayoutParams();
        layoutParamsRightNavigation.height = bot;

        ViewGroup.LayoutParams layoutParamsCenterNavigation = llCenterNavigation.getLayoutParams();
        layoutParamsCenterNavigation.height = bot;

        ViewGroup.LayoutParams layoutParamsStatus = llStatus.getLayoutParams();
        layoutParamsStatus.height = top2;



        // The map fragment reaches the activity only through this callback object.
        // fragmentMainCountry is still null at this point, but onOpenMap reads it only when the
        // user acts, after it has been assigned below.
        fragmentMainMap = FragmentMainMap.newInstance(new FragmentMainMap.FragmentInterface() {
            @Override
            public void startActivityTurboUnActive() {
                // onActivityResult treats request code 282 as a purchase result, so this follows
                // the same path as the left menu's turbo entry.
                startActivityForResult(new Intent(ActivityMain.this, ActivityTurboUnActive.class), 282);
            }

            @Override
            public void onNotificationAppear(int id) {
                // The notification id is ignored here; showHotification does nothing unless
                // connect_status is 2.
                showHotification(true);
            }

            @Override
            public void onNotificationDisappear() {
                hideAllNotification(true);
            }

            @Override
            public void onLeftMenu() {
                mDrawer.toggleMenu();
            }

            @Override
            public void onRightMenu() {
                right.toggleMenu();
            }

            @Override
            public void onOpenMap() {
                // The country list replaces the content of MAIN_FRAGMENT_MAP and goes on the back
                // stack. commitAllowingStateLoss lets the transaction go through, instead of
                // throwing, even after the state was saved.
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_main, 0, R.anim.exit_main, R.anim.pop_exit_main)
                        .replace(R.id.MAIN_FRAGMENT_MAP, fragmentMainCountry, "country").addToBackStack(null)
                        .commitAllowingStateLoss();
            }

            // type follows the status codes in the comments below. For a disconnect,
            // changeConnectStatus picks the colour to fade from. Each case builds a two-layer
            // TransitionDrawable and cross-fades over 750 ms. Example: type 0 with
            // changeConnectStatus 2 in landscape fades green_land into red_land and stops the
            // chart; any other type value changes nothing.
            @Override
            public void onChangeBackground(int type, int changeConnectStatus) {
                Log.e("onChangeBackground_type", String.valueOf(type));
                int from = 0;
                int to = 0;

                // 1 = connecting
                if (type == 1) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        from = R.drawable.background_main_red_scale;
                        to = R.drawable.background_main_yellow_scale;
                    } else {
                        from = R.drawable.background_main_red_scale_land;
                        to = R.drawable.background_main_yellow_scale_land;
                    }

                    Drawable[] drawables = new Drawable[2];
                    drawables[0] = getResources().getDrawable(from);
                    drawables[1] = getResources().getDrawable(to);

                    TransitionDrawable crossfader = new TransitionDrawable(drawables);
                    llMain.setBackgroundDrawable(crossfader);
                    crossfader.startTransition(750);
                }
                // 2 = connected
                if (type == 2){
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        from = R.drawable.background_main_yellow_scale;
                        to = R.drawable.background_main_green_scale;
                    } else {
                        from = R.drawable.background_main_yellow_scale_land;
                        to = R.drawable.background_main_green_scale_land;
                    }

                    // The chart animates only while connected; the disconnected case below stops
                    // it again.
                    ivGraph1.startAnimation();

                    Drawable[] drawables = new Drawable[2];
                    drawables[0] = getResources().getDrawable(from);
                    drawables[1] = getResources().getDrawable(to);

                    TransitionDrawable crossfader = new TransitionDrawable(drawables);
                    llMain.setBackgroundDrawable(crossfader);
                    crossfader.startTransition(750);
                }

                // 0 = disconnected
                if (type == 0){
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (changeConnectStatus == 1) {
                            from = R.drawable.background_main_yellow_scale;
                        } else if (changeConnectStatus == 2) {
                            from = R.drawable.background_main_green_scale;
                        } else {
                            // Any status other than 1 or 2 fades red into red, so the background
                            // shows no visible change.
                            from = R.drawable.background_main_red_scale;
                        }
                        to = R.drawable.background_main_red_scale;
                    } else {
                        if (changeConnectStatus == 1) {
                            from = R.drawable.background_main_yellow_scale_land;
                        } else if (changeConnectStatus == 2) {
                            from = R.drawable.background_main_green_scale_land;
                        } else {
                            from = R.drawable.background_main_red_scale_land;
                        }
                        to = R.drawable.background_main_red_scale_land;
                    }

                    ivGraph1.stopAnimation();

                    Drawable[] drawables = new Drawable[2];
                    drawables[0] = getResources().getDrawable(from);
                    drawables[1] = getResources().getDrawable(to);

                    TransitionDrawable crossfader = new TransitionDrawable(drawables);
                    llMain.setBackgroundDrawable(crossfader);
                    crossfader.startTransition(750);
                }
            }

            @Override
            public void onCloseNotification(boolean animation) {
                hideAllNotification(animation);
            }
        });

        // The list is popped first so that it closes even when the chosen country is already the
        // current one; only a different country is stored.
        fragmentMainCountry = FragmentMainCountry.newInstance(new FragmentMainCountry.FragmentInterface() {
            @Override
            public void onSelect(String country, String code) {
                getSupportFragmentManager().popBackStack();
                SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                String current_country = sPref.getString("current_country", "Germany");
                if (country.equals(current_country)) {
                    return;
                }
                SharedPreferences.Editor editor = sPref.edit();
                // The stored IP belongs to the previous country, so it is cleared together with
                // storing the new name and code, before the map fragment is told to update its
                // country.
                editor.putString("current_ip", "");
                editor.putString("current_country", country);
                editor.putString("current_country_code", code);
                editor.apply();

                fragmentMainMap.updateCountry();


            }

            @Override
            public void onLeftMenu() {
                mDrawer.toggleMenu();
                // After toggling a drawer from the country list, the list is popped 400 ms later,
                // the same delay the drawer listeners use.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        getSupportFragmentManager().popBackStack();
                    }
                }, 400);
            }

            @Override
            public void onRightMenu() {
                right.toggleMenu();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        getSupportFragmentManager().popBackStack();
                    }
                }, 400);
            }

            @Override
            public void onClose() {
                getSupportFragmentManager().popBackStack();
            }
        });

        // The map fragment goes into MAIN_FRAGMENT without a back-stack entry, so popBackStack
        // never removes it.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.exit_main, R.anim.exit_main, R.anim.exit_main, R.anim.exit_main)
                .replace(R.id.MAIN_FRAGMENT, fragmentMainMap, "map").commitAllowingStateLoss();

        // Order matters: configMenu looks up the switch and label fields that setData fills, and
        // refreshAccountData's task calls setData again once the server answers. setData's
        // setChecked calls do not reach the server, because each switch listener acts only when
        // the new state differs from the stored one.
        configMenu();
        setGraphConfig();
        setData();
        refreshAccountData();

        // Posted so it runs after onCreate returns, behind the map fragment transaction that
        // commitAllowingStateLoss has already queued on the main thread; checkNotification can
        // call into fragmentMainMap. updateNotificatuion then keeps polling on its own threads.
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkNotification();
                updateNotificatuion();
            }
        });

        // Tablets position the chart for the current orientation with no notification panel; the
        // posted checkNotification above runs later and can move it again.
        if (!phone) {
            Configuration config = getResources().getConfiguration();
            padChangeConfiguration(config, false, false);
        }

        vpnPreparer = new VPNPreparer(this);

        // A TUN link is requested on every creation until a download completes; downLoadTun sets
        // tun_is_downloaded only when its task ends without an error.
        if (!sPref.getBoolean("tun_is_downloaded", false)) {
            getTun(Utils.getModel(), Utils.getBuildID(), Utils.getOSVersion(), Utils.getHardware());
        }
    }

    /**
     * Decides whether navigation keys are on screen. From KitKat on, any gap between the real
     * display size and the usable size means a bar takes space, for example a real height of 1920
     * against a usable height of 1794. Before KitKat, soft keys are assumed when there is neither
     * a permanent menu key nor a hardware back key.
     */
    private boolean hasSoftKeys() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Display d = this.getWindowManager().getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;


            return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }
    }

    /**
     * Builds the inset taken by the navigation bar for the current rotation: the right edge at
     * 90°, the top at 180°, the left at 270°, and the bottom otherwise. Before KitKat the rect
     * stays all zeros.
     */
    private Rect resolveNavigationBarDimenIssueAboveLollipop() {
        Rect rect = new Rect(0, 0, 0, 0);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

            Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            switch (d.getRotation()) {

                case Surface.ROTATION_90: {// landscape
                    // when the navbar is on the right side...
                    rect.right += getNavBarWidth();
                    break;
                }
                case Surface.ROTATION_180: { // portrait
                    // upside-down portrait, the navbar is at the top
                    rect.top += getNavBarHeight();
                    break;
                }
                case Surface.ROTATION_270: { // landscape
                    // when the navbar is on the left side...
                    rect.left += getNavBarWidth();
                    break;
                }
                default: // Surface.ROTATION_0: portrait
                    rect.bottom += getNavBarHeight();
                    break;
            }
        }
        return rect;
    }

    private int getNavBarWidth() {
        return getNavBarDimen("navigation_bar_width");
    }

    private int getNavBarHeight() {
        return getNavBarDimen("navigation_bar_height");
    }

    /**
     * Looks up a framework dimension by name. getIdentifier returns 0 when the name is not
     * defined, and this method then yields 0 instead of failing.
     */
    private int getNavBarDimen(String dimenName) {
        final Resources res = getResources();
        final int resId = res.getIdentifier(dimenName, "dimen", "android");
        if (resId > 0) {
            return res.getDimensionPixelSize(resId);
        } else {
            return 0;
        }
    }

    /**
     * Both drawers are closed whenever the activity stops, through the 300 ms delayed close
     * methods, so the screen comes back with the menus shut.
     */
    @Override
    protected void onStop() {
        super.onStop();
        closeLeftMenu();
        closeRightMenu();
    }

    /**
     * Every start fetches account data again. When the stored status is 2 (connected), the map
     * fragment is asked to refresh its counters.
     */
    @Override
    protected void onStart() {
        super.onStart();
        refreshAccountData();

        SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
        int currentConnectStatus = sPref.getInt("connect_status", 0);
        long time = sPref.getLong("time_connect", System.currentTimeMillis());

        if (currentConnectStatus == 2) {
            if (fragmentMainMap != null) {
                Log.e("updateCountersState", String.valueOf(currentConnectStatus));
                fragmentMainMap.updateCountersState();
            }
        }
    }


    /**
     * Handles the change without recreating the activity, so views and fragments stay and only
     * orientation-dependent layout is redone. The background is swapped directly, without the
     * cross-fade, to the static drawable for connect_status and the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("ActiviyMain","onConfigurationChanged");

        SharedPreferences sharedPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
        int status = sharedPref.getInt("connect_status",
                0);

        Log.e("onConfigurationChanged_status", String.valueOf(status));

        if (status == 1) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                llMain.setBackgroundResource(R.drawable.background_main_yellow_scale);
            } else {
                llMain.setBackgroundResource(R.drawable.background_main_yellow_scale_land);
            }
        }

        if (status == 2) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                llMain.setBackgroundResource(R.drawable.background_main_green_scale);
            } else {

                llMain.setBackgroundResource(R.drawable.background_main_green_scale_land);
            }
        }

        if (status == 0) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                llMain.setBackgroundResource(R.drawable.background_main_red_scale);
            } else {
                llMain.setBackgroundResource(R.drawable.background_main_red_scale_land);
            }
        }

        boolean phone = getResources().getBoolean(R.bool.phone);
        // Tablets move the chart only when notification event 3, 4 or 5 is stored, and place it
        // lower (the DOWN margin) only if also connected; phones always go through
        // padChangeConfiguration.
        if (!phone) {
            int notificationId = sharedPref.getInt("notification_id", 0);
            int notificationStatus = sharedPref.getInt("connect_status",
                    0);
            if (notificationId == 3 || notificationId == 5 || notificationId == 4) {
                if (notificationStatus == 2) {
                    padChangeConfiguration(newConfig, false, true);
                } else {
                    padChangeConfiguration(newConfig, false, false);
                }
            }
        } else {
            padChangeConfiguration(newConfig, false, false);
        }
    }

    /**
     * Back moves the whole task to the background instead of finishing, so this activity and its
     * state survive the key press.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Unbinds the shared VPNServiceManager instance and removes the receiver. The catch absorbs
     * the exception unregisterReceiver throws when the receiver is not registered, for example
     * after registration failed in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        VPNServiceManager.getInstance().unbind();
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the chart container with a top margin: the DOWN value when isGraphUp is true
     * (notification panel shown), the UP value otherwise. With animation on, a TranslateAnimation
     * starts at the old position and ends at 0, so the view appears to slide into its new margin.
     * At density 2.0 portrait, isGraphUp true sets 520 px and starts the slide at -180 px, where
     * the 340 px margin had placed it.
     */
    private void padChangeConfiguration(Configuration newConfig, boolean animation, boolean isGraphUp) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


            android.widget.RelativeLayout.LayoutParams llGraphLayLP = (android.widget.RelativeLayout.LayoutParams) llGraphLay.getLayoutParams();

            if (isGraphUp) {
                llGraphLayLP.setMargins(0, GPAPH_DOWN_POSITION_PAD_PORTRAIT, 0, 0);
            } else {
                llGraphLayLP.setMargins(0, GPAPH_UP_POSITION_PAD_PORTRAIT, 0, 0);
            }
            llGraphLay.setLayoutParams(llGraphLayLP);

            if (animation) {
                int start = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));

                TranslateAnimation an = null;

                if (isGraphUp) {
                    an = new TranslateAnimation(0f, 0f, -1f * (GPAPH_DOWN_POSITION_PAD_PORTRAIT - GPAPH_UP_POSITION_PAD_PORTRAIT), 0f);
                } else {
                    an = new TranslateAnimation(0f, 0f, 1f * (GPAPH_DOWN_POSITION_PAD_PORTRAIT - GPAPH_UP_POSITION_PAD_PORTRAIT), 0f);
                }
                // Both orientations use 400 ms, the same duration as the phone slides in
                // showHotification and hideAllNotification.
                an.setDuration(400);
                llGraphLay.startAnimation(an);
            }

        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);

            android.widget.RelativeLayout.LayoutParams llGraphLayLP = (android.widget.RelativeLayout.LayoutParams) llGraphLay.getLayoutParams();

            if (isGraphUp) {
                llGraphLayLP.setMargins(0, GPAPH_DOWN_POSITION_PAD_LAND, 0, 0);
            } else {
                llGraphLayLP.setMargins(0, GPAPH_UP_POSITION_PAD_LAND, 0, 0);
            }
            llGraphLay.setLayoutParams(llGraphLayLP);

            if (animation) {
                int start = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));

                TranslateAnimation an = null;

                if (isGraphUp) {
                    an = new TranslateAnimation(0f, 0f, -1f * (GPAPH_DOWN_POSITION_PAD_LAND - GPAPH_UP_POSITION_PAD_LAND), 0f);
                } else {
                    an = new TranslateAnimation(0f, 0f, 1f * (GPAPH_DOWN_POSITION_PAD_LAND - GPAPH_UP_POSITION_PAD_LAND), 0f);
                }
                an.setDuration(400);
                llGraphLay.startAnimation(an);
            }
        }
    }

    /**
     * Sets fonts, pressed-state feedback, click actions and the settings switches of both drawers.
     * It must run after the content view exists and before setData, which uses the fields assigned
     * here.
     */
    private void configMenu() {
        Typeface fontOpenSans300 = Typeface.createFromAsset(getAssets(), "fonts/opensans300.otf");
        Typeface fontOpenSans400 = Typeface.createFromAsset(getAssets(), "fonts/opensans400.otf");

        tvAccountType = (TextView) findViewById(R.id.LEFT_ACCOUNT_TYPE);
        tvEmail = (TextView) findViewById(R.id.LEFT_ACCOUNT_EMAIL);


        LinearLayout llLeft = (LinearLayout) findViewById(R.id.LEFT);
        ViewGroup vgLeft = (ViewGroup) llLeft.getParent();
        vgLeft.setBackgroundResource(R.drawable.background_menu_scale);

        LinearLayout llRight = (LinearLayout) findViewById(R.id.RIGHT);
        ViewGroup vgRight = (ViewGroup) llRight.getParent();
        vgRight.setBackgroundResource(R.drawable.background_menu_scale);

        // left menu
        tvIsActive = (TextView) findViewById(R.id.LEFT_TURBO_IS_ACTIVE_TEXT);
        TextView tvChangePassword = (TextView) findViewById(R.id.LEFT_CHANGE_PASSWORD_TEXT);
        TextView tvShareWithFriend = (TextView) findViewById(R.id.LEFT_SHARE_WITH_FRIEND_TEXT);
        TextView tvRateService = (TextView) findViewById(R.id.LEFT_RATE_OUR_SERVICE_TEXT);
        TextView tvCustomerSupport = (TextView) findViewById(R.id.LEFT_CUSTOMER_SUPPORT_TEXT);
        TextView tvQuit = (TextView) findViewById(R.id.tvQuitTitle);
        TextView tvSignOut = (TextView) findViewById(R.id.LEFT_SIGN_OUT);

        tvAccountType.setTypeface(fontOpenSans300);
        tvEmail.setTypeface(fontOpenSans400);
        tvIsActive.setTypeface(fontOpenSans300);
        tvChangePassword.setTypeface(fontOpenSans300);
        tvShareWithFriend.setTypeface(fontOpenSans300);
        tvRateService.setTypeface(fontOpenSans300);
        tvCustomerSupport.setTypeface(fontOpenSans300);
        tvQuit.setTypeface(fontOpenSans300);
        tvSignOut.setTypeface(fontOpenSans300);

        // Pressed feedback sets full opacity on ACTION_DOWN and 0.8 on ACTION_UP. Returning false
        // leaves the event unconsumed, so the click listener below still fires.
        tvSignOut.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(1f);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(0.8f);
                        break;
                }
                return false;
            }
        });

        final ImageView ivIsActive = (ImageView) findViewById(R.id.LEFT_TURBO_IS_ACTIVE_ICON);
        final ImageView ivChangePassword = (ImageView) findViewById(R.id.LEFT_CHANGE_PASSWORD_ICON);
        final ImageView ivShareWithFriend = (ImageView) findViewById(R.id.LEFT_SHARE_WITH_FRIEND_ICON);
        final ImageView ivRateService = (ImageView) findViewById(R.id.LEFT_RATE_OUR_SERVICE_ICON);
        final ImageView ivCustomerSupport = (ImageView) findViewById(R.id.LEFT_CUSTOMER_SUPPORT_ICON);
        final ImageView ivQuit = (ImageView) findViewById(R.id.ivQuitIcon);


        final LinearLayout llIsActive = (LinearLayout) findViewById(R.id.LEFT_TURBO_IS_ACTIVE);
        final LinearLayout llChangePassword = (LinearLayout) findViewById(R.id.LEFT_CHANGE_PASSWORD);
        final LinearLayout llShareWithFriend = (LinearLayout) findViewById(R.id.LEFT_SHARE_WITH_FRIEND);
        final LinearLayout llRateService = (LinearLayout) findViewById(R.id.LEFT_RATE_OUR_SERVICE);
        final LinearLayout llCustomerSupport = (LinearLayout) findViewById(R.id.LEFT_CUSTOMER_SUPPORT);
        final LinearLayout llQuit = (LinearLayout) findViewById(R.id.ll_LEFT_QUIT);

        // Each menu row dims its icon rather than the row, with the same scheme: 1.0 while
        // pressed, 0.8 after release, and false so that the row's click still fires.
        llIsActive.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        ivIsActive.setAlpha(1f);
                        break;
                    case MotionEvent.ACTION_UP:

                        ivIsActive.setAlpha(0.8f);
                        break;
                }
                return false;
            }
        });

        llQuit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        ivQuit.setAlpha(1f);
                        break;
                    case MotionEvent.ACTION_UP:

                        ivQuit.setAlpha(0.8f);
                        break;
                }
                return false;
            }
        });

        llChangePassword.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        ivChangePassword.setAlpha(1f);
                        break;
                    case MotionEvent.ACTION_UP:

                        ivChangePassword.setAlpha(0.8f);
                        break;
                }
                return false;
            }
        });

        llShareWithFriend.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        ivShareWithFriend.setAlpha(1f);
                        break;
                    case MotionEvent.ACTION_UP:

                        ivShareWithFriend.setAlpha(0.8f);
                        break;
                }
                return false;
            }
        });

        llRateService.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        ivRateService.setAlpha(1f);
                        break;
                    case MotionEvent.ACTION_UP:

                        ivRateService.setAlpha(0.8f);
                        break;
                }
                return false;
            }
        });

        llCustomerSupport.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        ivCustomerSupport.setAlpha(1f);
                        break;
                    case MotionEvent.ACTION_UP:

                        ivCustomerSupport.setAlpha(0.8f);
                        break;
                }
                return false;
            }
        });

        // With premium 0 the purchase screen opens under request code 282, whose result
        // onActivityResult forwards to the server; otherwise the active-turbo screen opens. In
        // both cases the menu closes after 300 ms.
        llIsActive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                int premium = sPref.getInt("premium", 0);
                if (premium == 0) {
                    startActivityForResult(new Intent(getApplicationContext(), ActivityTurboUnActive.class), 282);
                } else {
                    startActivity(new Intent(getApplicationContext(), ActivityTurboActive.class));
                }
                closeLeftMenu();
            }
        });

        llChangePassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ActivityChangePassword.class));
                closeLeftMenu();
            }
        });

        llShareWithFriend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ActivityShare.class));
                closeLeftMenu();
            }
        });

        llRateService.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ActivityReview.class));
                closeLeftMenu();
            }
        });

        llCustomerSupport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ActivityCustomerSupport.class));
                closeLeftMenu();
            }
        });

        // Quit logs out of the VPN service manager, shows the disconnected state, stops
        // OpenVPNService and finishes; unlike sign out, it leaves the stored token and settings in
        // place.
        llQuit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VPNServiceManager.getInstance().logout();

                if (fragmentMainMap != null) {
                    fragmentMainMap.setStateDisconnected();
                }

                stopService(new Intent(ActivityMain.this, OpenVPNService.class));

                finish();
            }
        });

        // Sign out clears the stored account strings and resets the toggles, status and
        // notification values, then logs out, finishes and opens the auth screen. startActivity
        // after finish still works because finish only schedules the closing.
        tvSignOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //удаляем все настройки
                SharedPreferences.Editor sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE).edit();

                sPref.putString("token", null);
                sPref.putString("bwGroup", null);
                sPref.putString("email", null);
                sPref.putString("ip", null);
                sPref.putString("name", null);
                sPref.putInt("premium", 0);
                sPref.putBoolean("connect_on_start", true);
                sPref.putBoolean("bandWidthSaver", true);
                sPref.putBoolean("blockAnalytics", true);
                sPref.putBoolean("firewall", true);
                sPref.putBoolean("trackingProtection", true);
                sPref.putBoolean("connect_on_start", true);
                sPref.putInt("connect_status", 0);
                sPref.putInt("notification_id", 0);
                sPref.putBoolean("notification_view", false);
                sPref.apply();

                VPNServiceManager.getInstance().logout();
                finish();

                startActivity(new Intent(getApplicationContext(), ActivityAuth.class));
            }
        });

        // right menu

        TextView tvSettings = (TextView) findViewById(R.id.RIGHT_SETTINGS);
        TextView tvBandwidthSaver = (TextView) findViewById(R.id.RIGHT_BANDWIDTH_SAVER_TEXT);
        TextView tvAdblock = (TextView) findViewById(R.id.RIGHT_ADBLOCK_TEXT);
        TextView tvTrackingProtection = (TextView) findViewById(R.id.RIGHT_TRACKING_PROTECTION_TEXT);
        TextView tvBlockAnalytics = (TextView) findViewById(R.id.BLOCK_ANALYTICS_TEXT);
        TextView tvFirewall = (TextView) findViewById(R.id.RIGHT_FIREWALL_TEXT);
        TextView tvContentOnStart = (TextView) findViewById(R.id.RIGHT_CONTENT_ON_START_TEXT);
        TextView tvNotificationTurnOn = (TextView) findViewById(R.id.RIGHT_NOTIFICATION_ON_TEXT);
        TextView tvPP = (TextView) findViewById(R.id.RIGHT_PP_TEXT);
        TextView tvImprove = (TextView) findViewById(R.id.RIGHT_IMPROVE_TEXT);

        tvSettings.setTypeface(fontOpenSans300);
        tvBandwidthSaver.setTypeface(fontOpenSans300);
        tvAdblock.setTypeface(fontOpenSans300);
        tvTrackingProtection.setTypeface(fontOpenSans300);
        tvBlockAnalytics.setTypeface(fontOpenSans300);
        tvFirewall.setTypeface(fontOpenSans300);
        tvContentOnStart.setTypeface(fontOpenSans300);
        tvPP.setTypeface(fontOpenSans300);
        tvImprove.setTypeface(fontOpenSans300);
        tvNotificationTurnOn.setTypeface(fontOpenSans300);

        LinearLayout llBandwidthSaver = (LinearLayout) findViewById(R.id.RIGHT_BANDWIDTH_SAVER);
        LinearLayout llAdblock = (LinearLayout) findViewById(R.id.RIGHT_ADBLOCK);
        LinearLayout llTrackingProtection = (LinearLayout) findViewById(R.id.RIGHT_TRACKING_PROTECTION);
        LinearLayout llBlockAnalytics = (LinearLayout) findViewById(R.id.BLOCK_ANALYTICS);
        LinearLayout llFirewall = (LinearLayout) findViewById(R.id.RIGHT_FIREWALL);
        LinearLayout llContentOnStart = (LinearLayout) findViewById(R.id.RIGHT_CONTENT_ON_START);
        LinearLayout llPP = (LinearLayout) findViewById(R.id.RIGHT_PP);
        LinearLayout llImprove = (LinearLayout) findViewById(R.id.RIGHT_IMPROVE);

        llPP.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ActivityPP.class));
                closeRightMenu();
            }
        });

        llImprove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ActivityImprove.class));
                closeRightMenu();
            }
        });

        // Every server-backed switch follows one pattern: act only when the new state differs from
        // the stored preference, update the map fragment's counter display, and send
        // {"settings":{key:value}} through updateSettings. The equality check stops setData and
        // updateSettings, which call setChecked with the stored value, from sending again.
        swBandwidthSaver = (Switch) findViewById(R.id.RIGHT_BANDWIDTH_SAVER_SWITCH);

        swBandwidthSaver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                boolean allow = sPref.getBoolean("bandWidthSaver", true);
                if (isChecked != allow) {
                    try {
                        if(fragmentMainMap != null)
                            fragmentMainMap.setCounterState(isChecked, DEFAULT_STAT, "bandWidthSaver");
                        Log.i("swBandwidthSaver", "set = " + isChecked);

                        JSONObject jsonToSend = new JSONObject();
                        JSONObject jSettings = new JSONObject();

                        // The server key is bandwidthSaver, while the preference key is
                        // bandWidthSaver; the third argument to updateSettings must be the
                        // preference key so that the right switch is refreshed afterwards.
                        jSettings.put("bandwidthSaver", isChecked);

                        jsonToSend.put("settings", jSettings);
                        updateSettings(swBandwidthSaver, jsonToSend, "bandWidthSaver");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        swAdblock = (Switch) findViewById(R.id.RIGHT_ADBLOCK_SWITCH);
        swAdblock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                boolean allow = sPref.getBoolean("adblock", true);
                if (isChecked != allow) {
                    try {
                        // Each filter shows its own stored count: advertising for adblock,
                        // trackers for tracking protection, analytics for analytics blocking, and
                        // firewall_stat for the firewall.
                        if(fragmentMainMap != null)
                            fragmentMainMap.setCounterState(isChecked, sPref.getInt("advertising", 0), "adblock");
                        Log.i("swAdblock", "set = " + isChecked);

                        JSONObject jsonToSend = new JSONObject();
                        JSONObject jSettings = new JSONObject();

                        jSettings.put("adblock", isChecked);
                        jsonToSend.put("settings", jSettings);
                        updateSettings(swAdblock, jsonToSend, "adblock");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        swTrackingProtection = (Switch) findViewById(R.id.RIGHT_TRACKING_PROTECTION_SWITCH);
        swTrackingProtection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                boolean allow = sPref.getBoolean("trackingProtection", true);
                if (isChecked != allow) {
                    try {
                        if (fragmentMainMap != null)
                            fragmentMainMap.setCounterState(isChecked, sPref.getInt("trackers", 0), "trackingProtection");
                        Log.i("swTrackingProtection", "set = " + isChecked);

                        JSONObject jsonToSend = new JSONObject();
                        JSONObject jSettings = new JSONObject();

                        jSettings.put("trackingProtection", isChecked);

                        jsonToSend.put("settings", jSettings);
                        updateSettings(swTrackingProtection, jsonToSend, "trackingProtection");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        swBlockAnalytics = (Switch) findViewById(R.id.BLOCK_ANALYTICS_SWITCH);
        swBlockAnalytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                boolean allow = sPref.getBoolean("blockAnalytics", true);
                if (isChecked != allow) {
                    try {
                        if(fragmentMainMap != null)
                            fragmentMainMap.setCounterState(isChecked, sPref.getInt("analytics", 0), "blockAnalytics");
                        Log.i("swBlockAnalytics", "set = " + isChecked);

                        JSONObject jsonToSend = new JSONObject();
                        JSONObject jSettings = new JSONObject();

                        jSettings.put("blockAnalytics", isChecked);

                        jsonToSend.put("settings", jSettings);
                        updateSettings(swBlockAnalytics, jsonToSend, "blockAnalytics");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        swFirewall = (Switch) findViewById(R.id.RIGHT_FIREWALL_SWITCH);
        swFirewall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                boolean allow = sPref.getBoolean("firewall", true);
                if (isChecked != allow) {
                    try {
                        if(fragmentMainMap != null)
                            fragmentMainMap.setCounterState(isChecked, sPref.getInt("firewall_stat", 0), "firewall");
                        Log.i("swFirewall", "set = " + isChecked);

                        JSONObject jsonToSend = new JSONObject();
                        JSONObject jSettings = new JSONObject();

                        jSettings.put("firewall", isChecked);

                        jsonToSend.put("settings", jSettings);
                        updateSettings(swFirewall, jsonToSend, "firewall");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // This switch and the notification switch below are purely local: they write their
        // preference and never call the server. setChecked runs before the listener is attached,
        // so the initial value does not count as a change.
        swContentOnStart = (Switch) findViewById(R.id.RIGHT_CONTENT_ON_START_SWITCH);
        SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
        boolean contentOnStart = sPref.getBoolean("connect_on_start", false);
        swContentOnStart.setChecked(contentOnStart);
        swContentOnStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                boolean allow = sPref.getBoolean("connect_on_start", false);
                if (isChecked != allow) {
                    try {
                        Log.i("swContentOnStart", "set = " + isChecked);

                        SharedPreferences.Editor editor = sPref.edit();
                        editor.putBoolean("connect_on_start", isChecked);
                        editor.apply();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        swNotificationTurnOn = (Switch) findViewById(R.id.RIGHT_NOTIFICATION_ON_TEXT_SWITCH);
        // Same pattern as connect_on_start, stored under notification_turn_on with a default of
        // false.
        boolean notification_turn_on = sPref.getBoolean("notification_turn_on", false);
        swNotificationTurnOn.setChecked(notification_turn_on);
        swNotificationTurnOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                boolean allow = sPref.getBoolean("notification_turn_on", false);
                if (isChecked != allow) {
                    try {
                        Log.i("swNotificationTurnOn", "set = " + isChecked);
                        SharedPreferences.Editor editor = sPref.edit();
                        editor.putBoolean("notification_turn_on", isChecked);
                        editor.apply();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Phones give the chart the screen width. Tablets add Utils' navigation bar value to
     * heightPixels in portrait and to widthPixels in landscape, so in both orientations the width
     * follows the screen's longer side; tablets also use a separate chart image.
     */
    private void setGraphConfig() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        ivGraph1 = (SignChartView) findViewById(R.id.MAIN_GRAPH_1);
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) ivGraph1.getLayoutParams();

        boolean phone = getResources().getBoolean(R.bool.phone);

        if (phone) {
            lp1.width = displayMetrics.widthPixels;
        } else {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                lp1.width = displayMetrics.heightPixels + Utils.getNavigationBarHeightForAll(this, currentOrientation);
                Log.i("width", " " + (displayMetrics.heightPixels + Utils.getNavigationBarHeightForAll(this, currentOrientation)));
            } else {
                lp1.width = displayMetrics.widthPixels + Utils.getNavigationBarHeightForAll(this, currentOrientation);
                Log.i("width", " " + (displayMetrics.widthPixels + Utils.getNavigationBarHeightForAll(this, currentOrientation)));
            }
        }

        if (phone) {
            ivGraph1.setImageResource(R.mipmap.app_chart);
        } else {
            ivGraph1.setImageResource(R.mipmap.app_chart_pad);
        }

    }

    /**
     * Closing waits 300 ms and is posted through the left drawer's view; closeRightMenu uses the
     * same queue but closes the right drawer.
     */
    private void closeLeftMenu() {
        mDrawer.postDelayed(new Runnable() {

            @Override
            public void run() {
                mDrawer.closeMenu();

            }
        }, 300);
    }

    private void closeRightMenu() {
        mDrawer.postDelayed(new Runnable() {

            @Override
            public void run() {
                right.closeMenu();

            }
        }, 300);
    }

    /**
     * Copies stored account and filter values into the left-menu labels and the five server-backed
     * switches; the defaults are an empty email and true for every filter. The switch listeners
     * see no difference from the stored values, so nothing is sent.
     */
    private void setData() {
        SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
        int premium = sPref.getInt("premium", 0);
        String email = sPref.getString("email", "");
        boolean adblock = sPref.getBoolean("adblock", true);
        boolean bandwidthSaver = sPref.getBoolean("bandWidthSaver", true);
        boolean blockAnalytics = sPref.getBoolean("blockAnalytics", true);
        boolean firewall = sPref.getBoolean("firewall", true);
        boolean trackingProtection = sPref.getBoolean("trackingProtection", true);

        tvAccountType.setText(getString(premium == 0 ? R.string.left_free_account : R.string.left_turbo_account));
        tvEmail.setText(email);

        swBandwidthSaver.setChecked(bandwidthSaver);
        swAdblock.setChecked(adblock);
        swTrackingProtection.setChecked(trackingProtection);
        swBlockAnalytics.setChecked(blockAnalytics);
        swFirewall.setChecked(firewall);
    }

    /**
     * Runs in the background: fetches account info with the stored token and the app version, then
     * reads settings from the server and stores both. Any exception returns 1, and onPostExecute
     * then skips setData, leaving the views as they were.
     */
    private void refreshAccountData() {
        new AsyncTask<Integer, Void, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {

                try {
                    SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                    String token = sPref.getString("token", null);

                    str_info info = ApiServer.info(token, getPackageManager().getPackageInfo(getPackageName(), 0).versionName, getApplicationContext());
                    final String bw_group = info.getBwGroup();
                    final String email = info.getEmail();
                    String ipserver = info.getIp();
                    final String name = info.getName();
                    final int premium = info.getPremium();

                    str_settings settings;
                    // On the first start, all toggles are forced to true, locally and on the
                    // server, and only once, because isFirstStart is cleared here. Otherwise an
                    // empty JSON object is sent, and the answer is taken as the current server
                    // settings.
                    if (isFirstStart) {
                        isFirstStart = false;
                        SharedPreferences.Editor editor = sPref.edit();
                        editor.putBoolean("connect_on_start", true);
                        editor.putBoolean("bandWidthSaver", true);
                        editor.putBoolean("blockAnalytics", true);
                        editor.putBoolean("firewall", true);
                        editor.putBoolean("trackingProtection", true);
                        editor.putBoolean("connect_on_start", true);
                        editor.apply();
                        JSONObject jSettingsToSend = new JSONObject();
                        JSONObject jSetAllTrue = new JSONObject();

                        try {
                            jSetAllTrue.put("bandwidthSaver", true);
                            jSetAllTrue.put("adblock", true);
                            jSetAllTrue.put("trackingProtection", true);
                            jSetAllTrue.put("blockAnalytics", true);
                            jSetAllTrue.put("firewall", true);
                            jSetAllTrue.put("contentOnStart", true);
                            jSettingsToSend.put("settings", jSetAllTrue);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        settings = ApiServer.settings(jSettingsToSend, getApplicationContext());
                    } else {
                        JSONObject pusteoj = new JSONObject();
                        settings = ApiServer.settings(pusteoj, getApplicationContext());
                    }

                    final boolean adblock = settings.isAdblock();
                    final boolean bandwidthSaver = settings.isBandwidthSaver();
                    final boolean blockAnalytics = settings.isBlockAnalytics();
                    final boolean firewall = settings.isFirewall();
                    final boolean trackingProtection = settings.isTrackingProtection();

                    // The five flags just received are sent back to the server in one more
                    // settings call, whose answer is not used.
                    JSONObject jsetSettingsToSend = new JSONObject();
                    JSONObject jsetSetSettings = new JSONObject();
                    try {
                        jsetSetSettings.put("bandwidthSaver", bandwidthSaver);
                        jsetSetSettings.put("adblock", adblock);
                        jsetSetSettings.put("trackingProtection", trackingProtection);
                        jsetSetSettings.put("blockAnalytics", blockAnalytics);
                        jsetSetSettings.put("firewall", firewall);
                        jsetSettingsToSend.put("settings", jsetSetSettings);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ApiServer.settings(jsetSettingsToSend, getApplicationContext());

                    // Account fields and filter flags are stored before onPostExecute runs, so its
                    // setData reads the new values.
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putString("bwGroup", bw_group);
                    editor.putString("email", email);
                    editor.putString("ip", ipserver);
                    editor.putString("name", name);
                    editor.putInt("premium", premium);
                    editor.putBoolean("adblock", adblock);
                    editor.putBoolean("bandWidthSaver", bandwidthSaver);
                    editor.putBoolean("blockAnalytics", blockAnalytics);
                    editor.putBoolean("firewall", firewall);
                    editor.putBoolean("trackingProtection", trackingProtection);
                    editor.apply();

                    // The turbo label is set on the main thread through handler; premium 1 means
                    // active, and any other value means inactive.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (premium == 1)
                                tvIsActive.setText(getResources().getString(R.string.left_turbo_is_active));
                            else
                                tvIsActive.setText(getResources().getString(R.string.left_turbo_is_unactive));
                        }
                    });

                    return 0;

                } catch (Exception e) {
                    e.printStackTrace();
                    return 1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (isFinishing()) {
                    return;
                }
                if (result == 0) {
                    setData();
                }
            }
        }.execute();
    }

    /**
     * Sends one changed setting and stores all five flags from the server's answer. onPostExecute
     * runs whatever the result and resets only the switch named by key, from preferences. After a
     * failure the old stored value is still there, so the switch flips back: turning adblock off
     * with no network ends with it checked again.
     */
    private void updateSettings(final Switch sw, final JSONObject jsonToSend, final String key) {
        new AsyncTask<Integer, Void, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {

                try {
                    str_settings settings = ApiServer.settings(jsonToSend, getApplicationContext());
                    boolean adblock = settings.isAdblock();
                    boolean bandwidthSaver = settings.isBandwidthSaver();
                    boolean blockAnalytics = settings.isBlockAnalytics();
                    boolean firewall = settings.isFirewall();
                    boolean trackingProtection = settings.isTrackingProtection();

                    SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putBoolean("adblock", adblock);
                    editor.putBoolean("bandWidthSaver", bandwidthSaver);
                    editor.putBoolean("blockAnalytics", blockAnalytics);
                    editor.putBoolean("firewall", firewall);
                    editor.putBoolean("trackingProtection", trackingProtection);
                    editor.apply();

                    return 0;

                } catch (Exception e) {
                    e.printStackTrace();
                    return 1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (isFinishing()) {
                    return;
                }

                {
                    SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                    if (key.equals("adblock")) {
                        boolean adblock = sPref.getBoolean("adblock", true);
                        swAdblock.setChecked(adblock);
                    }
                    if (key.equals("bandWidthSaver")) {
                        boolean bandwidthSaver = sPref.getBoolean("bandWidthSaver", true);
                        swBandwidthSaver.setChecked(bandwidthSaver);
                    }
                    if (key.equals("blockAnalytics")) {
                        boolean blockAnalytics = sPref.getBoolean("blockAnalytics", true);
                        swBlockAnalytics.setChecked(blockAnalytics);
                    }
                    if (key.equals("firewall")) {
                        boolean firewall = sPref.getBoolean("firewall", true);
                        swFirewall.setChecked(firewall);
                    }
                    if (key.equals("trackingProtection")) {
                        boolean trackingProtection = sPref.getBoolean("trackingProtection", true);
                        swTrackingProtection.setChecked(trackingProtection);
                    }

                }
            }
        }.execute();
    }


    /**
     * Forwards the purchase JSON with the stored token, and only server code 0 grants premium. It
     * then stores premium 1, updates both labels, reconnects the VPN through the map fragment,
     * resets a stored notification id of -1 to 0 and hides the notification panel. Any other code
     * or an exception changes nothing.
     */
    private void sendGooglePlaySuccessAnswer(final JSONObject googleplayAnswer) {
        new AsyncTask<Integer, Void, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {

                try {
                    SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                    String token = sPref.getString("token", null);

                    if (ApiServer.googe_play(token, googleplayAnswer, getApplicationContext()).getCode() == 0) {
                        return 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (isFinishing()) {
                    return;
                }
                if (result == 0) {
                    SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putInt("premium", 1);
                    editor.apply();

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            tvAccountType.setText(getString(R.string.left_turbo_account));
                            tvIsActive.setText(getResources().getString(R.string.left_turbo_is_active));
                        }
                    });
                    if (fragmentMainMap != null) {
                        Log.e("tag", "fragmentMainMap_reconnect");
                        fragmentMainMap.reconnectVPN();
                    }

                    if(sPref.getInt("notification_id", 0) == -1){
                        sPref.edit().putInt("notification_id", 0).apply();
                    }
                    hideAllNotification(false);
                }
            }
        }.execute();
    }


    /**
     * Polls the server for notification events on a new thread, first after 5 s. After a 5 minute
     * wait (1 minute after a failure) it calls itself, which starts another thread that again
     * waits 5 s. Successive polls are therefore about 305 s apart, or 65 s after an error, and the
     * chain stops at the isFinishing check.
     */
    private void updateNotificatuion(){
        new Thread(){

            @Override
            public void run() {
                super.run();
                try {
                    sleep(5000);
                } catch (Exception e) {
                }

                if (isFinishing())
                    return;

                SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                String token = sPref.getString("token", null);

                try {
                    str_notification notification =  ApiServer.notification(token, null, null,null, getApplicationContext());
                    if(notification.getCode() == 0){
                        SharedPreferences.Editor editor = sPref.edit();
                        final int notification_id_old = sPref.getInt("notification_id", 0);
                        // Every successful answer overwrites notification_id, whatever the event.
                        // Only events 3, 4 and 5 update the map's notification view and show the
                        // panel, and the panel is animated only when the previously stored id was
                        // 0.
                        editor.putInt("notification_id", notification.getEvent());
                        editor.apply();
                        if (notification.getEvent() == 4 || notification.getEvent() == 3 || notification.getEvent() == 5){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    fragmentMainMap.updateNotificationView();
                                    showHotification(notification_id_old == 0);
                                }
                            });

                        }
                    }
                    sleep(300000);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        sleep(60000);
                    } catch (InterruptedException e1) {
                    }
                }
                updateNotificatuion();
            }
        }.start();
    }

    /**
     * Restores the panel from the stored id at startup: 3 or 4 shows it with animation, and
     * anything else hides it without animation.
     */
    private void checkNotification(){
        SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
        int event = sPref.getInt("notification_id", 0);
        if(event == 3 || event == 4){
            showHotification(true);
        } else {
            hideAllNotification(false);
        }
    }

    /**
     * Tablets move the chart to the UP margin. Phones clear the top margin and keep a bottom
     * margin of minus twice 86 dp; at density 2.0 that is -344 px, and the optional slide starts
     * 172 px lower. The map fragment then hides its own notification views.
     */
    private void hideAllNotification(boolean animation){
        boolean phone = getResources().getBoolean(R.bool.phone);
        if(!phone){
            padChangeConfiguration(getResources().getConfiguration(), animation, false);
        } else {
            android.widget.RelativeLayout.LayoutParams llGraphLayLP = (android.widget.RelativeLayout.LayoutParams) llGraphLay.getLayoutParams();
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, getResources().getDisplayMetrics());
            llGraphLayLP.setMargins(0, 0, 0, (int)(-1 * dp * 2));
            llGraphLay.setLayoutParams(llGraphLayLP);

            float dp120 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());

            if(animation){
                TranslateAnimation an = new TranslateAnimation(0, 0, dp,  0);
                an.setDuration(400);
                llGraphLay.startAnimation(an);
            }
        }
        fragmentMainMap.hideAllNotification(animation);

    }

    /**
     * Request 70 with RESULT_OK restarts the VPN: the service is killed and a new connection to
     * the stored current_ip and current_country is scheduled. Any other result shows the
     * disconnected state and kills the service, but only when the map fragment exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 70) {
            Log.e("onActivityResult", "requestCode == 70");
            if (resultCode == RESULT_OK) {
                final SharedPreferences sPrefSett = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                VPNServiceManager.getInstance().killService("ActivityMain resultCode 1");
                final String ip = sPrefSett.getString("current_ip", null);

                // The connection starts a second after the kill, without holding up the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vpnPreparer.connectVPN(ActivityMain.this, ip, sPrefSett.getString("current_country", null));
                    }
                }, 1000);

            } else {
                if (fragmentMainMap != null) {
                    fragmentMainMap.setStateDisconnected();
                    VPNServiceManager.getInstance().killService("ActivityMain resultCode 2");
                }
            }
        }

        if (requestCode == 282) {
            Log.e("onActivityResult", "requestCode == 282");
            // A purchase result carries INAPP_PURCHASE_DATA as JSON; it is parsed and forwarded to
            // the server. Data that does not parse is only logged, so no premium is granted.
            if (resultCode == RESULT_OK) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                Log.v("GOOLE_PLAY responseCode", String.valueOf(responseCode));
                // purchase data and signature are not logged, only their presence
                Log.v("GOOLE_PLAY purchaseData", String.valueOf(purchaseData != null));
                Log.v("GOOLE_PLAY dataSign", String.valueOf(dataSignature != null));

                JSONObject jo = null;
                try {
                    jo = new JSONObject(purchaseData);
                    sendGooglePlaySuccessAnswer(jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each broadcast registered in onCreate makes the map fragment connect; the message extra is
     * only logged.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            Log.e("newmesage", "" + intent.getExtras().getString("message"));
            if (fragmentMainMap != null) {
                fragmentMainMap.connectVPN1();
            }
        }
    };// end receiver

    /**
     * Shows the notification panel only while connected (status 2). Tablets move the chart to the
     * DOWN margin. Phones set a 120 dp top margin and the same doubled 86 dp negative bottom
     * margin as hideAllNotification, and the slide starts 120 dp higher, where the chart sat with
     * no top margin.
     */
    private void showHotification(boolean animation){
        SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
        int connect_status = sPref.getInt("connect_status", 0);
        if(connect_status != 2){
            Log.e("showHotification", String.valueOf(sPref.getInt("connect_status", 0)));
            return;
        }

        boolean phone = getResources().getBoolean(R.bool.phone);
        if(!phone){
            padChangeConfiguration(getResources().getConfiguration(), animation, true);

        } else {
            float dp120 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, getResources().getDisplayMetrics());

            android.widget.RelativeLayout.LayoutParams llGraphLayLP = (android.widget.RelativeLayout.LayoutParams) llGraphLay.getLayoutParams();
            llGraphLayLP.setMargins(0, (int) dp120, 0, (int)(-1 * dp * 2));
            llGraphLay.setLayoutParams(llGraphLayLP);

            if(animation){

                TranslateAnimation an = new TranslateAnimation(0, 0, -1f * dp120,  0);
                an.setDuration(400);
                llGraphLay.startAnimation(an);
            }
        }
    }


    //TUN Block ----------------------------------------------------------------

    private void getTun(String phoneModel, String buildNumber, String androidVersion, String kernelVersion) {
        // Asks the server in the background for a TUN download link that matches this device's
        // model, build id, OS version and hardware. A null answer, from an exception or from the
        // call itself, is logged as an internet error and stops here.
        new AsyncTask<str_tun, Void, str_tun>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected str_tun doInBackground(str_tun... params) {
                str_tun post = null;
                try {
                    post = ApiServer.getTun(getSharedPreferences("zenvoTra", MODE_PRIVATE).getString("token", null), phoneModel, buildNumber, androidVersion, kernelVersion, ActivityMain.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return post;
            }

            @Override
            protected void onPostExecute(final str_tun postAnswer) {
                super.onPostExecute(postAnswer);
                if (ActivityMain.this == null || ActivityMain.this.isFinishing())
                    return;



                if (postAnswer == null) {
                    Log.e("result", "internet error");
                    return;
                }


                // Code 0 starts the download, code 4 shows FragmentDialogTUN, and other codes are
                // only logged.
                switch (postAnswer.getCode()) {
                    case 0:
                        Log.e("url_link", postAnswer.getLink());
                        downLoadTun(postAnswer.getLink());
                        break;
                    case 4: // в бэк не нашло тун для модели андроида
                        FragmentDialogTUN.newInstance()
                                .show(getSupportFragmentManager(), FTAG_CANNOT_FIND_TUN);
                        break;
                    default:
                        Log.e("result", "code = " + postAnswer.getCode());
                        break;
                }

                {
                    // The link is stored for every non-null answer, whatever its code.
                    SharedPreferences.Editor editor = getSharedPreferences("zenvoTra", MODE_PRIVATE).edit();
                    editor.putString("tun_link", postAnswer.getLink());
                    editor.apply();
                }
            }
        }.execute();
    }

    //---------------------------------------------------------------------------------------------------
    private void downLoadTun(String url) {
        // Downloads the file at url into TUN inside the folder from createFileForTun, in 4 KB
        // chunks, under a partial wake lock. The task returns null on success and an error text
        // otherwise. Only null sets tun_is_downloaded, so a failed download is requested again on
        // the next onCreate.
        mProgressDialog = new ProgressDialog(ActivityMain.this);
        mProgressDialog.setMessage("Downloading TUN");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        final AsyncTask<String, Integer, String> mDownloadTask = new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... sUrl) {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error
                    // report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // A status other than 200 becomes the error text, which leaves
                        // tun_is_downloaded unset.
                        return "Server returned HTTP " + connection.getResponseCode() + " "
                                + connection.getResponseMessage();
                    }

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    if (createFileForTun() != null) {
                        output = new FileOutputStream(createFileForTun().getPath() + "/TUN");
                    }

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // stop if the task was cancelled
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        // total is a long, so total * 100 cannot overflow for large files; for
                        // example, 8,192 of 32,768 bytes gives 25 percent.
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    Log.e("Exception",e.getMessage());
                    return e.toString();
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                        Log.e("IOException",ignored.getMessage());
                    }

                    if (connection != null)
                        connection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // take CPU lock to prevent CPU from going off if the user
                // presses the power button during download
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                mWakeLock.acquire();
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // The wake lock is released for every result, but only a null result counts as a
                // finished download.
                mWakeLock.release();
                if (result == null) {
                    SharedPreferences.Editor editor = getSharedPreferences("zenvoTra", MODE_PRIVATE).edit();
                    editor.putBoolean("tun_is_downloaded", true);
                    editor.apply();
                    Log.e("TAG","TUN downloaded");
                    Toast.makeText(ActivityMain.this, "TUN downloaded", Toast.LENGTH_SHORT).show();
                }

            }
        };

        mDownloadTask.execute(url);
    }

    /**
     * Picks the TUN folder: the data directory when getExternalStorageState returns null, the
     * external storage root otherwise, creating the folder with mkdir if it is missing. The two
     * branches cover both cases, so the result is never null.
     */
    private File createFileForTun() {
        File folder = null;

        if (Environment.getExternalStorageState() == null) {
            //create new file directory object
            folder = new File(Environment.getDataDirectory()
                    + "/TUN/");

            // if no directory exists, create new directory
            if (!folder.exists()) {
                folder.mkdir();
            }
        }
        // otherwise use external storage
        else if (Environment.getExternalStorageState() != null) {
            // directory on external storage
            folder = new File(Environment.getExternalStorageDirectory()
                    + "/TUN/");

            // if no directory exists, create new directory
            if (!folder.exists()) {
                folder.mkdir();
            }
        }
        return folder;
    }
}
