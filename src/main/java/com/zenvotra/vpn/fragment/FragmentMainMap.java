/*
 * Runs the main VPN screen: a connect toggle with status text, a connected-time clock, four
 * blocked-activity counters, a world map whose dot for the chosen server country pulses, and three
 * promotional banners. Connection state lives in the shared preferences key connect_status (0 off,
 * 1 connecting, 2 connected); most methods read it before acting, and setStateConnecting,
 * setStateDisconnected and the VPN state callbacks rewrite it. onCreateView wires the views,
 * registers an OpenVPNStateListener with VPNServiceManager, restores the saved state and may start
 * a connection. connectVPN gets a server address from the cache or from ApiServer on a worker
 * thread and hands it to VPNPreparer. Network calls run on plain threads or AsyncTasks and post
 * view changes back to the main thread, while the host activity hears about navigation, background
 * and banner changes through FragmentInterface.
 */
package com.zenvotra.vpn.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvotra.vpn.R;
import com.zenvotra.vpn.classes.str_blocked_stat;
import com.zenvotra.vpn.classes.str_get_node;
import com.zenvotra.vpn.classes.str_notification;
import com.zenvotra.vpn.classes.str_stat;
import com.zenvotra.vpn.function.ApiServer;
import com.zenvotra.vpn.function.Utils;
import com.zenvotra.vpn.function.VPN.OpenVPNStateListener;
import com.zenvotra.vpn.function.VPN.VPNPreparer;
import com.zenvotra.vpn.function.VPN.VPNServiceManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import java.util.Locale;

public class FragmentMainMap extends Fragment {

    /**
     * Static, so every instance shares the activity stored by the latest onAttach. Preferences,
     * fonts, strings and window metrics are all read through it, and the methods that test it for
     * null or isFinishing stop early instead of touching views.
     */
    private static Activity parentActivity;
    /**
     * Set only by newInstance and not stored in the arguments Bundle. Some call sites test it for
     * null before use and others call it directly.
     */
    private FragmentInterface fragmentInterface;

    private TextView tvCountryName;
    private TextView tvStatus;
    private TextView tvTime;
    private TextView tvTrackerCount;
    private TextView tvFirewallCount;
    private TextView tvAnalyticsCount;
    private TextView tvAdvertisingCount;

    /**
     * Banner containers. showNotification shows llFree for notification 3, llFreeVsTurbo for 4 and
     * llBuyTurbo for 5, one at a time. llBannerLoader is shown by getTurbo while its request runs.
     */
    private LinearLayout llFree;
    private LinearLayout llBuyTurbo;
    private LinearLayout llFreeVsTurbo;
    private LinearLayout llBannerLoader;

    /**
     * Small-map dots, one per server country. startCountryAnimated picks one of them from
     * current_country_code, and clearCountryAnimation and setMapAlpha treat all twelve as a group.
     */
    private ImageView ivCountryCanada;
    private ImageView ivCountryFrance;
    private ImageView ivCountryGermany;
    private ImageView ivCountryJapan;
    private ImageView ivCountryNetherlands;
    private ImageView ivCountryRussia;
    private ImageView ivCountrySingapore;
    private ImageView ivCountrySpain;
    private ImageView ivCountrySweden;
    private ImageView ivCountrySwitzerland;
    private ImageView ivCountryUK;
    private ImageView ivCountryUSA;

    /**
     * Dots on the large tablet map. findViewById returns null for ids the inflated layout lacks,
     * so the group code tests ivCountryCanadabig first and setCountryAnimation tests its argument
     * for null.
     */
    private ImageView ivCountryCanadabig;
    private ImageView ivCountryFrancebig;
    private ImageView ivCountryGermanybig;
    private ImageView ivCountryJapanbig;
    private ImageView ivCountryNetherlandsbig;
    private ImageView ivCountryRussiabig;
    private ImageView ivCountrySingaporebig;
    private ImageView ivCountrySpainbig;
    private ImageView ivCountrySwedenbig;
    private ImageView ivCountrySwitzerlandbig;
    private ImageView ivCountryUKbig;
    private ImageView ivCountryUSAbig;

    private ImageView map_world;
    private RelativeLayout llCounters;
    /**
     * map is looked up on every device. mapBig is looked up only when R.bool.phone is false, which
     * is also the only case in which padChangeOrientation runs.
     */
    private LinearLayout map, mapBig;

    private ImageView ivConnectorToggle;
    private ImageView ivBannerLoader;

    private LinearLayout rlConnector;
    private VPNPreparer vpnPreparer;

    /**
     * Bound to the looper of the thread that constructs the fragment. Worker threads post here to
     * get back to view work, and the delayed reconnects and the clock also run through it.
     */
    private Handler handler = new Handler();
    /**
     * An empty placeholder thread, so the first connectVPN can call interrupt on it before any
     * real fetch thread exists.
     */
    Thread connectThread = new Thread();

    /**
     * heightDp is the screen height in dp and heightDiv12 is one twelfth of the pixel height, used
     * as the connector's top margin in tablet portrait. For example, 1920 px at density 3 gives
     * 640 dp and 160 px.
     */
    private float heightDp, heightDiv12;
    /**
     * Top margins of the counter block, in pixels. UP is used while no banner shows and DOWN while
     * one does, and onCreateView converts both from dp for the screen. For example, at density 3,
     * 204 dp becomes 612 px and 311 dp becomes 933 px.
     */
    private int LL_COUNTER_UP_POSITION;
    private int LL_COUNTER_DOWN_POSITION;
    private int LL_COUNTER_BOTTOM_MARGIN;
    private int LL_COUNTER_UP_POSITION_PAD_PORTRAIT;
    private int LL_COUNTER_DOWN_POSITION_PAD_PORTRAIT;
    private int LL_COUNTER_UP_POSITION_PAD_LAND;
    private int LL_COUNTER_DOWN_POSITION_PAD_LAND;
    /**
     * Time of the latest setStateConnecting call. onVPNConnecting adds CONNECTING_PERIOD to it to
     * decide whether a connect attempt has taken too long.
     */
    private long lastTimeStartConnecting = 0;
    /**
     * 150000 ms, which is two and a half minutes of connecting before a retry is forced.
     */
    private final int CONNECTING_PERIOD = 150000;
    private final int RECONNECTING_PERIOD = 2100;
    /**
     * After this many forced retries, the next stale connecting event shows the server-unavailable
     * dialog instead.
     */
    private final int MAX_TRY_CONNECTING = 3;
    /**
     * Delay in ms between the disconnect and the new connect when updateCountry switches servers.
     */
    private final int DELAY_TO_CONNECT = 1500;
    /**
     * Counts the forced retries. Both connected callbacks reset it to 0, so the limit applies per
     * run of failures.
     */
    private int currentTryConnecting = 0;

    /**
     * The listener is assigned straight to the field of the new fragment before the framework
     * attaches it.
     */
    public static FragmentMainMap newInstance(FragmentInterface listener) {

        FragmentMainMap fragment = new FragmentMainMap();
        fragment.fragmentInterface = listener;

        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        parentActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View viewMain = inflater.inflate(R.layout.fragment_main_map, container, false);

        llCounters = (RelativeLayout) viewMain.findViewById(R.id.relativeLayout);
        llFree = (LinearLayout) viewMain.findViewById(R.id.FREE_TURBO);
        llFreeVsTurbo = (LinearLayout) viewMain.findViewById(R.id.FREE_VS_TURBO);
        llBuyTurbo = (LinearLayout) viewMain.findViewById(R.id.BUY_TURBO);
        llBannerLoader = (LinearLayout) viewMain.findViewById(R.id.BANNER_LOADER);
        ivBannerLoader = (ImageView) viewMain.findViewById(R.id.BANNER_LOADER_ANIM);
        rlConnector = (LinearLayout) viewMain.findViewById(R.id.MAIN_CONNECTOR_L);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Above 240 dpi (hdpi), the counter block keeps the top margin set in the layout and UP is
        // 204 dp. At 240 dpi and below, UP is 178 dp and is applied as the margin at once. For
        // example, at 240 dpi with density 1.5, 178 dp gives 267 px. DOWN is 311 dp in both cases.
        if (metrics.densityDpi > 241) {

            LL_COUNTER_UP_POSITION = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 204, getResources().getDisplayMetrics());
            LL_COUNTER_DOWN_POSITION = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 311, getResources().getDisplayMetrics());
        } else {
            LL_COUNTER_UP_POSITION = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 178, getResources().getDisplayMetrics());
            LL_COUNTER_DOWN_POSITION = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 311, getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llCounters.getLayoutParams();
            layoutParams.setMargins(0, LL_COUNTER_UP_POSITION, 0, 0);
            llCounters.setLayoutParams(layoutParams);
        }

        // Tablet positions for both orientations. padChangeOrientation picks the DOWN value while
        // a banner is visible and the UP value otherwise, and the difference sets how far the
        // slide animation travels.
        LL_COUNTER_UP_POSITION_PAD_PORTRAIT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
        LL_COUNTER_DOWN_POSITION_PAD_PORTRAIT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
        LL_COUNTER_UP_POSITION_PAD_LAND = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        LL_COUNTER_DOWN_POSITION_PAD_LAND = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());

        vpnPreparer = new VPNPreparer(parentActivity);

        if (fragmentInterface != null) {
            // Starts with the disconnected background (statusId 0, prevStatusId -1). The saved
            // state restored below may switch it.
            fragmentInterface.onChangeBackground(0, -1);
        }

        // Logs the stored connect_status, or 132456 when the key is absent.
        Log.d("MyLogs", "STATUS _ " + parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE).getInt("connect_status", 132456));

        // Registers callbacks on the VPNServiceManager singleton. Each callback reads or writes
        // the shared connect_status and updates this fragment's views through the fields set in
        // onCreateView.
        VPNServiceManager.getInstance().setOpenVPNStateListener(new OpenVPNStateListener() {
            @Override
            public void onNewVPNNewConnect() {
                // A new connection was made. This resets the retry count, marks the state
                // connected, stamps time_connect so the clock in updateTime starts from zero, and
                // drops time_of_last_counters_update.
                Log.d("MyLogs", "setOpenVPNStateListener1");
                Log.e("FragmentMainMap", "onNewVPNNewConnect");
                currentTryConnecting = 0;
                SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("connect_status", 2);
                editor.putLong("time_connect", System.currentTimeMillis());
                editor.remove("time_of_last_counters_update");
                // commit writes synchronously, so updateTime below already reads status 2 and the
                // new time_connect.
                editor.commit();

                // The delay is 300 ms minus the time since setStateConnecting stamped
                // time_connecting_anim. For example, a stamp 120 ms ago gives 180 ms. Anything
                // older than 300 ms gives a negative delay, which Handler treats as 0. A missing
                // key defaults to now, which gives 300 ms.
                long timeConnectingAnim = sharedPreferences.getLong("time_connecting_anim", System.currentTimeMillis());
                long timeOld = timeConnectingAnim;
                long timeNew = System.currentTimeMillis();
                long timeElapsed = 300 - (timeNew - timeOld);

                // Detaches the pulsing status text and the rotating toggle set up by
                // setStateConnecting before the connected image and text replace them.
                tvStatus.setAnimation(null);
                ivConnectorToggle.setAnimation(null);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (parentActivity != null && !parentActivity.isFinishing()) {

                            ivConnectorToggle.setAnimation(null);
                        }
                    }
                }, timeElapsed);

                ivConnectorToggle.setImageResource(R.mipmap.app_toggle_on);
                tvStatus.setText(getString(R.string.main_connected));
                fragmentInterface.onChangeBackground(2, -1);
                // Lights the dot for the current country and starts the one-second clock, which
                // runs while connect_status stays 2.
                startCountryAnimated();
                updateTime();

                // A pending banner 3, 4 or 5 is shown again. A value of -1, written by getTurbo
                // after a successful upgrade, is turned into 4, so the free-versus-turbo banner
                // appears and the free banner and loader are hidden.
                int notification_id = sharedPreferences.getInt("notification_id", 0);

                if (notification_id == 3 || notification_id == 4 || notification_id == 5) {
                    showNotification(notification_id, true);
                } else if (notification_id == -1) {
                    sharedPreferences.edit().putInt("notification_id", 4).commit();
                    showNotification(4, true);
                    llFree.setVisibility(View.GONE);
                    llBannerLoader.setVisibility(View.GONE);
                }
            }

            @Override
            public void onVPNDisconnected() {
                // Only logs. The disconnected screen comes from setStateDisconnected, called by
                // whoever ends the connection.
                Log.d("MyLogs", "setOpenVPNStateListener2");
                Log.e("FragmentMainMap", "onVPNDisconnected");
            }

            @Override
            public void onVPNServiceUnbinded() {
                // The service connection is gone, so the screen and connect_status are set to
                // disconnected.
                Log.d("MyLogs", "setOpenVPNStateListener3");
                setStateDisconnected();
            }

            @Override
            public void onVPNConnected() {
                // Same steps as onNewVPNNewConnect except that time_connect is kept, so the clock
                // goes on from the earlier connection start, and a notification_id of -1 is not
                // turned into a banner here.
                Log.d("MyLogs", "setOpenVPNStateListener4");
                currentTryConnecting = 0;
                Log.e("FragmentMainMap", "onVPNConnected");
                SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                long timeConnectingAnim = sharedPreferences.getLong("time_connecting_anim", System.currentTimeMillis());
                long timeOld = timeConnectingAnim;
                long timeNew = System.currentTimeMillis();
                long timeElapsed = 300 - (timeNew - timeOld);

                tvStatus.setAnimation(null);
                ivConnectorToggle.setAnimation(null);
                // Status 2 is committed before updateTime below reads it; otherwise the clock
                // would hide itself at once.
                editor.putInt("connect_status", 2);
                editor.commit();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (parentActivity != null && !parentActivity.isFinishing()) {

                            ivConnectorToggle.setAnimation(null);
                        }
                    }
                }, timeElapsed);

                ivConnectorToggle.setImageResource(R.mipmap.app_toggle_on);
                tvStatus.setText(getString(R.string.main_connected));
                fragmentInterface.onChangeBackground(2, -1);
                startCountryAnimated();

                updateTime();

                int notification_id = sharedPreferences.getInt("notification_id", 0);

                if (notification_id == 3 || notification_id == 5 || notification_id == 4) {

                    showNotification(notification_id, true);
                }
            }

            @Override
            public void onVPNConnecting() {
                Log.d("MyLogs", "setOpenVPNStateListener5");
                Log.e("FragmentMainMap", "onVPNConnecting");
                // A connecting event counts as stale only once the attempt begun by the last
                // setStateConnecting is older than CONNECTING_PERIOD. For example, a start at 10
                // 000 ms and an event at 100 000 ms only logs, while an event at 170 000 ms
                // retries. With no setStateConnecting call yet the field is 0, so the test passes.
                if ((lastTimeStartConnecting + CONNECTING_PERIOD) < System.currentTimeMillis()) {

                    Log.d("MyLogs", "FragmentMainMap onVPNConnecting");
                    Log.e("Error", String.valueOf(lastTimeStartConnecting + CONNECTING_PERIOD));

                    // Retries while fewer than three have run: the counter goes 0 to 1 to 2 to 3.
                    // Each retry drops the VPN, shows the off state and reconnects 2101 ms later,
                    // and that reconnect calls setStateConnecting, which restarts the period.
                    if (currentTryConnecting < MAX_TRY_CONNECTING) {
                        currentTryConnecting++;
                        VPNServiceManager.getInstance().disconnectVPN();
                        setStateDisconnected();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectVPN(ivConnectorToggle);
                            }
                        }, 2101);
                    } else {
                        Log.d("MyLogs", "Connecting 5***");
                        // The fourth stale event ends the attempt. The dialog is shown through the
                        // child fragment manager and the VPN and screen are set to disconnected.
                        FragmentDialogServerUnavailable fragmentDialogServerUnavailable = FragmentDialogServerUnavailable.newInstance();
                        fragmentDialogServerUnavailable.show(getChildFragmentManager(), "TAG_SERVER_UNAVAILABLE");
                        VPNServiceManager.getInstance().disconnectVPN();
                        setStateDisconnected();
                    }
                } else {
                    // Logs how far the current attempt is from the stale limit; the value is
                    // negative while still inside the period.
                    Log.e("Connecting", String.valueOf(System.currentTimeMillis() - lastTimeStartConnecting - CONNECTING_PERIOD));
                }
            }

            @Override
            public void internetLosed() {
                Log.d("MyLogs", "setOpenVPNStateListener6");
                // setStateConnecting writes status 1 before setStateDisconnected runs. That is why
                // setStateDisconnected then reads 1, skips the banner hiding it does only when
                // connected, and reports background (0, 1).
                setStateConnecting(ivConnectorToggle, false);
                Log.e("FragmentMainMap", "internetLosed");
                VPNServiceManager.getInstance().disconnectVPN();
                setStateDisconnected();
                FragmentInternetLosed fragmentInternetLosed = FragmentInternetLosed.newInstance();
                fragmentInternetLosed.show(getChildFragmentManager(), "TAG_INTERNET_LOSED");

                // Records CONNECTION = 3 in the same preferences file, through getContext when the
                // static activity reference is null.
                if (parentActivity != null) {
                    parentActivity.getSharedPreferences("zenvoTra",
                            Context.MODE_PRIVATE).edit()
                            .putInt("CONNECTION", 3)
                            .apply();
                } else if (getContext() != null) {
                    getContext().getSharedPreferences("zenvoTra",
                            Context.MODE_PRIVATE).edit()
                            .putInt("CONNECTION", 3)
                            .apply();
                }
            }
        });

        final ImageView slideLeft = (ImageView) viewMain.findViewById(R.id.MAIN_SLIDE_LEFT);
        final ImageView slideRight = (ImageView) viewMain.findViewById(R.id.MAIN_SLIDE_RIGHT);
        final LinearLayout llOpenCountry = (LinearLayout) viewMain.findViewById(R.id.MAIN_COUNTRY_OPEN);

        ivCountryCanada = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_CANADA);
        ivCountryFrance = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_FRANCE);
        ivCountryGermany = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_GERMANY);
        ivCountryJapan = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_JAPAN);
        ivCountryNetherlands = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_NETHERLANDS);
        ivCountryRussia = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_RUSSIA);
        ivCountrySingapore = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_SINGAPORE);
        ivCountrySpain = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_SPAIN);
        ivCountrySweden = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_SWEDEN);
        ivCountrySwitzerland = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_SWITZERLAND);
        ivCountryUK = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_UNITED_KINGDOM);
        ivCountryUSA = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_USA);
        //for big pad map
        ivCountryCanadabig = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_CANADA_PAD);
        ivCountryFrancebig = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_FRANCE_PAD);
        ivCountryGermanybig = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_GERMANY_PAD);
        ivCountryJapanbig = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_JAPAN_PAD);
        ivCountryNetherlandsbig = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_NETHERLANDS_PAD);
        ivCountryRussiabig = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_RUSSIA_PAD);
        ivCountrySingaporebig = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_SINGAPORE_PAD);
        ivCountrySpainbig = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_SPAIN_PAD);
        ivCountrySwedenbig = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_SWEDEN_PAD);
        ivCountrySwitzerlandbig = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_SWITZERLAND_PAD);
        ivCountryUKbig = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_UNITED_KINGDOM_PAD);
        ivCountryUSAbig = (ImageView) viewMain.findViewById(R.id.MAIN_POINT_USA_PAD);

        map_world = (ImageView) viewMain.findViewById(R.id.map);
        // Disables the country opener for 3700 ms, so repeated taps in that window do not ask the
        // host to open the map again.
        llOpenCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llOpenCountry.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        llOpenCountry.setEnabled(true);
                    }
                }, 3700);
                fragmentInterface.onOpenMap();
            }
        });

        // Both arrows only forward to the host, which opens the side menus.
        slideLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fragmentInterface.onLeftMenu();
            }
        });

        slideRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fragmentInterface.onRightMenu();
            }
        });

        // Real display height in pixels, read to get heightDp and heightDiv12 (see their field
        // comment for a worked example).
        DisplayMetrics displayMetrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        heightDp = displayMetrics.heightPixels / displayMetrics.density;
        heightDiv12 = displayMetrics.heightPixels / 12;

        int orientation = getResources().getConfiguration().orientation;
        Utils.getNavigationBarHeight(parentActivity, orientation);
        // These two heights size the spacer views for the navigation bar and the status bar
        // further down.
        int nBarHeight = Utils.getNavigationBarSize(parentActivity).y;
        int sbHeight = Utils.getStatusBarHeight(parentActivity, getResources());

        // Three weights of one font are loaded from assets on each onCreateView. Light is used for
        // the values, regular for captions and status, and bold for banner texts.
        Typeface tfFamilyFontLight = Typeface.createFromAsset(parentActivity.getAssets(), "fonts/opensans300.otf");
        Typeface tfFamilyFontRegular = Typeface.createFromAsset(parentActivity.getAssets(), "fonts/opensans400.otf");
        Typeface tfFamilyFontBold = Typeface.createFromAsset(parentActivity.getAssets(), "fonts/opensans600.otf");

        TextView tvLocationCaption = (TextView) viewMain.findViewById(R.id.MAIN_LOCATION);
        TextView tvBlockedActivityCaption = (TextView) viewMain.findViewById(R.id.MAIN_BLOCKED_ACTIVITY);
        TextView tvAdvertisingCaption = (TextView) viewMain.findViewById(R.id.MAIN_ADVERTISING);
        TextView tvTrackerCaption = (TextView) viewMain.findViewById(R.id.MAIN_TRACKER);
        TextView tvAnalyticsCaption = (TextView) viewMain.findViewById(R.id.MAIN_ANALYTICS);
        TextView tvFirewallCaption = (TextView) viewMain.findViewById(R.id.MAIN_FIREWALL);

        tvTime = (TextView) viewMain.findViewById(R.id.MAIN_TIME);
        tvStatus = (TextView) viewMain.findViewById(R.id.MAIN_CONNECT_STATUS);
        tvCountryName = (TextView) viewMain.findViewById(R.id.MAIN_COUNTRY_NAME);

        tvAdvertisingCount = (TextView) viewMain.findViewById(R.id.MAIN_ADVERTISING_COUNT);
        tvTrackerCount = (TextView) viewMain.findViewById(R.id.MAIN_TRACKER_COUNT);
        tvAnalyticsCount = (TextView) viewMain.findViewById(R.id.MAIN_ANALYTICS_COUNT);
        tvFirewallCount = (TextView) viewMain.findViewById(R.id.MAIN_FIREWALL_COUNT);

        // Restores the counters. Each blocking feature defaults to on and each count to 0, so on
        // first run all four show 0.
        SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);

        boolean adBlockCounter = sharedPreferences.getBoolean("adblock", true);
        int adBlockCount = sharedPreferences.getInt("advertising", 0);

        boolean blockAnalyticsCounter = sharedPreferences.getBoolean("blockAnalytics", true);
        int blockAnalytics = sharedPreferences.getInt("analytics", 0);

        boolean firewallCounter = sharedPreferences.getBoolean("firewall", true);
        int firewallCount = sharedPreferences.getInt("firewall_stat", 0);

        boolean trackingProtectionCounter = sharedPreferences.getBoolean("trackingProtection", true);
        int trackingProtection = sharedPreferences.getInt("trackers", 0);

        // A disabled feature shows OFF instead of its stored count.
        setCounterState(adBlockCounter, adBlockCount, "adblock");
        setCounterState(blockAnalyticsCounter, blockAnalytics, "blockAnalytics");
        setCounterState(firewallCounter, firewallCount, "firewall");
        setCounterState(trackingProtectionCounter, trackingProtection, "trackingProtection");

        tvCountryName.setTypeface(tfFamilyFontLight);
        tvLocationCaption.setTypeface(tfFamilyFontLight);
        tvAdvertisingCount.setTypeface(tfFamilyFontLight);
        tvTrackerCount.setTypeface(tfFamilyFontLight);
        tvAnalyticsCount.setTypeface(tfFamilyFontLight);
        tvFirewallCount.setTypeface(tfFamilyFontLight);

        tvStatus.setTypeface(tfFamilyFontRegular);
        tvBlockedActivityCaption.setTypeface(tfFamilyFontRegular);
        tvAdvertisingCaption.setTypeface(tfFamilyFontRegular);
        tvTrackerCaption.setTypeface(tfFamilyFontRegular);
        tvAnalyticsCaption.setTypeface(tfFamilyFontRegular);
        tvFirewallCaption.setTypeface(tfFamilyFontRegular);
        tvTime.setTypeface(tfFamilyFontRegular);

        final TextView tvFreeTitle = (TextView) viewMain.findViewById(R.id.FREE_TITLE);
        TextView tvFreeText = (TextView) viewMain.findViewById(R.id.FREE_SUBTITLE);
        TextView tvFreeButton = (TextView) viewMain.findViewById(R.id.FREE_BUTTON);

        TextView tvFreeVsTurboTitle = (TextView) viewMain.findViewById(R.id.FREE_VS_TURBO_TITLE);
        TextView tvFreeVsTurboText = (TextView) viewMain.findViewById(R.id.FREE_VS_TURBO_SUBTITLE);
        TextView tvFreeVsTurboButton = (TextView) viewMain.findViewById(R.id.FREE_VS_TURBO_BUTTON);

        final TextView tvBannerLoaderTitle = (TextView) viewMain.findViewById(R.id.BANNER_LOADER_TITLE);

        TextView tvBuyTurboTitle = (TextView) viewMain.findViewById(R.id.BUY_TURBO_TITLE);
        TextView tvBuyTurboText = (TextView) viewMain.findViewById(R.id.BUY_TURBO_SUBTITLE);
        TextView tvBuyTurboButton = (TextView) viewMain.findViewById(R.id.BUY_TURBO_BUTTON);

        tvBuyTurboTitle.setTypeface(tfFamilyFontRegular);
        tvBuyTurboText.setTypeface(tfFamilyFontBold);

        tvBannerLoaderTitle.setTypeface(tfFamilyFontRegular);

        tvFreeTitle.setTypeface(tfFamilyFontRegular);
        tvFreeText.setTypeface(tfFamilyFontBold);
        tvFreeButton.setTypeface(tfFamilyFontRegular);

        tvFreeVsTurboTitle.setTypeface(tfFamilyFontBold);
        tvFreeVsTurboText.setTypeface(tfFamilyFontRegular);
        tvFreeVsTurboButton.setTypeface(tfFamilyFontRegular);
        // Clears notification_id, so neither updateNotificationView nor the connected callbacks
        // show a banner again. It then opens the turbo screen and, 630 ms later, asks the host to
        // close the banner without notifying the activity.
        tvBuyTurboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putInt("notification_id", 0);
                editor.commit();

                if (fragmentInterface != null) {

                    fragmentInterface.startActivityTurboUnActive();
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        fragmentInterface.onCloseNotification(false);
                    }
                }, 630);
            }
        });

        // Requests the free upgrade. The loader title is passed in so getTurbo can pulse it while
        // the request runs.
        tvFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getTurbo(tvBannerLoaderTitle);
            }
        });

        // Same flow as the buy button: clears the pending banner, opens the turbo screen and
        // closes the banner 630 ms later.
        tvFreeVsTurboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putInt("notification_id", 0);
                editor.commit();

                if (fragmentInterface != null) {

                    fragmentInterface.startActivityTurboUnActive();
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        fragmentInterface.onCloseNotification(false);
                    }
                }, 630);
            }
        });

        LinearLayout llStatus = (LinearLayout) viewMain.findViewById(R.id.MAIN_STATUS);
        LinearLayout llNavigation = (LinearLayout) viewMain.findViewById(R.id.MAIN_NAVIGATION);

        // Spacer heights match the system bars, so content starts below the status bar and ends
        // above the navigation bar.
        llStatus.getLayoutParams().height = sbHeight;
        llNavigation.getLayoutParams().height = nBarHeight;

        final RelativeLayout llConnector = (RelativeLayout) viewMain.findViewById(R.id.MAIN_CONNECTOR);
        ivConnectorToggle = (ImageView) viewMain.findViewById(R.id.MAIN_CONNECTOR_TOGGLE);

        // current_country is shown in upper case using the default locale, and falls back to
        // Germany when unset.
        int status = sharedPreferences.getInt("connect_status", 0);
        String currentCountry = sharedPreferences.getString("current_country", "Germany");
        final boolean connectOnStart = sharedPreferences.getBoolean("connect_on_start", true);

        tvCountryName.setText(currentCountry.toUpperCase(Locale.getDefault()));

        // Startup decision. If status is 1, or connect_on_start is set (default true), and the
        // status is not 2, a connection is started. When already connected, only the background is
        // set, with the stored status as the previous one. For example, status 0 with
        // connect_on_start false leaves the screen off.
        if (status == 1 || status == 2 || connectOnStart) {
            Log.e("status", String.valueOf(status));
            Log.e("connectOnStart", String.valueOf(connectOnStart));
            if (status != 2)
                connectVPN(ivConnectorToggle);
            else {
                if (fragmentInterface != null) {
                    // At this point the stored value is known to be 2, so this passes (0, 2).
                    int connectionStatus = sharedPreferences.getInt("connect_status", 2);
                    fragmentInterface.onChangeBackground(0, connectionStatus);
                }
            }
        }

        // Restores the connected screen. The toggle is first given the connecting image and a left
        // margin of 65 + 5 = 70 dp. With a listener present, the connected text and on image then
        // replace it at once, and a pending banner is shown. updateTime resumes the clock from the
        // saved time_connect.
        if (status == 2) {
            Log.e("status", String.valueOf(status));
            Log.e("connectOnStart", String.valueOf(connectOnStart));
            ivConnectorToggle.setImageResource(R.mipmap.app_toggle_connecting);
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
            int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivConnectorToggle.getLayoutParams();
            layoutParams.setMargins(left + top, 0, right, 0);
            tvStatus.setText(getString(R.string.main_connecting));
            if (fragmentInterface != null) {

                tvStatus.setText(getString(R.string.main_connected));
                ivConnectorToggle.setImageResource(R.mipmap.app_toggle_on);
                fragmentInterface.onChangeBackground(2, -1);
                updateNotificationView();
            }
            updateTime();
        }

        // The toggle is disabled for 1700 ms to absorb double taps. status is read once before the
        // branches, so the connect branch does not fall into the disconnect branch even though
        // connectVPN writes 1. Both 1 and 2 disconnect, so a tap also cancels an attempt that is
        // still connecting.
        llConnector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                llConnector.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        llConnector.setEnabled(true);
                    }
                }, 1700);
                SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                int status = sharedPreferences.getInt("connect_status", 0);
                if (status == 0) {
                    Log.d("MyLogs", "123Connect");
                    connectVPN(ivConnectorToggle);
                }

                if (status == 2 || status == 1) {
                    Log.d("MyLogs", "123Disconnect");
                    VPNServiceManager.getInstance().disconnectVPN();
                    setStateDisconnected();
                }

            }
        });
        // On phones, mapBig stays null, and the tablet branches below are not reached.
        map = (LinearLayout) viewMain.findViewById(R.id.PAD_MAP);
        if (!(getResources().getBoolean(R.bool.phone)))
            mapBig = (LinearLayout) viewMain.findViewById(R.id.PAD_MAP_BIG);

        // When VPNServiceManager reports its binder as dead, it is set up again from the profile
        // whose UUID is stored in SavedInformation. ProfileManager.get returns null for an unknown
        // or empty UUID, and then nothing is set up.
        if (!VPNServiceManager.getInstance().isBinderNotDead()) {
            Log.d("MyLogs", "*****START CONNECT");
            SharedPreferences savedOptions = parentActivity.getSharedPreferences("SavedInformation", Activity.MODE_PRIVATE);
            String shortcutUUID = savedOptions.getString("shortcutUUID", "");

            Log.d("MyLogs", "shortcutUUID - " + shortcutUUID);
            VpnProfile vpnProfile = ProfileManager.get(parentActivity, shortcutUUID);
            if (vpnProfile != null) {
                Intent connectionIntent = vpnProfile.prepareIntent(parentActivity);
                VPNServiceManager.getInstance().init(parentActivity, connectionIntent, shortcutUUID, true, false, false);
            }
        }


        return viewMain;
    }

    /**
     * Shows the pending banner again, but only while connected and only for ids 3, 4 and 5. Any
     * exception, such as a null activity, is printed and ignored.
     */
    public void updateNotificationView() {
        try {

            SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);

            if (sharedPreferences.getInt("connect_status", 0) == 2) {
                int notification_id = sharedPreferences.getInt("notification_id", 0);
                if (notification_id == 3 || notification_id == 5 || notification_id == 4) {

                    showNotification(notification_id, true);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * If a connection exists or is in progress, it is dropped with disconnectVPNForReconnect, the
     * off state is shown, and connectVPN runs 1488 ms later. From the disconnected state, it
     * connects at once.
     */
    public void reconnectVPN() {
        Log.e("FragmentMainMap", "reconnectVPN");
        Log.d("MyLogs", "Reconnect VPN");

        SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
        int status = sharedPreferences.getInt("connect_status", 0);

        if (status != 0) {
            VPNServiceManager.getInstance().disconnectVPNForReconnect();
            setStateDisconnected();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("MyLogs", "connect1");
                    connectVPN(ivConnectorToggle);
                }
            }, 1488);
        } else {
            Log.d("MyLogs", "connect2");
            connectVPN(ivConnectorToggle);
        }
    }

    public void setCounterState(boolean adBlockCounter, int count, String caption) {

        // The counter shows its value when the blocking feature is on, "OFF" otherwise
        final String ifOn = String.valueOf(count);
        final String ifOff = "OFF";

        String currentCountValue = adBlockCounter ? ifOn : ifOff;

        // contains is used for matching, but each of the four captions used in this file hits
        // exactly one branch. An unknown caption changes no view.
        if (caption.contains("adblock")) {
            tvAdvertisingCount.setText(currentCountValue);
        }

        if (caption.contains("blockAnalytics")) {
            tvAnalyticsCount.setText(currentCountValue);
        }

        if (caption.contains("firewall")) {
            tvFirewallCount.setText(currentCountValue);
        }

        if (caption.contains("trackingProtection")) {
            tvTrackerCount.setText(currentCountValue);
        }

    }

    /**
     * Saves the four server counts under the keys onCreateView reads back. The firewall count uses
     * firewall_stat because the key firewall holds that feature's on/off flag. Errors are caught
     * and dropped.
     */
    private void saveStat(str_stat st) {
        try {
            SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putInt("advertising", st.getAdblock());
            editor.putInt("trackers", st.getTrackingProtection());
            editor.putInt("analytics", st.getBlockAnalytics());
            editor.putInt("firewall_stat", st.getFirewall());
            editor.commit();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Fetches the blocked-activity totals on a new thread, so the network call stays off the main
     * thread. It does nothing unless connected. On server code 0, it posts back to the handler to
     * save the totals and animate each enabled counter from its current text.
     */
    public void updateCountersState() {
        Log.e("updateCountersState", "method_blocked_stat");
        new Thread() {
            @Override
            public void run() {
                super.run();

                // The activity may be gone by the time the thread runs, and the preferences below
                // need it.
                if (parentActivity == null || parentActivity.isFinishing())
                    return;

                final SharedPreferences sp = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                int connect_status = sp.getInt("connect_status", 0);
                final String token = sp.getString("token", null);

                if (connect_status != 2) {
                    return;
                }
                Log.d("pesda", "updateCountersState");

                try {

                    final str_blocked_stat blocked_stat = ApiServer.blocked_stat(token, parentActivity);

                    // Any code other than 0 leaves the counters as they are.
                    if (blocked_stat.getCode() == 0) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                final str_stat st = blocked_stat.getStat();

                                saveStat(st);
                                sp.edit().putLong("time_of_last_counters_update", System.currentTimeMillis()).commit();

                                int advertisingStartCount = Utils.tryParseInt(tvAdvertisingCount.getText().toString());
                                int analyticsStartCount = Utils.tryParseInt(tvAnalyticsCount.getText().toString());
                                int firewallStartCount = Utils.tryParseInt(tvFirewallCount.getText().toString());
                                int trackingProtectionStartCount = Utils.tryParseInt(tvTrackerCount.getText().toString());

                                if (sp.getBoolean("adblock", true)) {
                                    // One is added to each target because the upward loop in
                                    // animateCounters stops before to. For example, text 12 and a
                                    // server value of 15 give to = 16, and the counter steps
                                    // through 12, 13, 14 and 15.
                                    animateCounters(tvAdvertisingCount, advertisingStartCount, st.getAdblock() + 1);
                                }

                                if (sp.getBoolean("blockAnalytics", true)) {
                                    animateCounters(tvAnalyticsCount, analyticsStartCount, st.getBlockAnalytics() + 1);
                                }

                                if (sp.getBoolean("firewall", true)) {
                                    animateCounters(tvFirewallCount, firewallStartCount, st.getFirewall() + 1);
                                }

                                if (sp.getBoolean("trackingProtection", true)) {
                                    animateCounters(tvTrackerCount, trackingProtectionStartCount, st.getTrackingProtection() + 1);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Shows the time since time_connect as HH:MM:SS and schedules itself again each second. The
     * chain stops when connect_status is no longer 2, which also hides the clock, or when the
     * activity is gone. For example, 3 725 000 ms is 3725 s, which is 1 h with 125 s left, giving
     * "01:02:05". Past 99 hours the hour field simply grows.
     */
    private void updateTime() {
        if (parentActivity == null || parentActivity.isFinishing())
            return;

        SharedPreferences sp = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
        int connect_status = sp.getInt("connect_status", 0);

        if (connect_status != 2) {
            tvTime.setVisibility(View.GONE);
            return;
        }

        long connect_time = sp.getLong("time_connect", 0);
        long time = System.currentTimeMillis() - connect_time;

        long dt = time / 1000;

        long hours = dt / 3600;
        long rem = dt % 3600;
        long mn = rem / 60;
        long sec = rem % 60;

        tvTime.setVisibility(View.VISIBLE);
        tvTime.setText((hours < 10 ? "0" : "") + hours + ":" + (mn < 10 ? "0" : "") + mn + ":" + (sec < 10 ? "0" : "") + sec);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                updateTime();
            }
        }, 1000);
    }

    /**
     * Public entry to connectVPN. A null toggle, before onCreateView has run, skips the connecting
     * animation but still writes status 1.
     */
    public void connectVPN1() {

        if (ivConnectorToggle != null) {
            connectVPN(ivConnectorToggle);
        } else {
            connectVPN(null);
        }
    }

    /**
     * Synchronized, so two callers such as a delayed reconnect and a click cannot swap
     * connectThread at the same time. If toggle is null, the connecting UI from setStateConnecting
     * is skipped; connect_status = 1 is written either way.
     */
    private synchronized void connectVPN(final ImageView toggle) {

        // The connecting screen is shown before any network work, so a tap gets feedback at once.
        if (toggle != null) {
            setStateConnecting(toggle, true);
        }

        final SharedPreferences sp = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
        // apply changes the in-memory value at once and writes to disk later, so readers in this
        // process see 1 straight away.
        sp.edit().putInt("connect_status", 1).apply();

        // The country name falls back to "de" here rather than "Germany" as in onCreateView. Both
        // values are captured before the thread starts.
        final String countryCode = sp.getString("current_country_code", "de");
        final String countryNormal = sp.getString("current_country", "de");

        final String token = sp.getString("token", null);
        String current_ip = sp.getString("current_ip", "");
        Log.e("COUNTRY_CURRENT_IP", current_ip);
        // A cached current_ip skips the node lookup, and VPNPreparer is called directly on the
        // main thread. An empty or missing one triggers a lookup by country code.
        if (TextUtils.isEmpty(current_ip)) {
            Log.d("MyLogs", "ip0");
            // Interrupts the previous lookup, so that through the interrupt check after get_node
            // only this newer one connects.
            connectThread.interrupt();
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        str_get_node st = ApiServer.get_node(token, countryCode, parentActivity);
                        // A newer fetch has taken over; only it goes on to connect.
                        if (Thread.currentThread().isInterrupted()) return;
                        // An answer without a node goes the way of a failed fetch below.
                        if (st.getCode() != 0) throw new Exception("get_node code = " + st.getCode());

                        // The address is cached only if the chosen country has not changed during
                        // the lookup. For example, if a lookup for fr finishes after the user
                        // picked jp, the fr address is not stored for jp, but this thread still
                        // connects to it.
                        if (sp.getString("current_country_code", "de").equals(countryCode)) {
                            sp.edit().putString("current_ip", st.getIp()).commit();
                        }
                        Log.e("connectVPN", st.getIp());
                        vpnPreparer.connectVPN(parentActivity, st.getIp(), countryNormal);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // No connection is started, so the screen leaves the connecting state.
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setStateDisconnected();
                            }
                        });
                    }
                }
            });
            connectThread.start();
        } else {
            Log.e("connectVPN", "ip");
            vpnPreparer.connectVPN(parentActivity, current_ip, countryNormal);
        }
    }

    /**
     * Clears every dot, then lights one pair. The country code is mapped to an index and the index
     * to the small-map and large-map dots. An unknown code gives -1, so every dot stays off. For
     * example, jp gives 7 and lights ivCountryJapan and ivCountryJapanbig.
     */
    private void startCountryAnimated() {

        SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
        String countryCode = sharedPreferences.getString("current_country_code", "de");

        clearCountryAnimation();

        int whichCircle = -1;

        switch (countryCode) {

            case "de":

                whichCircle = 0;
                break;
            case "uk":

                whichCircle = 1;
                break;
            case "us":

                whichCircle = 2;
                break;
            case "fr":

                whichCircle = 3;
                break;
            case "ru":

                whichCircle = 4;
                break;
            case "sg":

                whichCircle = 5;
                break;
            case "nl":

                whichCircle = 6;
                break;
            case "jp":

                whichCircle = 7;
                break;
            case "se":

                whichCircle = 8;
                break;
            case "ca":

                whichCircle = 9;
                break;
            case "es":

                whichCircle = 10;
                break;
            case "ch":

                whichCircle = 11;
                break;
        }

        switch (whichCircle) {

            case 0:

                setCountryAnimation(ivCountryGermany);
                setCountryAnimation(ivCountryGermanybig);
                break;
            case 1:

                setCountryAnimation(ivCountryUK);
                setCountryAnimation(ivCountryUKbig);
                break;
            case 2:

                setCountryAnimation(ivCountryUSA);
                setCountryAnimation(ivCountryUSAbig);
                break;
            case 3:


                setCountryAnimation(ivCountryFrance);
                setCountryAnimation(ivCountryFrancebig);
                break;
            case 4:

                setCountryAnimation(ivCountryRussia);
                setCountryAnimation(ivCountryRussiabig);
                break;
            case 5:

                setCountryAnimation(ivCountrySingapore);
                setCountryAnimation(ivCountrySingaporebig);
                break;
            case 6:

                setCountryAnimation(ivCountryNetherlands);
                setCountryAnimation(ivCountryNetherlandsbig);
                break;
            case 7:

                setCountryAnimation(ivCountryJapan);
                setCountryAnimation(ivCountryJapanbig);
                break;
            case 8:

                setCountryAnimation(ivCountrySweden);
                setCountryAnimation(ivCountrySwedenbig);
                break;
            case 9:

                setCountryAnimation(ivCountryCanada);
                setCountryAnimation(ivCountryCanadabig);
                break;
            case 10:

                setCountryAnimation(ivCountrySpain);
                setCountryAnimation(ivCountrySpainbig);
                break;
            case 11:

                setCountryAnimation(ivCountrySwitzerland);
                setCountryAnimation(ivCountrySwitzerlandbig);
                break;
        }
    }

    /**
     * Requests the free upgrade. Before the request it hides the free banner, shows the loader,
     * drops the VPN and writes status 0 without going through setStateDisconnected. On server code
     * 0, it reports banner 3 closed, marks notification_id -1 and reconnects 1401 ms later. Any
     * other code, including -1 from an exception, leaves the screen as onPreExecute set it.
     */
    private void getTurbo(final TextView tvBannerLoaderTitle) {

        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                llFree.setVisibility(View.GONE);

                llBannerLoader.setVisibility(View.VISIBLE);

                // The tunnel is dropped before the upgrade, so the reconnect in onPostExecute
                // opens a new one.
                VPNServiceManager.getInstance().disconnectVPNForReconnect();

                SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putInt("connect_status", 0);
                editor.commit();

                AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
                alphaAnimation.setDuration(500);
                alphaAnimation.setRepeatMode(Animation.REVERSE);
                alphaAnimation.setRepeatCount(Animation.INFINITE);
                tvBannerLoaderTitle.clearAnimation();
                tvBannerLoaderTitle.setAnimation(alphaAnimation);

                ivBannerLoader.setVisibility(View.VISIBLE);
                // The loading drawable is cast to AnimationDrawable so its frames can be started.
                ivBannerLoader.setImageResource(R.drawable.loading);
                ((AnimationDrawable) ivBannerLoader.getDrawable()).start();
            }

            @Override
            protected Integer doInBackground(Void... params) {

                try {
                    SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);

                    String token = sharedPreferences.getString("token", null);

                    return ApiServer.get_turbo(token, parentActivity).getCode();
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return -1;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                // Stops if the activity finished while the request ran, since the steps below need
                // it.
                if (parentActivity == null || parentActivity.isFinishing())
                    return;

                if (integer == 0) {

                    SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    sendNotificationClosed(3);

                    // -1 tells the next onNewVPNNewConnect to show banner 4. hideAllNotification
                    // also turns -1 into 4.
                    editor.putInt("notification_id", -1);
                    editor.commit();
                    // connect_status is already 0 from onPreExecute, so setStateDisconnected skips
                    // hiding banners and reports background (0, 0).
                    setStateDisconnected();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            connectVPN(ivConnectorToggle);
                        }
                    }, 1401);
                }
            }
        }.execute();
    }

    /**
     * Reports a banner as closed on a new thread. On server code 0, it clears notification_id and
     * the viewed flag. A notification_id of -1 is left in place, so the upgrade marker from
     * getTurbo survives.
     */
    private void sendNotificationClosed(final int id) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);

                str_notification notification = null;

                String token = sharedPreferences.getString("token", null);

                try {
                    notification = ApiServer.notification(token, String.valueOf(id), "close", null, parentActivity);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (notification != null && notification.getCode() == 0) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    int notification_id = sharedPreferences.getInt("notification_id", 0);

                    if (notification_id != -1) {
                        editor.putInt("notification_id", 0);
                        editor.putBoolean("notification_view", false);
                        editor.commit();
                    }
                }
            }
        }).start();
    }

    /**
     * Reports the current notification_id as viewed. On code 0, it sets notification_view, so
     * showNotification reports each banner only until sendNotificationClosed clears the flag.
     * Failures return -1, and onPostExecute only checks the activity.
     */
    private void notificationView() {

        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {

                try {
                    SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);

                    str_notification notification = ApiServer.notification(sharedPreferences.getString("token", null), String.valueOf(sharedPreferences.getInt("notification_id", 0)), "view", null, parentActivity);

                    if (notification.getCode() == 0) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putBoolean("notification_view", true);
                        editor.commit();
                    }

                    return notification.getCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return -1;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                if (parentActivity == null || parentActivity.isFinishing())
                    return;
            }
        }.execute();
    }

    /**
     * Loads the pulse animation again for each call. bringToFront draws the active dot above the
     * map and its neighbours, and the on circle replaces the off background set by
     * clearCountryAnimation.
     */
    public void setCountryAnimation(ImageView imageView) {

        if (imageView == null)
            return;
        imageView.clearAnimation();
        imageView.setAnimation(null);
        Animation animation = AnimationUtils.loadAnimation(parentActivity.getApplicationContext(), R.anim.country);
        imageView.bringToFront();
        imageView.setBackgroundResource(R.mipmap.circle_country_on);
        imageView.startAnimation(animation);
    }

    /**
     * Stops every pulse and puts the off circle back on all dots. The large-map set is handled as
     * a group, keyed on ivCountryCanadabig.
     */
    private void clearCountryAnimation() {

        ivCountryCanada.clearAnimation();
        ivCountryFrance.clearAnimation();
        ivCountryGermany.clearAnimation();
        ivCountryGermany.setAnimation(null);
        ivCountryJapan.clearAnimation();
        ivCountryNetherlands.clearAnimation();
        ivCountryRussia.clearAnimation();
        ivCountrySingapore.clearAnimation();
        ivCountrySpain.clearAnimation();
        ivCountrySweden.clearAnimation();
        ivCountrySwitzerland.clearAnimation();
        ivCountryUK.clearAnimation();
        ivCountryUSA.clearAnimation();
        if (ivCountryCanadabig != null) {

            ivCountryCanadabig.clearAnimation();
            ivCountryFrancebig.clearAnimation();
            ivCountryGermanybig.clearAnimation();
            ivCountryJapanbig.clearAnimation();
            ivCountryNetherlandsbig.clearAnimation();
            ivCountryRussiabig.clearAnimation();
            ivCountrySingaporebig.clearAnimation();
            ivCountrySpainbig.clearAnimation();
            ivCountrySwedenbig.clearAnimation();
            ivCountrySwitzerlandbig.clearAnimation();
            ivCountryUKbig.clearAnimation();
            ivCountryUSAbig.clearAnimation();

            ivCountryCanadabig.setBackgroundResource(R.mipmap.circle_country_off);
            ivCountryFrancebig.setBackgroundResource(R.mipmap.circle_country_off);
            ivCountryGermanybig.setBackgroundResource(R.mipmap.circle_country_off);
            ivCountryJapanbig.setBackgroundResource(R.mipmap.circle_country_off);
            ivCountryNetherlandsbig.setBackgroundResource(R.mipmap.circle_country_off);
            ivCountryRussiabig.setBackgroundResource(R.mipmap.circle_country_off);
            ivCountrySingaporebig.setBackgroundResource(R.mipmap.circle_country_off);
            ivCountrySpainbig.setBackgroundResource(R.mipmap.circle_country_off);
            ivCountrySwedenbig.setBackgroundResource(R.mipmap.circle_country_off);
            ivCountrySwitzerlandbig.setBackgroundResource(R.mipmap.circle_country_off);
            ivCountryUKbig.setBackgroundResource(R.mipmap.circle_country_off);
            ivCountryUSAbig.setBackgroundResource(R.mipmap.circle_country_off);
        }
        ivCountryCanada.setBackgroundResource(R.mipmap.circle_country_off);
        ivCountryFrance.setBackgroundResource(R.mipmap.circle_country_off);
        ivCountryGermany.setBackgroundResource(R.mipmap.circle_country_off);
        ivCountryJapan.setBackgroundResource(R.mipmap.circle_country_off);
        ivCountryNetherlands.setBackgroundResource(R.mipmap.circle_country_off);
        ivCountryRussia.setBackgroundResource(R.mipmap.circle_country_off);
        ivCountrySingapore.setBackgroundResource(R.mipmap.circle_country_off);
        ivCountrySpain.setBackgroundResource(R.mipmap.circle_country_off);
        ivCountrySweden.setBackgroundResource(R.mipmap.circle_country_off);
        ivCountrySwitzerland.setBackgroundResource(R.mipmap.circle_country_off);
        ivCountryUK.setBackgroundResource(R.mipmap.circle_country_off);
        ivCountryUSA.setBackgroundResource(R.mipmap.circle_country_off);
    }

    /**
     * showNotification dims the map and all dots to 0.4 while a banner covers it, and
     * hideAllNotification brings them back to 1.
     */
    private void setMapAlpha(float alpha) {

        map_world.setAlpha(alpha);
        ivCountryCanada.setAlpha(alpha);
        ivCountryFrance.setAlpha(alpha);
        ivCountryGermany.setAlpha(alpha);
        ivCountryGermany.setAlpha(alpha);
        ivCountryJapan.setAlpha(alpha);
        ivCountryNetherlands.setAlpha(alpha);
        ivCountryRussia.setAlpha(alpha);
        ivCountrySingapore.setAlpha(alpha);
        ivCountrySpain.setAlpha(alpha);
        ivCountrySweden.setAlpha(alpha);
        ivCountrySwitzerland.setAlpha(alpha);
        ivCountryUK.setAlpha(alpha);
        ivCountryUSA.setAlpha(alpha);
        if (ivCountryCanadabig != null) {
            ivCountryCanadabig.setAlpha(alpha);
            ivCountryFrancebig.setAlpha(alpha);
            ivCountryGermanybig.setAlpha(alpha);
            ivCountryJapanbig.setAlpha(alpha);
            ivCountryNetherlandsbig.setAlpha(alpha);
            ivCountryRussiabig.setAlpha(alpha);
            ivCountrySingaporebig.setAlpha(alpha);
            ivCountrySpainbig.setAlpha(alpha);
            ivCountrySwedenbig.setAlpha(alpha);
            ivCountrySwitzerlandbig.setAlpha(alpha);
            ivCountryUKbig.setAlpha(alpha);
            ivCountryUSAbig.setAlpha(alpha);
        }
    }

    /**
     * Runs after a new country is chosen. The name is shown at once. An existing or pending
     * connection is dropped and connectVPN runs after DELAY_TO_CONNECT, 1500 ms; when
     * disconnected, it connects straight away.
     */
    public void updateCountry() {

        final SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
        String currentCountry = sharedPreferences.getString("current_country", "Germany");
        int status = sharedPreferences.getInt("connect_status", 0);

        tvCountryName.setText(currentCountry.toUpperCase(Locale.getDefault()));

        if (status != 0) {

            Log.e("COUNTRY_SELECTED", "NOT DIS");
            Log.d("MyLogs", "*****START KILL");
            VPNServiceManager.getInstance().disconnectVPN();
            setStateDisconnected();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Log.e("COUNTRY_SELECTED", "connectVPN");
                    connectVPN(ivConnectorToggle);
                }
            }, DELAY_TO_CONNECT);
        } else {
            Log.e("COUNTRY_SELECTED", "DIS");
            connectVPN(ivConnectorToggle);
        }
    }

    /**
     * Reports the banner as viewed once, shows one of banners 3, 4 or 5 and hides the others.
     * Other ids skip the switch but still move the layout. On phones the map is dimmed to 0.4 and
     * the counters drop to DOWN. With isAnimate they slide from their old place, starting DOWN
     * minus UP above. For example, at density 3 that is 933 - 612 = 321 px over 400 ms. Tablets go
     * through padChangeOrientation with setTop true.
     */
    public void showNotification(int notification_id, boolean isAnimate) {

        if (!parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE).getBoolean("notification_view", false)) {

            notificationView();
        }

        switch (notification_id) {

            case 3:

                fragmentInterface.onNotificationAppear(notification_id);
                llFree.setVisibility(View.VISIBLE);
                llFreeVsTurbo.setVisibility(View.GONE);
                llBuyTurbo.setVisibility(View.GONE);
                ivBannerLoader.setVisibility(View.GONE);
                if (isAnimate == true) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                    alphaAnimation.setDuration(400);
                    llFree.startAnimation(alphaAnimation);
                }

                break;
            case 4:

                fragmentInterface.onNotificationAppear(notification_id);
                llFreeVsTurbo.setVisibility(View.VISIBLE);
                llFree.setVisibility(View.GONE);
                ivBannerLoader.setVisibility(View.GONE);
                llBuyTurbo.setVisibility(View.GONE);
                if (isAnimate == true) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                    alphaAnimation.setDuration(400);
                    llFreeVsTurbo.startAnimation(alphaAnimation);
                }

                break;
            case 5:

                fragmentInterface.onNotificationAppear(notification_id);
                llBuyTurbo.setVisibility(View.VISIBLE);
                ivBannerLoader.setVisibility(View.GONE);
                llFreeVsTurbo.setVisibility(View.GONE);
                llFree.setVisibility(View.GONE);
                if (isAnimate == true) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                    alphaAnimation.setDuration(400);
                    llBuyTurbo.startAnimation(alphaAnimation);
                }

                break;
        }

        if (getResources().getBoolean(R.bool.phone)) {
            setMapAlpha(0.4f);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llCounters.getLayoutParams();
            layoutParams.setMargins(0, LL_COUNTER_DOWN_POSITION, 0, 0);
            llCounters.setLayoutParams(layoutParams);
            if (isAnimate == true) {
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -(LL_COUNTER_DOWN_POSITION - LL_COUNTER_UP_POSITION), 0);
                translateAnimation.setDuration(400);
                llCounters.startAnimation(translateAnimation);
            }
        } else {
            padChangeOrientation(getResources().getConfiguration(), isAnimate, true);
        }
    }

    /**
     * Forwards onCloseNotification(true) to the host when a listener is set.
     */
    public void hideAllNotificationWithNotifyActivity(boolean notifyActivity) {

        if (fragmentInterface != null) {

            fragmentInterface.onCloseNotification(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the counters on each resume. updateCountersState only calls the server while
        // connected.
        updateCountersState();
    }

    /**
     * Hides all banners and the loader, restores the map alpha and returns the counters to UP. A
     * pending -1 becomes 4 first, so that banner is still due. With isAnimate, the views are
     * hidden only when a 100 ms animation from alpha 0 to 0 ends, so they vanish instead of
     * fading. Hiding is repeatable, so it does no harm if that end callback runs once for each of
     * the four views. On phones the counters slide up from DOWN minus UP below.
     */
    public void hideAllNotification(boolean isAnimate) {

        if (parentActivity == null) {

            return;
        }

        SharedPreferences pref = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);

        if (pref.getInt("notification_id", 0) == -1) {
            pref.edit().putInt("notification_id", 4).commit();
        }

        Log.i("heightDp", " " + heightDp + "dp");

        float dp = heightDp;

        if (isAnimate == true) {

            Animation animation = new AlphaAnimation(0f, 0f);
            animation.setDuration(100);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    if (parentActivity == null || parentActivity.isFinishing())
                        return;

                    llFree.setVisibility(View.GONE);
                    llFreeVsTurbo.setVisibility(View.GONE);
                    llBuyTurbo.setVisibility(View.GONE);
                    llBannerLoader.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            llFree.startAnimation(animation);
            llFreeVsTurbo.startAnimation(animation);
            llBuyTurbo.setAnimation(animation);
            llBannerLoader.setAnimation(animation);
        } else {
            llFree.setVisibility(View.GONE);
            llFreeVsTurbo.setVisibility(View.GONE);
            llBuyTurbo.setVisibility(View.GONE);
            llBannerLoader.setVisibility(View.GONE);
        }

        if (map != null) {
            setMapAlpha(1f);
        }

        if (getResources().getBoolean(R.bool.phone)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llCounters.getLayoutParams();
            layoutParams.setMargins(0, LL_COUNTER_UP_POSITION, 0, 0);
            llCounters.setLayoutParams(layoutParams);
            if (isAnimate == true) {
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, (LL_COUNTER_DOWN_POSITION - LL_COUNTER_UP_POSITION), 0);
                translateAnimation.setDuration(400);
                llCounters.startAnimation(translateAnimation);
            }
        } else {
            padChangeOrientation(getResources().getConfiguration(), isAnimate, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!(getResources().getBoolean(R.bool.phone))) {

            // Reads the banner id and connection status fresh, since either may have changed since
            // the view was built.
            SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
            int notificationId = sharedPreferences.getInt("notification_id", 0);
            int status = sharedPreferences.getInt("connect_status", 0);

            // On tablets, a rotation re-lays out the maps and counters. The counters go to the
            // lower position only while banner 3, 4 or 5 is pending and connected. Phones keep
            // their layout.
            if ((notificationId == 3 || notificationId == 5 || notificationId == 4)) {

                if (status == 2) {

                    padChangeOrientation(newConfig, false, true);
                } else {

                    padChangeOrientation(newConfig, false, false);
                }
            } else {

                padChangeOrientation(newConfig, false, false);
            }
        }
    }

    /**
     * portrait shows the large map and pushes the connector down by heightDiv12. landscape shows
     * the small map with no connector margin. setTop true puts the counters at the DOWN position
     * used while a banner is visible. animate slides them from the other position over 400 ms.
     */
    private void padChangeOrientation(Configuration newConfig, boolean animate, boolean setTop) {

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
//          local pad Portrait

            if (map != null)
                map.setVisibility(View.GONE);
            if (mapBig != null)
                mapBig.setVisibility(View.VISIBLE);

            DisplayMetrics metrics = new DisplayMetrics();
            parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlConnector.getLayoutParams();
            // heightDiv12 was measured in onCreateView and is not recomputed here.
            layoutParams.setMargins(0, (int) heightDiv12, 0, 0);
            rlConnector.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) llCounters.getLayoutParams();
            if (setTop) {
                layoutParam.setMargins(0, LL_COUNTER_DOWN_POSITION_PAD_PORTRAIT, 0, 0);
            } else {
                layoutParam.setMargins(0, LL_COUNTER_UP_POSITION_PAD_PORTRAIT, 0, 0);
            }

            llCounters.setLayoutParams(layoutParam);
            if (animate == true) {
                TranslateAnimation translateAnimation = null;
                if (setTop) {
                    // With setTop, the counters start DOWN minus UP above their new margin and
                    // slide down; otherwise they start that far below and slide up. For example,
                    // at density 2 the portrait values are 640 and 800 px, an offset of 160 px.
                    translateAnimation = new TranslateAnimation(0, 0, -(LL_COUNTER_DOWN_POSITION_PAD_PORTRAIT - LL_COUNTER_UP_POSITION_PAD_PORTRAIT), 0);
                } else {
                    translateAnimation = new TranslateAnimation(0, 0, (LL_COUNTER_DOWN_POSITION_PAD_PORTRAIT - LL_COUNTER_UP_POSITION_PAD_PORTRAIT), 0);
                }
                translateAnimation.setDuration(400);
                llCounters.startAnimation(translateAnimation);
            }

        } else {
//          local pad Land
            map.setVisibility(View.VISIBLE);
            mapBig.setVisibility(View.GONE);

            DisplayMetrics metrics = new DisplayMetrics();
            parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlConnector.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            rlConnector.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) llCounters.getLayoutParams();
            if (setTop) {
                layoutParam.setMargins(0, LL_COUNTER_DOWN_POSITION_PAD_LAND, 0, 0);
            } else {
                layoutParam.setMargins(0, LL_COUNTER_UP_POSITION_PAD_LAND, 0, 0);
            }
            llCounters.setLayoutParams(layoutParam);

            if (animate == true) {
                TranslateAnimation translateAnimation = null;
                if (setTop) {
                    translateAnimation = new TranslateAnimation(0, 0, -(LL_COUNTER_DOWN_POSITION_PAD_LAND - LL_COUNTER_UP_POSITION_PAD_LAND), 0);
                } else {
                    translateAnimation = new TranslateAnimation(0, 0, (LL_COUNTER_DOWN_POSITION_PAD_LAND - LL_COUNTER_UP_POSITION_PAD_LAND), 0);
                }
                translateAnimation.setDuration(400);
                llCounters.startAnimation(translateAnimation);
            }
        }
    }

    /**
     * Steps a TextView from one number to another on a new thread, posting each value to the view.
     * Each sleep is 400 / count ms, so the steps slow down near the end. Upwards, for example from
     * 12 to 16, the sleeps are 80, 100, 133 and 200 ms, and 12 to 15 are shown but never 16.
     * Downwards, for example from 3 to 0, they are 100, 133, 200 and 400 ms, showing 3, 2, 1 and
     * 0. Equal values take the downward path and show the value once after 400 ms. With integer
     * division, ranges over 400 steps begin with no pause.
     */
    private void animateCounters(final TextView animatedObject, int from, final int to) {

        if (animatedObject == null)
            return;

        final int startCount = from;
        final int endCount = to;

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (startCount < endCount) {
                    for (int i = startCount; i < endCount; i++) {
                        int count = endCount - i + 1;
                        try {
                            Thread.sleep(400 / count);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                        final int finalCounter = i;

                        animatedObject.post(new Runnable() {
                            @Override
                            public void run() {

                                animatedObject.setText(finalCounter + "");
                            }
                        });
                    }
                } else {

                    for (int i = startCount; i >= endCount; i--) {
                        int count = i - endCount + 1;
                        try {
                            Thread.sleep(400 / count);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                        final int finalCounter = i;

                        animatedObject.post(new Runnable() {
                            @Override
                            public void run() {

                                animatedObject.setText(finalCounter + "");
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Puts the screen into the connecting state. It clears the dots, stamps
     * lastTimeStartConnecting for the stale check in onVPNConnecting, hides the clock, sets the
     * connecting image with a left margin of 66 + 5 = 71 dp and 4 dp top and bottom, and pulses
     * the status text until a connected callback or setStateDisconnected stops it. It commits
     * status 1 with time_connecting_anim, which the connected callbacks use for their 300 ms
     * delay, and sets background 1.
     */
    private void setStateConnecting(final ImageView toggle, boolean isAnimate) {

        clearCountryAnimation();

        Log.e("setStateConnecting", "start");
        lastTimeStartConnecting = System.currentTimeMillis();
        tvTime.setVisibility(View.GONE);
        toggle.setImageResource(R.mipmap.app_toggle_connecting);
        SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);

        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66, parentActivity.getResources().getDisplayMetrics());
        int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, parentActivity.getResources().getDisplayMetrics());
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, parentActivity.getResources().getDisplayMetrics());
        int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, parentActivity.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toggle.getLayoutParams();
        layoutParams.setMargins(left + right, top, right, bottom);
        toggle.setLayoutParams(layoutParams);

        tvStatus.setText(parentActivity.getString(R.string.main_connecting));

        final Runnable rotate = new Runnable() {
            @Override
            public void run() {

                SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                int status = sharedPreferences.getInt("connect_status", 0);

                // Only spin while still connecting
                if (status == 1) {

                    Animation animation_rotate = AnimationUtils.loadAnimation(parentActivity, R.anim.rotate);
                    toggle.startAnimation(animation_rotate);
                }
            }
        };

        // The toggle slides in from 66 dp to the left over 250 ms, and the rotation is posted when
        // the slide ends. Without isAnimate, the rotation is posted at once.
        TranslateAnimation translateAnimation = new TranslateAnimation(-left, 0, 0, 0);
        translateAnimation.setDuration(250);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                toggle.setAnimation(null);
                toggle.post(rotate);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (isAnimate == true)
            toggle.startAnimation(translateAnimation);
        else
            toggle.post(rotate);

        long current_time = System.currentTimeMillis();

        // The text pulses between 0.3 and 1.0 alpha every 500 ms, reversing and repeating forever.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        tvStatus.startAnimation(alphaAnimation);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("connect_status", 1);
        editor.putLong("time_connecting_anim", current_time);
        editor.commit();

        if (fragmentInterface != null) {

            fragmentInterface.onChangeBackground(1, -1);
        }
    }

    /**
     * Puts the screen into the disconnected state. It returns only when no activity is known.
     * Enabled counters run down to 0, while OFF counters are left alone. A banner is closed
     * through the host only if the state was connected. The toggle goes to the off image with 5 dp
     * side margins and slides in from 65 dp to the right over 250 ms. Status 0 is committed, and
     * the host gets background 0 with the previous status.
     */
    public void setStateDisconnected() {

        if (parentActivity == null) {

            Log.e("setStateDisconnected", "parentActivity = null");
            return;
        } else {

            Log.e("setStateDisconnected", "parentActivity != null");
        }

        SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);

        int advertisingStartCount = Utils.tryParseInt(tvAdvertisingCount.getText().toString());
        int analyticsStartCount = Utils.tryParseInt(tvAnalyticsCount.getText().toString());
        int firewallStartCount = Utils.tryParseInt(tvFirewallCount.getText().toString());
        int trackingProtectionStartCount = Utils.tryParseInt(tvTrackerCount.getText().toString());

        if (sharedPreferences.getBoolean("adblock", true)) {

            animateCounters(tvAdvertisingCount, advertisingStartCount, 0);
        }
        if (sharedPreferences.getBoolean("blockAnalytics", true)) {

            animateCounters(tvAnalyticsCount, analyticsStartCount, 0);
        }
        if (sharedPreferences.getBoolean("firewall", true)) {

            animateCounters(tvFirewallCount, firewallStartCount, 0);
        }
        if (sharedPreferences.getBoolean("trackingProtection", true)) {

            animateCounters(tvTrackerCount, trackingProtectionStartCount, 0);
        }

        // The previous status is read before it is overwritten below, with 2 as the default when
        // the key is missing. For example, status 2 with notification_id 4 closes the banner,
        // while status 1 skips that step.
        int status = sharedPreferences.getInt("connect_status", 2);
        int notificationID = sharedPreferences.getInt("notification_id", 0);

        if (status == 2 && notificationID != 0) {
            hideAllNotificationWithNotifyActivity(false);
        }

        // Clears the binding flag on the VPNServiceManager singleton directly.
        VPNServiceManager.getInstance().isBinded = false;

        clearCountryAnimation();

        ivConnectorToggle.setImageResource(R.mipmap.app_toggle_off);
        tvTime.setVisibility(View.GONE);

        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, parentActivity.getResources().getDisplayMetrics());
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, parentActivity.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivConnectorToggle.getLayoutParams();
        layoutParams.setMargins(right, 0, right, 0);
        ivConnectorToggle.setLayoutParams(layoutParams);

        TranslateAnimation translateAnimation = new TranslateAnimation(left, 0, 0, 0);
        translateAnimation.setDuration(250);

        ivConnectorToggle.startAnimation(translateAnimation);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("connect_status", 0);
        editor.commit();
        tvStatus.setText(parentActivity.getString(R.string.main_disconnect));
        tvStatus.clearAnimation();
        fragmentInterface.onChangeBackground(0, status);
    }

    /**
     * Callbacks to the host activity. onChangeBackground gets the new state (0 off, 1 connecting,
     * 2 connected) and, where this file knows it, the previous one; otherwise it gets -1.
     */
    public interface FragmentInterface {

        void onRightMenu();

        void onLeftMenu();

        void onOpenMap();

        void onChangeBackground(int statusId, int prevStatusId);

        void onNotificationAppear(int notificationId);

        void onCloseNotification(boolean notifyActivity);

        void onNotificationDisappear();

        void startActivityTurboUnActive();
    }
}
