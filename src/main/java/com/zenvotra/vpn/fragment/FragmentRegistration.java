/*
 * Asks for a password during registration, showing the email passed to newInstace in the title.
 * The Next button shakes the field if the password is empty; otherwise it hides the layout and the
 * change-email link and passes the email and password to FragmentInterface.onNext. The
 * change-email link hides the same views and calls onCancel, and onResume makes both visible
 * again. The chart strip shows the second screen-wide slice of the shared sign_chart image.
 */
package com.zenvotra.vpn.fragment;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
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

public class FragmentRegistration extends Fragment {

    /**
     * Set only through newInstace; it receives onNext with the email and password, or onCancel.
     */
    private FragmentInterface mFragmentInterface;

    private LinearLayout llLayout;

    /**
     * Shown in tvEmail and sent back unchanged with the password through onNext.
     */
    private String mEmail;

    private TextView tvCancel;

    public static FragmentRegistration newInstace(String email, FragmentInterface fragmentInterface) {
        FragmentRegistration registration = new FragmentRegistration();
        registration.mFragmentInterface = fragmentInterface;
        registration.mEmail = email;
        return registration;
    }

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
        View view = inflater.inflate(R.layout.fragment_6_registration, container, false);

        llLayout = (LinearLayout) view.findViewById(R.id.WELCOME_LAYOUT);

        final EditText etPassword = (EditText) view.findViewById(R.id.WELCOM_EDIT);
        TextView tvTitle = (TextView) view.findViewById(R.id.WELCOM_TITLE);
        TextView tvEmail = (TextView) view.findViewById(R.id.WELCOM_TITLE_1);
        TextView tvTitle2 = (TextView) view.findViewById(R.id.WELCOM_TITLE_2);
        TextView tvSubtext = (TextView) view.findViewById(R.id.WELCOM_SUBTEXT);

        tvCancel = (TextView) view.findViewById(R.id.WELCOME_CHANGE_EMAIL);

        Button button = (Button) view.findViewById(R.id.WELCOME_GET_STARTED);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = etPassword.getText().toString();
                if (password.equals("")) {
                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    etPassword.startAnimation(shake);
                } else {
                    // The form is hidden before the callback so it is not seen during the host's
                    // transition; onResume shows it again when the user returns.
                    llLayout.setVisibility(View.INVISIBLE);
                    tvCancel.setVisibility(View.INVISIBLE);
                    mFragmentInterface.onNext(mEmail, password);
                }
            }
        });

        // The cancel link hides the same two views as the Next button, so onResume restores both
        // no matter which path hid them.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llLayout.setVisibility(View.INVISIBLE);
                tvCancel.setVisibility(View.INVISIBLE);
                mFragmentInterface.onCancel();
            }
        });

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.sign_chart);

        int bitmapHeight = drawable.getBitmap().getHeight();

        int count_X = outMetrics.heightPixels / bitmapHeight;

        int w = outMetrics.widthPixels;

        // second screen-wide slice of the chart image
        Bitmap bitmap = Bitmap.createBitmap(drawable.getBitmap(), outMetrics.widthPixels * 1, 0, outMetrics.widthPixels, bitmapHeight);

        ImageView imageView = (ImageView) view.findViewById(R.id.WELCOME_CHAR);
        imageView.setImageBitmap(bitmap);

        tvEmail.setText(mEmail);

        Typeface oblique = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans300.otf");
        Typeface regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans400.otf");

        tvTitle.setTypeface(oblique);
        tvEmail.setTypeface(oblique);
        tvTitle2.setTypeface(oblique);
        tvSubtext.setTypeface(regular);

        etPassword.setTypeface(oblique);
        button.setTypeface(regular);

        tvCancel.setTypeface(oblique);

        return view;
    }

    /**
     * This restores both views that the Next and cancel handlers hide, keeping the fragment usable
     * when it is shown again from the back stack.
     */
    @Override
    public void onResume() {
        super.onResume();
        llLayout.setVisibility(View.VISIBLE);
        tvCancel.setVisibility(View.VISIBLE);
    }

    public interface FragmentInterface {
        void onNext(String email, String password);

        void onCancel();
    }

}
