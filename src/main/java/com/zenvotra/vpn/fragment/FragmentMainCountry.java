/*
 * Shows a full-screen country picker made of twelve clickable rows built in code from two parallel
 * lists of display names and codes. A tap reports the pair at that row's index through
 * FragmentInterface.onSelect, and the slide-left, slide-right and close icons forward to the other
 * three callbacks. Spacer layouts are sized to the status bar height and the navigation bar size
 * taken from Utils. The action-bar strip llAb appears 200 ms after the view is built and is hidden
 * again in onDestroyView, and the background drawable is switched when the orientation changes.
 */
package com.zenvotra.vpn.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvotra.vpn.R;
import com.zenvotra.vpn.adapter.AdapterCountry;
import com.zenvotra.vpn.function.Utils;

import java.util.ArrayList;
import java.util.List;

public class FragmentMainCountry extends Fragment {

    /**
     * Assigned only in newInstance; every click handler below calls it without a null check.
     */
    private FragmentInterface fragmentInterface;

    private AdapterCountry adapterCountry;

    private LinearLayout llAb;
    private LinearLayout llMain;

    public static FragmentMainCountry newInstance(FragmentInterface fragmentInterface) {
        FragmentMainCountry fragmentMainCountry = new FragmentMainCountry();
        fragmentMainCountry.fragmentInterface = fragmentInterface;
        return fragmentMainCountry;
    }

    public interface FragmentInterface {
        void onRightMenu();
        void onLeftMenu();
        void onSelect(String country, String code);
        void onClose();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_country, container, false);

        // Index i in listCountryName and index i in listCountryCode describe the same country, so
        // a new country must be added to both lists at the same position or onSelect will pair the
        // wrong name and code.
        final List<String> listCountryName = new ArrayList<>();
        final List<String> listCountryCode = new ArrayList<>();

        listCountryName.add(getString(R.string.lang_ca_full));
        listCountryName.add(getString(R.string.lang_de_full));
        listCountryName.add(getString(R.string.lang_fr_full));
        listCountryName.add(getString(R.string.lang_jp_full));
        listCountryName.add(getString(R.string.lang_nl_full));
        listCountryName.add(getString(R.string.lang_sg_full));
        listCountryName.add(getString(R.string.lang_es_full));
        listCountryName.add(getString(R.string.lang_se_full));
        listCountryName.add(getString(R.string.lang_ch_full));
        listCountryName.add(getString(R.string.lang_ru_full));
        listCountryName.add(getString(R.string.lang_uk_full));
        listCountryName.add(getString(R.string.lang_us_full));

        listCountryCode.add(getString(R.string.lang_ca));
        listCountryCode.add(getString(R.string.lang_de));
        listCountryCode.add(getString(R.string.lang_fr));
        listCountryCode.add(getString(R.string.lang_jp));
        listCountryCode.add(getString(R.string.lang_nl));
        listCountryCode.add(getString(R.string.lang_sg));
        listCountryCode.add(getString(R.string.lang_es));
        listCountryCode.add(getString(R.string.lang_se));
        listCountryCode.add(getString(R.string.lang_ch));
        listCountryCode.add(getString(R.string.lang_ru));
        listCountryCode.add(getString(R.string.lang_uk));
        listCountryCode.add(getString(R.string.lang_us));

        Typeface regural = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans400.otf");

        llMain = (LinearLayout)view.findViewById(R.id.LAYOUT);

        ImageView ivLeft  = (ImageView) view.findViewById(R.id.MAIN_SLIDE_LEFT);
        ImageView ivRight = (ImageView) view.findViewById(R.id.MAIN_SLIDE_RIGHT);
        ImageView ivClose = (ImageView) view.findViewById(R.id.MAIN_CLOSE);

        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentInterface.onLeftMenu();
            }
        });

        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentInterface.onRightMenu();
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentInterface.onClose();
            }
        });

        LinearLayout llCountryList = (LinearLayout)view.findViewById(R.id.MAIN_LIST_COUNTRY);

        // Each pass adds a separator and then a row, so there are twelve separators and twelve
        // rows, and a separator also sits above the first country.
        for (int i = 0; i < listCountryCode.size(); i ++) {

            // 1dp separator line above each country
            LinearLayout llLine = new LinearLayout(getActivity());
            // The 1 dp height is converted to pixels with the display density, for example 3 px at
            // density 3.0; the third argument sets the layout weight to 0.
            llLine.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()),
                    0));

            llLine.setBackgroundColor(Color.parseColor("#44FFFFFF"));

            llCountryList.addView(llLine);

            final TextView textView = new TextView(getActivity());

            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1));
            textView.setText(listCountryName.get(i).toUpperCase());
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTextColor(Color.WHITE);
            textView.setShadowLayer(2, 0, 3, Color.parseColor("#33000000"));
            textView.setBackgroundResource(R.drawable.country_selector);
            textView.setTypeface(regural);
            // The row's index is boxed to an Integer as its tag; the click handler unboxes it with
            // the (int) cast to look up both lists.
            textView.setTag(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int)v.getTag();
                    // The display name is passed as stored, not in the uppercase form shown on the
                    // row.
                    fragmentInterface.onSelect(listCountryName.get(index), listCountryCode.get(index));
                }
            });

            llCountryList.addView(textView);
        }

        Utils.getNavigationBarHeight(getActivity(), getResources().getConfiguration().orientation);
        Point point  = Utils.getNavigationBarSize(getActivity());

        int statusBarHeight = Utils.getStatusBarHeight(getActivity(), getResources());

        // The navigation spacer gets the y component of getNavigationBarSize and the status spacer
        // gets the status bar height.
        int resultW = point.y;
        int resultH = statusBarHeight;

        LinearLayout llStatus = (LinearLayout) view.findViewById(R.id.MAIN_STATUS);
        LinearLayout llNav    = (LinearLayout) view.findViewById(R.id.MAIN_NAVIGATION);
        llAb = (LinearLayout) view.findViewById(R.id.MAIN_AB);

        // The heights are changed on the existing LayoutParams before the view is attached, so the
        // first measure pass already uses them without calling setLayoutParams.
        llStatus.getLayoutParams().height = resultH;
        llNav.getLayoutParams().height    = resultW;

        // The runnable runs on the UI thread 200 ms later; since onDestroyView sets llAb to
        // INVISIBLE, each new view reveals it again after the same delay.
        llAb.postDelayed(new Runnable() {
            @Override
            public void run() {
                llAb.setVisibility(View.VISIBLE);
            }
        }, 200);

        return view;
    }

    /**
     * The framework calls this only if the activity handles configuration changes itself; any
     * orientation other than portrait, including undefined, gets the landscape drawable.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            llMain.setBackgroundResource(R.drawable.background_main_green_scale);
        } else {
            llMain.setBackgroundResource(R.drawable.background_main_green_scale_land);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        llAb.setVisibility(View.INVISIBLE);
    }
}
