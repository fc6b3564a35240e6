/*
 * Shows the upgrade screen and starts a subscription purchase through the Play in-app billing
 * service. onCreate styles the views and fits them between the status and navigation bars. The
 * "get started" button binds to the billing service. On connect, the callback looks up the
 * subscription, gets a buy intent and launches it with request code 1001. onActivityResult passes
 * the outcome back to the caller. The isPurchaseDialogOpened flag links the purchase flow to
 * onPause: it is set on click and cleared when the result arrives, so the screen survives being
 * covered by the purchase UI.
 */
package com.zenvotra.vpn;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.zenvotra.vpn.function.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTurboUnActive extends AppCompatActivity {
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private LinearLayout llMain;
    /**
     * True from the button tap until the purchase result comes back; while true, onPause does not
     * close the screen.
     */
    boolean isPurchaseDialogOpened=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.enter_main_activity, R.anim.exit_main);
        setContentView(R.layout.activity_to_turbo);

        // Resource-qualified flag; when it is true the screen is locked to portrait, otherwise it
        // follows the device.
        if(this.getResources().getBoolean(R.bool.phone)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/opensans400.otf");

        llMain = (LinearLayout) findViewById(R.id.LAYOUT);
        TextView tvUpgradeTitle = (TextView) findViewById(R.id.UPGRADE_AB_TITLE);
        TextView tvUpgradeSubTitle = (TextView) findViewById(R.id.UPGRADE_SUBTITLE);
        TextView tvUpgradeText = (TextView) findViewById(R.id.UPGRADE_TEXT);

        TextView tvTurboUnlimitedSpeed = (TextView) findViewById(R.id.TURBO_UNLIMITED_SPEED);
        TextView tvTurboStrongEncryption = (TextView) findViewById(R.id.TURBO_STRONG_ENCRYPTION);
        TextView tvTurboPowerful = (TextView) findViewById(R.id.TURBO_POWERFUL);
        TextView tvTurboInstantAccess = (TextView) findViewById(R.id.TURBO_INSTANT_ACCESS);
        TextView tvTurboNoRestrictions = (TextView) findViewById(R.id.TURBO_NO_RESTRICTIONS);

        Button btnGetStarted = (Button) findViewById(R.id.UPGRADE_GET_STARTED_NOW);
        ImageView ivClose = (ImageView) findViewById(R.id.UPGRADE_AB_CLOSE);
        LinearLayout status = (LinearLayout) findViewById(R.id.UPGRADE_STATUS);

        tvUpgradeTitle.setTypeface(typeface);
        tvUpgradeSubTitle.setTypeface(typeface);
        tvUpgradeText.setTypeface(typeface);
        tvTurboUnlimitedSpeed.setTypeface(typeface);
        tvTurboStrongEncryption.setTypeface(typeface);
        tvTurboPowerful.setTypeface(typeface);
        tvTurboInstantAccess.setTypeface(typeface);
        tvTurboNoRestrictions.setTypeface(typeface);
        btnGetStarted.setTypeface(typeface);

        Utils.getNavigationBarHeight(this, getResources().getConfiguration().orientation);
        int navigationBarHeightFix = Utils.getNavigationBarSize(this).y;
        int statusBarHeight = Utils.getStatusBarHeight(this, getResources());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tvTurboNoRestrictions.getLayoutParams();
        // Bottom margin of the last feature line is the navigation bar height plus 16dp, so the
        // text sits above the bar; at density 3 with a 144px bar this gives 144 + 48 = 192px.
        layoutParams.setMargins(0,0,0,navigationBarHeightFix+(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        // The spacer at the top takes the exact status bar height so the content starts below it.
        status.getLayoutParams().height=statusBarHeight;

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before binding because the purchase activity will pause this one, and
                // onPause must not finish it then.
                isPurchaseDialogOpened=true;
                // The callback is built on every tap and stored in the field, so onDestroy unbinds
                // the one made by the last tap.
                mServiceConn = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        mService = null;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // Everything below runs on connect, so each bind leads straight into the
                        // purchase flow without a second tap.
                        mService = IInAppBillingService.Stub.asInterface(service);

                        ArrayList<String> skuList = new ArrayList<String>();
                        skuList.add("1m_subscription");
                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                        try {
                            // The first argument is the billing API version (3), and "subs" asks
                            // for subscription products rather than one-time items.
                            Bundle skuDetails = mService.getSkuDetails(3,
                                    getPackageName(), "subs", querySkus);

                            int response = skuDetails.getInt("RESPONSE_CODE");
                            // Zero is the billing API's OK code; any other code leaves the screen
                            // as it is, with no message.
                            if (response == 0) {

                                ArrayList<String> responseList
                                        = skuDetails.getStringArrayList("DETAILS_LIST");

                                // One buy flow is launched for each detail entry; with the single
                                // SKU queried there is at most one.
                                for (String thisResponse : responseList) {
                                    JSONObject object = null;
                                    try {
                                        object = new JSONObject(thisResponse);
                                        String sku = object.getString("productId");
                                        // The value is read only to check it exists; a missing
                                        // price throws JSONException and skips that entry.
                                        object.getString("price");

                                        SharedPreferences sp = getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                                        // The saved token is passed as the developer payload of
                                        // the buy intent; with no token an empty string is sent.
                                        String token = sp.getString("token", "");

                                        Bundle buyIntentBundle = null;
                                        PendingIntent pendingIntent = null;

                                        buyIntentBundle = mService.getBuyIntent(3, ActivityTurboUnActive.this.getPackageName(),
                                                sku, "subs", token);
                                        pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");


                                        try {
                                            // Request code 1001 is what onActivityResult matches;
                                            // the three zero arguments add no intent flags and no
                                            // extra flags.
                                            ActivityTurboUnActive.this.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                                                    Integer.valueOf(0), Integer.valueOf(0),
                                                    Integer.valueOf(0));

                                        } catch (IntentSender.SendIntentException e) {
                                            e.printStackTrace();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                };

                Intent serviceIntent =
                        new Intent("com.android.vending.billing.InAppBillingService.BIND");

                // The package is set explicitly because the billing service must be bound with an
                // explicit intent to the Play Store app.
                serviceIntent.setPackage("com.android.vending");
                Log.d("MyLogs","2BIND SERVICE");
                bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. For 1001 the flag is cleared, and the result code and
        // data are forwarded to whoever started this activity.
        if (requestCode == 1001) {
            isPurchaseDialogOpened=false;
            setResult(resultCode,data);
            // Only a successful purchase closes the screen; a cancelled or failed purchase leaves
            // it open for another try.
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen in any other way, such as Home or another app, closes it at once.
        if(!isPurchaseDialogOpened) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mService is non-null only after a successful connect and before a disconnect, so
        // unbinding is skipped when no binding succeeded.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config);

        // Only the background changes on rotation; views and listeners stay, and portrait and
        // landscape each have their own drawable.
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            llMain.setBackgroundResource(R.drawable.background_main_green_scale);
        } else {
            llMain.setBackgroundResource(R.drawable.background_main_green_scale_land);
        }
    }
}
