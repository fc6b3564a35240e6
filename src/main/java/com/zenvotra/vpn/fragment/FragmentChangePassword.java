/*
 * Screen for choosing a new password. The host passes email, name and code, the button rejects an
 * empty password, and reminder runs the network work on an AsyncTask. In the background,
 * ApiServer.reminder sends the new password; on code 0 the screen also signs in with the stored
 * udid to get a token. Back on the UI thread, the screen either saves password and token and calls
 * onOK, goes back through onBack on code 3, or only logs. While the task runs, the content area
 * and a looping loading animation swap visibility.
 */
package com.zenvotra.vpn.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvotra.vpn.ActivityAuth;
import com.zenvotra.vpn.R;
import com.zenvotra.vpn.classes.PreferencesConst;
import com.zenvotra.vpn.classes.str_generic;
import com.zenvotra.vpn.function.ApiServer;

/**
 * screen for setting a new password
 */
public class FragmentChangePassword extends Fragment {

    private String mEmail;
    private String mName;
    private String mCode;
    private FragmentInterface mFragmentInterface;
    private LinearLayout llLayout;
    private LinearLayout llWait, llContent;
    private ImageView ivWait;
    private AnimationDrawable mAnimWrite;

    /**
     * Values are kept only in fields, not in fragment arguments. The code is sent along with the
     * new password in reminder.
     */
    public static FragmentChangePassword newInstace(String email, String name, String code, FragmentInterface fragmentInterface) {
        FragmentChangePassword fragmentChangePassword = new FragmentChangePassword();
        fragmentChangePassword.mFragmentInterface = fragmentInterface;
        fragmentChangePassword.mEmail = email;
        fragmentChangePassword.mName = name;
        fragmentChangePassword.mCode = code;
        return fragmentChangePassword;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // With the shared flag on, an empty zero-length Animation makes the transition instant.
        if (ActivityAuth.sDisableFragmentAnimations) {
            Animation a = new Animation() {
            };
            a.setDuration(0);
            return a;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_5_setup_and_login, container, false);
        llLayout = (LinearLayout) root.findViewById(R.id.WELCOME_LAYOUT);
        final EditText etPassword = (EditText) root.findViewById(R.id.WELCOM_EDIT);
        TextView tvTitle = (TextView) root.findViewById(R.id.WELCOM_TITLE);
        TextView tvTitle2 = (TextView) root.findViewById(R.id.WELCOM_TITLE_2);
        TextView tvSubtext = (TextView) root.findViewById(R.id.WELCOM_SUBTEXT);
        llContent = (LinearLayout) root.findViewById(R.id.WELCOM_CONTENT);
        llWait = (LinearLayout) root.findViewById(R.id.WELCOM_WAIT);
        ivWait = (ImageView) root.findViewById(R.id.WELCOM_LOADIN);
        // The loading drawable is set first so that it can be cast to AnimationDrawable. The cast
        // only works if R.drawable.loading is an animation-list.
        ivWait.setImageResource(R.drawable.loading);
        mAnimWrite = (AnimationDrawable) ivWait.getDrawable();
        Button bOK = (Button) root.findViewById(R.id.WELCOME_GET_STARTED);

        bOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mPassword = etPassword.getText().toString();
                // Any non-empty password passes; only an empty field shakes, and length or content
                // rules are left to the server.
                if (mPassword.length() == 0) {
                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    etPassword.startAnimation(shake);
                    return;
                }
                reminder(mPassword);
            }
        });

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        display.getMetrics(mDisplayMetrics);

        BitmapDrawable bdChart = (BitmapDrawable) getResources().getDrawable(R.mipmap.sign_chart);
        int chartHeight = bdChart.getBitmap().getHeight();

        int hParts = mDisplayMetrics.heightPixels / chartHeight;
        int mSizeWidthLine = mDisplayMetrics.widthPixels;

        // Takes the fifth screen-wide slice, starting four widths in. A 720-pixel screen gives x
        // 2880 to 3600, so the chart must be at least five widths wide.
        Bitmap bm = Bitmap.createBitmap(bdChart.getBitmap(), mSizeWidthLine * 4, 0, mSizeWidthLine, chartHeight);
        ImageView ivChart = (ImageView) root.findViewById(R.id.WELCOME_CHAR);
        ivChart.setImageBitmap(bm);


        Typeface tf3 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans300.otf");
        Typeface tf4 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans400.otf");
        // The title shows the name through a format string; the email is not displayed on this
        // screen.
        tvTitle.setText(getString(R.string.login_username, mName));
        tvTitle.setTypeface(tf3);
        tvTitle2.setTypeface(tf3);
        tvSubtext.setTypeface(tf4);
        etPassword.setTypeface(tf3);

        bOK.setTypeface(tf4);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reshows the layout that a success or code-3 result hid before the screen was left.
        llLayout.setVisibility(View.VISIBLE);
    }

    /**
     * onOK fires after password and token are saved, onBack when the server answers code 3.
     */
    public interface FragmentInterface {
        void onOK();

        void onBack();


    }

    /**
     * Each call starts its own task with the new password captured. The background and UI steps
     * share the token field and the fragment's views.
     */
    private void reminder(final String passwd) {
        new AsyncTask<str_generic, Void, str_generic>() {

            // Written in doInBackground and read in onPostExecute. AsyncTask orders these steps,
            // so no extra synchronisation is needed; the field stays null if sign-in is never
            // reached.
            private String token;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Swaps the form for the loading view and starts the animation on the UI thread
                // before the network work begins.
                llContent.setVisibility(View.GONE);
                llWait.setVisibility(View.VISIBLE);
                mAnimWrite.start();
            }

            @Override
            protected str_generic doInBackground(str_generic... params) {
                str_generic result = null;
                try {
                    // Any exception, including one thrown by the sign-in step, is caught and
                    // printed. result keeps whatever reminder returned, so a reset with code 0 can
                    // be followed by a null token.
                    result = ApiServer.reminder(mEmail, mCode, passwd, getActivity());
                    // The new password signs in at once, so the account gets its token.
                    if (result != null && result.getCode() == 0) {
                        // Reads the udid saved earlier in the same preferences file; if none was
                        // stored, null is passed to signin as is.
                        String udid = getActivity().getSharedPreferences(PreferencesConst.FILE_PREFERENCE, Context.MODE_PRIVATE).getString("udid", null);
                        token = ApiServer.signin(mEmail, passwd, udid, getActivity()).getToken();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(str_generic result) {
                super.onPostExecute(result);
                // The activity may be gone when the task ends, so the views are only touched while
                // it exists and is not finishing.
                if (null != getActivity() && !getActivity().isFinishing()) {
                    llContent.setVisibility(View.VISIBLE);
                    llWait.setVisibility(View.GONE);
                    mAnimWrite.stop();
                    // A null result means reminder returned nothing or threw; the form is shown
                    // again and only a log line is written.
                    if (result == null) {
                        Log.e("result", "internet error");
                        return;
                    }
                    switch (result.getCode()) {
                        // On success the form is hidden, password and token are persisted, and
                        // then the host is told. commit writes synchronously, so the values are
                        // stored before onOK runs.
                        case 0:
                            llLayout.setVisibility(View.INVISIBLE);
                            SharedPreferences preferences = getActivity().getSharedPreferences(PreferencesConst.FILE_PREFERENCE, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("password", passwd);
                            editor.putString("token", token);
                            editor.commit();
                            mFragmentInterface.onOK();
                            break;
                        // Code 3 sends the user back through onBack, with the form hidden as on
                        // success.
                        case 3:
                            llLayout.setVisibility(View.INVISIBLE);
                            mFragmentInterface.onBack();
                            break;
                        // Any other code leaves the form visible for another try and only logs the
                        // number.
                        default:
                            Log.e("result", "code = " + result.getCode());
                            break;
                    }
                }
            }
        }.execute();
    }

}
