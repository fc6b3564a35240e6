/*
 * Screen where the user types a four-character code under the shown email. The host builds it with
 * newInstace and passes a callback. The button checks the length and shakes the field on a wrong
 * one; otherwise it hides the layout and hands the code to onOK. If the host then rejects the
 * code, it calls clearCode, and onResume both reshows the layout and empties the field for another
 * try.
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

public class FragmentActivate extends Fragment {


    private String mEmail;
    private String mName;
    private FragmentInterface mFragmentInterface;
    private LinearLayout llLayout;
    private EditText etCode;
    private boolean mClearCode;


    /**
     * The values live only in fields, not in fragment arguments, so they exist only on the
     * instance built here.
     */
    public static FragmentActivate newInstace(String email, String name, FragmentInterface fragmentInterface) {
        FragmentActivate fragmentActivate = new FragmentActivate();
        fragmentActivate.mFragmentInterface = fragmentInterface;
        fragmentActivate.mEmail = email;
        fragmentActivate.mName = name;
        return fragmentActivate;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // With the shared flag on, an empty zero-length Animation replaces the transition, so the
        // fragment swaps instantly.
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
        View root = inflater.inflate(R.layout.fragment_4_activate, container, false);
        llLayout = (LinearLayout) root.findViewById(R.id.WELCOME_LAYOUT);
        etCode = (EditText) root.findViewById(R.id.WELCOM_EDIT);
        TextView tvTitle = (TextView) root.findViewById(R.id.WELCOM_TITLE);
        TextView tvTitle2 = (TextView) root.findViewById(R.id.WELCOM_TITLE_2);
        TextView tvTitle3 = (TextView) root.findViewById(R.id.WELCOM_TITLE_3);
        TextView tvSubtext = (TextView) root.findViewById(R.id.WELCOM_SUBTEXT);
        Button bOK = (Button) root.findViewById(R.id.WELCOME_GET_STARTED);

        bOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mCode = etCode.getText().toString();
                // Exactly four characters are required: "123" or "12345" shakes the field and
                // nothing is sent. Only the length is checked, not the characters.
                if (mCode.length() != 4) {
                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    etCode.startAnimation(shake);
                    return;
                }
                // The form stays hidden during the transition after the callback; onResume makes
                // it visible again when the fragment returns.
                llLayout.setVisibility(View.INVISIBLE);
                mFragmentInterface.onOK(mCode);
            }
        });

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        display.getMetrics(mDisplayMetrics);

        BitmapDrawable bdChart = (BitmapDrawable) getResources().getDrawable(R.mipmap.sign_chart);
        int chartHeight = bdChart.getBitmap().getHeight();

        int hParts = mDisplayMetrics.heightPixels / chartHeight;
        int mSizeWidthLine = mDisplayMetrics.widthPixels;

        // Crops one screen-wide slice starting three screen widths in. On a 720-pixel-wide screen
        // it takes x 2160 to 2880 at full chart height, so the chart bitmap must be at least four
        // widths wide or createBitmap throws IllegalArgumentException.
        Bitmap bm = Bitmap.createBitmap(bdChart.getBitmap(), mSizeWidthLine * 3, 0, mSizeWidthLine, chartHeight);
        ImageView ivChart = (ImageView) root.findViewById(R.id.WELCOME_CHAR);
        ivChart.setImageBitmap(bm);


        // Fonts are loaded from assets on every view creation: weight 300 for the titles and the
        // field, 400 for the subtext and the button.
        Typeface tf3 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans300.otf");
        Typeface tf4 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans400.otf");
        tvTitle2.setText(mEmail);
        tvTitle.setTypeface(tf3);
        tvTitle2.setTypeface(tf3);
        tvTitle3.setTypeface(tf3);
        tvSubtext.setTypeface(tf4);
        etCode.setTypeface(tf3);

        bOK.setTypeface(tf4);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        llLayout.setVisibility(View.VISIBLE);
        // The view comes back with the state saved when it left, so a cleared code is cleared here.
        if (mClearCode) etCode.setText("");
        // Reset after the check so that a later resume keeps whatever the user typed.
        mClearCode = false;
    }

    /**
     * Implemented by the host; onOK receives the four-character code that passed the length check.
     */
    public interface FragmentInterface {
        void onOK(String code);

    }

    /**
     * Called by the host after a rejected code, and needs onCreateView to have run because it uses
     * etCode. It empties the field now and sets mClearCode so that onResume empties it once more.
     */
    public void clearCode() {
        etCode.setText("");
        mClearCode = true;
    }
}
