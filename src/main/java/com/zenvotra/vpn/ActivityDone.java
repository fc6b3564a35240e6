/*
 * Shows a confirmation screen whose title and subtitle come from the "title" and "subtitle" string
 * extras of the starting intent; ActivityImprove starts it this way after a successful submission.
 * onCreate fills and styles the views, sizes a status-bar spacer and the button margins from the
 * system bar heights, and wires both the close icon and the button to finish. The screen does not
 * outlive a pause because onPause finishes it. onConfigurationChanged swaps the root background
 * through the llMain reference set in onCreate.
 */
package com.zenvotra.vpn;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvotra.vpn.function.Utils;

public class ActivityDone extends AppCompatActivity {

    // Controls
    private LinearLayout llMain;

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide Animation
        overridePendingTransition(0, 0);

        // Show Layout
        setContentView(R.layout.activity_done);

        // Override Orientation
        if(getResources().getBoolean(R.bool.phone))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Controls
        llMain = (LinearLayout)findViewById(R.id.LAYOUT);

        // Bundle
        String strTitle = getIntent().getStringExtra("title");
        // Either extra is null when the starting intent omits it; no default is substituted.
        String strSubtitle = getIntent().getStringExtra("subtitle");

        // Controls
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/opensans400.otf");
        TextView tvTitle = (TextView)findViewById(R.id.DONE_AB_TITLE);
        ImageView ivClose = (ImageView)findViewById(R.id.DONE_AB_CLOSE);
        TextView tvSubtitle = (TextView)findViewById(R.id.DONE_SUBTITLE);
        Button btnDone = (Button)findViewById(R.id.DONE_CLOSE);
        LinearLayout llStatus = (LinearLayout)findViewById(R.id.DONE_STATUS);

        tvTitle.setText(strTitle);
        tvSubtitle.setText(strSubtitle);
        tvTitle.setTypeface(tfLight);
        tvSubtitle.setTypeface(tfLight);
        btnDone.setTypeface(tfLight);

        // Size
        Utils.getNavigationBarHeight(ActivityDone.this, getResources().getConfiguration().orientation);
        // Only the y component of the reported navigation bar size is used, and it becomes the
        // button's bottom margin, keeping the button above that bar.
        int heightNavBar = Utils.getNavigationBarSize(ActivityDone.this).y;
        int heightStatusBar = Utils.getStatusBarHeight(ActivityDone.this, getResources());

        // Params
        LinearLayout.LayoutParams llpDone = (LinearLayout.LayoutParams)btnDone.getLayoutParams();
        // The top margin converts 64 dp to pixels for the current density, for example 128 px at
        // density 2.0, while the bottom margin is the navigation bar pixel height read above.
        llpDone.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()), 0, heightNavBar);
        // The spacer takes exactly the status bar height, so the content starts below that bar.
        llStatus.getLayoutParams().height = heightStatusBar;

        // Click Close
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Close
                finish();
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Close
                finish();
            }
        });
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        // Finishing on every pause removes the screen whenever it loses the foreground, for
        // example when another activity covers it or the user leaves the app.
        super.onPause();

        // Close
        finish();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);

        // Portrait picks the plain background; any other orientation value, including undefined,
        // falls through to the landscape drawable.
        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) llMain.setBackgroundResource(R.drawable.background_main_green_scale);
        else llMain.setBackgroundResource(R.drawable.background_main_green_scale_land);
    }
}
