/*
 * Collects the user's first and last name as the final sign-up step, then sends them to
 * ApiServer.signup on a background AsyncTask along with the email and password handed to
 * newInstace and any stored "udid". While the request runs, the form is swapped for a
 * frame-animated loading view. On a zero result code, the returned udid is stored if none exists
 * yet, the layout is hidden and the host gets the token and first name through
 * FragmentInterface.onOK. A static flag on ActivityAuth can turn the transition animations off,
 * and the top strip shows the third screen-wide slice of a shared chart image.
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
import com.zenvotra.vpn.classes.str_auth;
import com.zenvotra.vpn.function.ApiServer;

public class FragmentEnteringFirstLastName extends Fragment {

    /**
     * Host callback for a successful signup; it is assigned only in newInstace, so an instance
     * built any other way has it null.
     */
    private FragmentInterface mFragmentInterface;

    private LinearLayout llLayout;

    /**
     * llContent (the form) and llWait (the spinner) are toggled as a pair: registration shows
     * llWait before the request and restores llContent when it returns.
     */
    private LinearLayout llContent;
    private LinearLayout llWait;
    private ImageView ivWait;
    /**
     * Frame animation pulled from ivWait in onCreateView; it is started in onPreExecute and
     * stopped in onPostExecute.
     */
    private AnimationDrawable mAnimWrite;

    /**
     * The email and password come from the earlier steps through newInstace and are passed
     * unchanged to ApiServer.signup.
     */
    private String mEmail;
    private String mPasswd;

    public interface FragmentInterface {
        void onOK(String token, String name);
    }

    public static FragmentEnteringFirstLastName newInstace(String email, String passwd, FragmentInterface fragmentInterface) {
        FragmentEnteringFirstLastName firstLastName = new FragmentEnteringFirstLastName();
        firstLastName.mFragmentInterface = fragmentInterface;
        firstLastName.mEmail = email;
        firstLastName.mPasswd = passwd;
        return firstLastName;
    }

    /**
     * When ActivityAuth.sDisableFragmentAnimations is set, this returns an empty anonymous
     * Animation with zero duration, so the enter or exit transition finishes at once instead of
     * using nextAnim.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // allow to disable animations for this fragment
        if (ActivityAuth.sDisableFragmentAnimations) {
            Animation a = new Animation() {};
            a.setDuration(0);
            return a;
        }
        // get default animation
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_7_name, container, false);

        final EditText etFirst = (EditText) view.findViewById(R.id.WELCOM_FIRST);
        final EditText etLast = (EditText) view.findViewById(R.id.WELCOM_LAST);
        TextView tvTitle = (TextView) view.findViewById(R.id.WELCOM_TITLE);
        TextView tvSubtext = (TextView) view.findViewById(R.id.WELCOM_SUBTEXT);

        llLayout = (LinearLayout) view.findViewById(R.id.WELCOME_LAYOUT);

        llContent = (LinearLayout) view.findViewById(R.id.WELCOM_CONTENT);
        llWait = (LinearLayout) view.findViewById(R.id.WELCOM_WAIT);

        ivWait = (ImageView) view.findViewById(R.id.WELCOM_LOADIN);
        ivWait.setImageResource(R.drawable.loading);
        // The cast works only if R.drawable.loading is a frame-by-frame animation drawable;
        // getDrawable returns the drawable that setImageResource has just set.
        mAnimWrite = (AnimationDrawable) ivWait.getDrawable();

        Log.i("count", " " + getFragmentManager().getBackStackEntryCount());

        Button button = (Button) view.findViewById(R.id.WELCOME_GET_STARTED);

        // Fields are checked in order: an empty first name shakes the first field, and only after
        // that an empty last name shakes the second. The request starts only when both are
        // non-empty, and text made only of spaces passes the check.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String first = etFirst.getText().toString();
                String last = etLast.getText().toString();
                if (first.equals("")) {
                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    etFirst.startAnimation(shake);
                } else if (last.equals("")) {
                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    etLast.startAnimation(shake);
                } else {
                    registration(first, last);
                }
            }
        });

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        Bitmap bitmap = null;

        BitmapDrawable drawable = (BitmapDrawable)getResources().getDrawable(R.mipmap.sign_chart);
        Bitmap bitmapChar = drawable.getBitmap();

        int bitmapHeight = bitmapChar.getHeight();

        // Bitmap.createBitmap throws if x plus width exceeds the source width, so sign_chart must
        // be at least three screen widths wide: on a 1080-pixel-wide screen the slice takes
        // columns 2160 to 3239.
        int count_X = outMetrics.heightPixels / bitmapHeight;

        int w = outMetrics.widthPixels;

        // third screen-wide slice of the chart image
        bitmap = Bitmap.createBitmap(drawable.getBitmap(), outMetrics.widthPixels * 2, 0, outMetrics.widthPixels, bitmapHeight);

        ImageView imageView = (ImageView) view.findViewById(R.id.WELCOME_CHAR);
        imageView.setImageBitmap(bitmap);

        Typeface oblique = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans300.otf");
        Typeface regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans400.otf");

        tvTitle.setTypeface(oblique);
        tvSubtext.setTypeface(regular);

        etFirst.setTypeface(oblique);
        etLast.setTypeface(oblique);
        button.setTypeface(regular);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On success, llLayout is made invisible just before onOK, so this makes it visible again
        // whenever the fragment resumes, for example after the user comes back to it.
        llLayout.setVisibility(View.VISIBLE);
    }

    private void registration(final String first, final String last) {
        new AsyncTask<str_auth, Void, str_auth>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                llContent.setVisibility(View.GONE);
                llWait.setVisibility(View.VISIBLE);
                mAnimWrite.start();
            }

            @Override
            protected str_auth doInBackground(str_auth... params) {
                str_auth result = null;
                try {
                    // Runs on the worker thread; on a first signup "udid" is usually absent, so
                    // null is passed to the server.
                    SharedPreferences preferences = getActivity().getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                    String udid = preferences.getString("udid", null);

                    result = ApiServer.signup(mEmail, mPasswd, udid, first, last, getActivity());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(str_auth result) {
                super.onPostExecute(result);
                // The request may finish after the fragment has detached or the activity has begun
                // finishing; in that case the views and prefs are left untouched.
                if (getActivity() != null) {
                    if (!getActivity().isFinishing()) {
                        llContent.setVisibility(View.VISIBLE);
                        llWait.setVisibility(View.GONE);
                        mAnimWrite.stop();
                        // Both a missing result and a nonzero code only log and bring the form
                        // back, so the user can press the button again to retry.
                        if (result == null) {
                            Log.e("result", "internet error");
                        } else {
                            if (result.getCode() != 0) {
                                Log.e("result", "code = " + result.getCode());
                            } else {
                                SharedPreferences preferences = getActivity().getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
                                String udid = preferences.getString("udid", null);
                                // The server's udid is written only when none is stored, so the
                                // first value saved is kept across later signups.
                                if (udid == null) {
                                    SharedPreferences.Editor ed = preferences.edit();
                                    ed.putString("udid", result.getUdid());
                                    ed.commit();
                                }
                                llLayout.setVisibility(View.INVISIBLE);
                                mFragmentInterface.onOK(result.getToken(), first);
                            }
                        }
                    }
                }
            }
        }.execute();
    }

}
