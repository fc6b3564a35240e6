/*
 * Shows a dialog that tells the user the internet connection was lost, using the shared
 * tun_dialog_fragment layout with its title set to R.string.error_internet. Its only button
 * dismisses the dialog.
 */
package com.zenvotra.vpn.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvotra.vpn.R;

public class FragmentInternetLosed extends DialogFragment {

    private static final String TAG = "FragmentInternetLosed";

    public static FragmentInternetLosed newInstance() {
        FragmentInternetLosed fragment = new FragmentInternetLosed();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is created, for the custom theme
        // to apply to it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ZenvoTraDialogTheme);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tun_dialog_fragment, container, false);

        TextView textViewTitle = (TextView) view.findViewById(R.id.title_dialog);
        // The layout is shared, so the title text is set here rather than in XML.
        textViewTitle.setText(R.string.error_internet);

        ((Button) view.findViewById(R.id.close_dialog)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

}
