/*
 * Prompts the user to rate the app and opens its store listing. The review button first tries a
 * market: URI for an installed store app. If no activity can handle that URI, it falls back to the
 * web listing built from the same package name. The rest of onCreate styles the views and spaces
 * the button and the status spacer from the system bar heights. onPause finishes the screen, and
 * onConfigurationChanged swaps the background by orientation.
 */
package com.zenvotra.vpn;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvotra.vpn.function.Utils;

public class ActivityReview extends AppCompatActivity {

    // Controls
    private LinearLayout llMain;

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show Animation
        overridePendingTransition(R.anim.enter_main_activity, R.anim.exit_main);

        // Show Layout
        setContentView(R.layout.activity_rate_our_service);

        // Override Orientation
        if(getResources().getBoolean(R.bool.phone))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Controls
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/opensans400.otf");
        llMain = (LinearLayout)findViewById(R.id.LAYOUT);
        TextView tvTitle = (TextView)findViewById(R.id.RATE_AB_TITLE);
        ImageView ivClose = (ImageView)findViewById(R.id.RATE_AB_CLOSE);
        TextView tvSubtitle = (TextView)findViewById(R.id.RATE_SUBTITLE);
        Button btnReview = (Button)findViewById(R.id.RATE_REVIEW);
        TextView tvInvite = (TextView)findViewById(R.id.RATE_INVITE);
        LinearLayout llStatus = (LinearLayout)findViewById(R.id.RATE_STATUS);

        // Style
        tvTitle.setTypeface(tfLight);
        tvSubtitle.setTypeface(tfLight);
        btnReview.setTypeface(tfLight);
        tvInvite.setTypeface(tfLight);

        // Click
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Close
                finish();
            }
        });
        btnReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Info
                String strPackage = getPackageName();
                // getPackageName returns the application id, which both store URIs use as the
                // listing id.
                Log.i("package", strPackage);

                // Open
                try {startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + strPackage)));}
                catch (ActivityNotFoundException anfe) {startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + strPackage)));}
            }
        });

        // Size
        Utils.getNavigationBarHeight(ActivityReview.this, getResources().getConfiguration().orientation);
        int heightNavBar = Utils.getNavigationBarSize(ActivityReview.this).y;
        int heightStatusBar = Utils.getStatusBarHeight(ActivityReview.this, getResources());
        int padding16 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        // Params
        LinearLayout.LayoutParams llpReview = (LinearLayout.LayoutParams)btnReview.getLayoutParams();
        // The bottom margin is the navigation bar height plus 16 dp; for example, a 126 px bar at
        // density 2.625 gives 126 + 42 = 168 px.
        llpReview.setMargins(0, 0, 0, heightNavBar + padding16);
        // The spacer takes the status bar pixel height so the content begins below that bar.
        llStatus.getLayoutParams().height = heightStatusBar;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        // Because the screen finishes on pause, coming back from the store lands on whatever was
        // below this activity.
        super.onPause();

        // Close
        finish();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);

        // Portrait selects the plain background; any other value selects the landscape one.
        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) llMain.setBackgroundResource(R.drawable.background_main_green_scale);
        else llMain.setBackgroundResource(R.drawable.background_main_green_scale_land);
    }
}
