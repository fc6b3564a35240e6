/*
 * Collects a subject and a message from the user, submits them as feedback, and hands off to
 * ActivityDone on success. onCreate builds and styles the form and validates input when send is
 * tapped. appFeedback runs the request on an AsyncTask: the task swaps the form for an animated
 * progress view, calls ApiServer with the stored token off the main thread, and maps any exception
 * to -1. The form, wait views and animation are fields because both onCreate and the task
 * callbacks use them. onPause finishes the activity, so the task's isFinishing check drops a
 * result that arrives after the user leaves.
 */
package com.zenvotra.vpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvotra.vpn.function.ApiServer;
import com.zenvotra.vpn.function.Utils;

public class ActivityImprove extends AppCompatActivity {

    // Controls
    private LinearLayout llMain;
    /**
     * Hidden while a request runs and shown again when it ends.
     */
    private ScrollView svContent;
    /**
     * The wait panel, shown only while svContent is hidden.
     */
    private LinearLayout llWait;
    private ImageView ivProgress;

    // Animation
    private AnimationDrawable mAnimWrite;

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show Animation
        overridePendingTransition(R.anim.enter_main_activity, R.anim.exit_main);

        // Show Layout
        setContentView(R.layout.activity_improve);

        // Override Orientation
        if(getResources().getBoolean(R.bool.phone))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Controls
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/opensans300.otf");
        Typeface tfRegular = Typeface.createFromAsset(getAssets(), "fonts/opensans400.otf");
        llMain = (LinearLayout)findViewById(R.id.LAYOUT);
        TextView tvTitle = (TextView)findViewById(R.id.IMPROVE_AB_TITLE);
        ImageView ivClose = (ImageView)findViewById(R.id.IMPROVE_AB_CLOSE);
        TextView tvSubtitle = (TextView)findViewById(R.id.IMPROVE_SUBTITLE);
        TextView tvText = (TextView)findViewById(R.id.IMPROVE_TEXT);
        final EditText etSubject = (EditText)findViewById(R.id.IMPROVE_SUBJECT);
        final EditText etMessage = (EditText)findViewById(R.id.IMPROVE_MESSAGE);
        Button btnSend = (Button)findViewById(R.id.IMPROVE_SEND);
        svContent = (ScrollView)findViewById(R.id.IMPROVE_CONTENT);
        llWait = (LinearLayout)findViewById(R.id.IMPROVE_WAIT);
        ivProgress = (ImageView)findViewById(R.id.IMPROVE_PROGRESS);
        ivProgress.setImageResource(R.drawable.loading);
        // The loading image is set first so that getDrawable returns it, and the cast requires
        // that drawable to be an AnimationDrawable.
        mAnimWrite = (AnimationDrawable)ivProgress.getDrawable();
        LinearLayout llStatus = (LinearLayout)findViewById(R.id.IMPROVE_STATUS);

        // Style
        tvTitle.setTypeface(tfRegular);
        tvSubtitle.setTypeface(tfRegular);
        etMessage.setTypeface(tfLight);
        etSubject.setTypeface(tfLight);
        btnSend.setTypeface(tfRegular);
        tvText.setTypeface(tfRegular);

        // Size
        Utils.getNavigationBarHeight(ActivityImprove.this, getResources().getConfiguration().orientation);
        int heightNavBar = Utils.getNavigationBarSize(ActivityImprove.this).y;
        int heightStatusBar = Utils.getStatusBarHeight(ActivityImprove.this, getResources());
        int padding16 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        // Params
        LinearLayout.LayoutParams llpSend = (LinearLayout.LayoutParams)btnSend.getLayoutParams();
        // The bottom margin is the navigation bar height plus 16 dp; for example, a 96 px bar at
        // density 3.0 gives 96 + 48 = 144 px.
        llpSend.setMargins(0, 0, 0, heightNavBar + padding16);
        llStatus.getLayoutParams().height = heightStatusBar;

        // Click
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Close
                finish();
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values
                String strSubject = etSubject.getText().toString();
                String strMessage = etMessage.getText().toString();

                // The checks run in order, so with both fields empty only the subject shakes. The
                // input is not trimmed, so a subject made only of spaces passes.
                if(strSubject.equals("")) {
                    Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                    etSubject.startAnimation(shake);
                }
                else if(strMessage.equals("")) {
                    Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                    etMessage.startAnimation(shake);
                } else {
                    
                    // Keyboard
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the form gives way to the wait panel.
                    imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);

                    // Feedback
                    appFeedback(strSubject, strMessage);
                }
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

        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) llMain.setBackgroundResource(R.drawable.background_main_green_scale);
        else llMain.setBackgroundResource(R.drawable.background_main_green_scale_land);
    }

    // ---------------------------------------------------------------------------------------------

    @SuppressLint("StaticFieldLeak")
    private void appFeedback(final String a_strSubject, final String a_strText) {
        // The anonymous task holds an implicit reference to the activity, which is what the lint
        // suppression above covers. execute() passes no parameters, so params stays empty.
        new AsyncTask<Integer, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // View
                svContent.setVisibility(View.GONE);
                llWait.setVisibility(View.VISIBLE);
                // The animation plays only between this start and the stop in onPostExecute.
                mAnimWrite.start();
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                try {

                    // Preferences
                    SharedPreferences mPreferences = getSharedPreferences("zenvoTra", MODE_PRIVATE);
                    // A missing token arrives as null and is passed to the API unchanged.
                    String strToken = mPreferences.getString("token", null);

                    // API
                    return ApiServer.app_feedback(strToken, a_strSubject, a_strText, getApplicationContext()).getCode();

                } catch (Exception err) {
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer nCode) {
                super.onPostExecute(nCode);

                // Destroy
                if(isFinishing())return;

                // View
                svContent.setVisibility(View.VISIBLE);
                llWait.setVisibility(View.GONE);
                mAnimWrite.stop();

                // -1 shows an error toast, and 0 opens ActivityDone and closes this form. Any
                // other code only restores the form, with no message.
                switch (nCode) {
                    case -1:
                        Toast.makeText(getApplicationContext(), getString(R.string.error_ie), Toast.LENGTH_SHORT).show();
                        break;
                    case 0:

                        // Done
                        Intent mActivityDone = new Intent(getApplicationContext(), ActivityDone.class);
                        mActivityDone.putExtra("title", getString(R.string.improve_title));
                        mActivityDone.putExtra("subtitle", getString(R.string.improve_done));
                        // ActivityDone reads these two extras under the same keys.
                        startActivity(mActivityDone);

                        // Close
                        finish();
                }
            }
        }.execute();
    }
}
