/*
 * Shows a status screen that lists the active service's features, with a button that opens the
 * plans page in a browser. onCreate styles every text view with one typeface, spaces the plans
 * button and the status spacer from the system bar heights, and wires the close icon to finish.
 * The plans button reads the stored token at tap time and appends it, URL-encoded, as the token
 * query parameter. onPause finishes the screen, and onConfigurationChanged swaps the background by
 * orientation.
 */
package com.zenvotra.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvotra.vpn.function.Utils;

public class ActivityTurboActive extends AppCompatActivity {

    // Controls
    private LinearLayout llMain;

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show Animation
        overridePendingTransition(R.anim.enter_main_activity, R.anim.exit_main);

        // Show Layout
        setContentView(R.layout.activity_is_active);

        // Override Orientation
        if(getResources().getBoolean(R.bool.phone))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Controls
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/opensans400.otf");
        llMain = (LinearLayout)findViewById(R.id.LAYOUT);
        TextView tvAbTitle = (TextView)findViewById(R.id.TURBO_AB_TITLE);
        TextView tvTitle = (TextView)findViewById(R.id.TURBO_TITLE);
        TextView tvSubtitle = (TextView)findViewById(R.id.TURBO_SUBTITLE);
        TextView tvSpeed = (TextView)findViewById(R.id.TURBO_UNLIMITED_SPEED);
        TextView tvEncryption = (TextView)findViewById(R.id.TURBO_STRONG_ENCRYPTION);
        TextView tvPowerful = (TextView)findViewById(R.id.TURBO_POWERFUL);
        TextView tvAccess = (TextView)findViewById(R.id.TURBO_INSTANT_ACCESS);
        TextView tvNoRestrictions = (TextView)findViewById(R.id.TURBO_NO_RESTRICTIONS);
        TextView tvWantDisable = (TextView)findViewById(R.id.TURBO_WANT_DISABLE);
        Button btnPlans = (Button)findViewById(R.id.TURBO_PLANS);
        ImageView ivClose = (ImageView)findViewById(R.id.TURBO_AB_CLOSE);
        LinearLayout llStatus = (LinearLayout)findViewById(R.id.TURBO_STATUS);

        // Style
        tvAbTitle.setTypeface(tfLight);
        tvTitle.setTypeface(tfLight);
        tvSubtitle.setTypeface(tfLight);
        tvSpeed.setTypeface(tfLight);
        tvEncryption.setTypeface(tfLight);
        tvPowerful.setTypeface(tfLight);
        tvAccess.setTypeface(tfLight);
        tvNoRestrictions.setTypeface(tfLight);
        tvWantDisable.setTypeface(tfLight);
        btnPlans.setTypeface(tfLight);

        // Size
        Utils.getNavigationBarHeight(ActivityTurboActive.this, getResources().getConfiguration().orientation);
        int heightNavBar = Utils.getNavigationBarSize(ActivityTurboActive.this).y;
        int heightStatusBar = Utils.getStatusBarHeight(ActivityTurboActive.this, getResources());
        // 16 dp converted to pixels for the current density, for example 48 px at density 3.0.
        int padding16 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        // Params
        LinearLayout.LayoutParams llpPlans = (LinearLayout.LayoutParams)btnPlans.getLayoutParams();
        // The bottom margin is the navigation bar height plus that padding; a 144 px bar at
        // density 3.0 gives 144 + 48 = 192 px.
        llpPlans.setMargins(0, 0, 0, heightNavBar + padding16);
        // The spacer takes the status bar pixel height so the content starts below it.
        llStatus.getLayoutParams().height = heightStatusBar;

        // Click Close
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Close
                finish();
            }
        });
        btnPlans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Preferences
                SharedPreferences mPreferences = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                // The token is read on each tap, so a token saved after the screen opened is still
                // used. A missing token becomes the empty string, which leaves the token parameter
                // empty.
                String strToken = mPreferences.getString("token", "");

                // Open Plans
                Intent mGoSite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://acmenet.example/?token=" + Uri.encode(strToken)));
                // Opening the browser pauses this activity, and onPause finishes it, so returning
                // from the browser does not come back to this screen.
                startActivity(mGoSite);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        // Finishing on every pause removes the screen whenever another activity or the home screen
        // covers it.
        super.onPause();

        // Close
        finish();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);

        // Portrait uses the plain background; any other orientation value, including undefined,
        // uses the landscape drawable.
        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) llMain.setBackgroundResource(R.drawable.background_main_green_scale);
        else llMain.setBackgroundResource(R.drawable.background_main_green_scale_land);
    }
}
