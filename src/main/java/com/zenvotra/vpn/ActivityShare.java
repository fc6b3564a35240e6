/*
 * Offers sharing through Facebook and Twitter, with a subtitle that includes the name stored in
 * preferences. onCreate fills and styles the views and sets spacing from the system bar heights.
 * The Facebook button shows a link share dialog when the SDK reports it can. The Twitter button
 * initializes Fabric with the Twitter kits and launches a tweet composer intent. Each tap builds
 * its dialog or composer from scratch, and nothing is kept between taps. onPause finishes the
 * activity, so any launched activity that covers it closes this screen.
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
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

public class ActivityShare extends AppCompatActivity {

    // Controls
    private LinearLayout llMain;

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show Animation
        overridePendingTransition(R.anim.enter_main_activity, R.anim.exit_main);

        // Show Layout
        setContentView(R.layout.activity_share_with_friends);

        // Override Orientation
        if(getResources().getBoolean(R.bool.phone))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Controls
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/opensans400.otf");
        llMain = (LinearLayout)findViewById(R.id.LAYOUT);
        TextView tvTitle = (TextView)findViewById(R.id.SHARE_AB_TITLE);
        ImageView ivClose = (ImageView)findViewById(R.id.SHARE_AB_CLOSE);
        TextView tvSubtitle = (TextView)findViewById(R.id.SHARE_SUBTITLE);
        Button btnFacebook = (Button)findViewById(R.id.SHARE_FACEBOOK);
        Button btnTwitter = (Button)findViewById(R.id.SHARE_TWITTER);
        TextView tvInvite = (TextView)findViewById(R.id.SHARE_INVITE);
        TextView tvTogether = (TextView)findViewById(R.id.SHARE_TOGETHER);
        LinearLayout llStatus = (LinearLayout)findViewById(R.id.SHARE_STATUS);

        // Preferences
        SharedPreferences mPreferences = getSharedPreferences("zenvoTra", MODE_PRIVATE);

        // Style
        tvSubtitle.setText(getString(R.string.share_with_friends_subtitle, mPreferences.getString("name", "")));
        tvTitle.setTypeface(tfLight);
        tvSubtitle.setTypeface(tfLight);
        btnFacebook.setTypeface(tfLight);
        btnTwitter.setTypeface(tfLight);
        tvInvite.setTypeface(tfLight);
        tvTogether.setTypeface(tfLight);

        // Size
        Utils.getNavigationBarHeight(ActivityShare.this, getResources().getConfiguration().orientation);
        int heightNavBar = Utils.getNavigationBarSize(ActivityShare.this).y;
        int heightStatusBar = Utils.getStatusBarHeight(ActivityShare.this, getResources());

        // Params
        LinearLayout.LayoutParams llpShare = (LinearLayout.LayoutParams)tvTogether.getLayoutParams();
        // The top margin is 12 dp and the bottom margin is the navigation bar height plus 12 dp;
        // at density 2.0 with a 96 px bar, that gives 24 px on top and 120 px at the bottom.
        llpShare.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()), 0, heightNavBar + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        // The spacer height equals the status bar height so the content sits below that bar.
        llStatus.getLayoutParams().height = heightStatusBar;

        // Click
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Close
                finish();
            }
        });
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Share Dialog
                ShareDialog shareDialog = new ShareDialog(ActivityShare.this);
                // Each tap creates a new CallbackManager, and all three callbacks are empty, so
                // success, cancel and error all look the same to this screen.
                shareDialog.registerCallback(CallbackManager.Factory.create(), new FacebookCallback<Sharer.Result>() {

                    @Override
                    public void onSuccess(Sharer.Result result) {}

                    @Override
                    public void onCancel() {}

                    @Override
                    public void onError(FacebookException e) {}
                });

                // Builder
                if(ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentTitle("AcmeNet")
                            .setContentDescription("Test test test")
                            .setContentUrl(Uri.parse("http://acmenet.example"))
                            .build();

                    // Show Dialog
                    shareDialog.show(content);
                }
            }
        });

        btnTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TwitterAuthConfig authConfig = new TwitterAuthConfig("consumerKey", "consumerSecret");
                // Fabric is initialized with the Twitter core and composer kits on every tap,
                // before the composer builder uses them.
                Fabric.with(ActivityShare.this, new TwitterCore(authConfig), new TweetComposer());

                // Compose
                Intent intent = new TweetComposer.Builder(ActivityShare.this)
                        .text("AcmeNet: acmenet.example")
                        .createIntent();

                // Tweet
                startActivityForResult(intent, 42);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();

        // Close
        finish();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);

        // Portrait picks the plain background; every other orientation value picks the landscape
        // drawable.
        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) llMain.setBackgroundResource(R.drawable.background_main_green_scale);
        else llMain.setBackgroundResource(R.drawable.background_main_green_scale_land);
    }
}
