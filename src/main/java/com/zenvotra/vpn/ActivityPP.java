/*
 * Shows a static text screen with a title and a close icon, with spacing adapted to the system
 * bars. onCreate applies one typeface to both text views, pads the bottom of the text by the
 * navigation bar height, and sizes a spacer to the status bar height. Like the other screens here,
 * it finishes on pause and swaps the root background when an orientation change is delivered.
 */
package com.zenvotra.vpn;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvotra.vpn.function.Utils;

public class ActivityPP extends AppCompatActivity {

    // Controls
    private LinearLayout llMain;

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show Animation
        overridePendingTransition(R.anim.enter_main_activity, R.anim.exit_main);

        // Show Layout
        setContentView(R.layout.activity_pp);

        // Override Orientation
        if(getResources().getBoolean(R.bool.phone))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Controls
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/opensans400.otf");
        llMain = (LinearLayout)findViewById(R.id.LAYOUT);
        TextView tvTitle = (TextView)findViewById(R.id.PP_AB_TITLE);
        ImageView ivClose = (ImageView)findViewById(R.id.PP_AB_CLOSE);
        TextView tvText = (TextView)findViewById(R.id.PP_TEXT);
        LinearLayout llStatus = (LinearLayout)findViewById(R.id.PP_STATUS);

        // Style
        tvTitle.setTypeface(tfLight);
        tvText.setTypeface(tfLight);

        // Click
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Close
                finish();
            }
        });

        // Size
        Utils.getNavigationBarHeight(ActivityPP.this, getResources().getConfiguration().orientation);
        int heightNavBar = Utils.getNavigationBarSize(ActivityPP.this).y;
        int heightStatusBar = Utils.getStatusBarHeight(ActivityPP.this, getResources());

        // Params
        tvText.setPadding(0, 0, 0, heightNavBar);
        // The spacer height matches the status bar, so the title row starts below it.
        llStatus.getLayoutParams().height = heightStatusBar;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        // Finishing on pause means leaving this screen for any reason removes it from the back
        // stack.
        super.onPause();

        // Close
        finish();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);

        // Portrait uses the plain background; every other orientation value uses the landscape
        // drawable.
        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) llMain.setBackgroundResource(R.drawable.background_main_green_scale);
        else llMain.setBackgroundResource(R.drawable.background_main_green_scale_land);
    }
}
