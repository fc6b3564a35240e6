/*
 * Dialog that shows the tun_dialog_fragment layout with its own title and dismisses itself when
 * the close button is pressed. It keeps no state and returns no result.
 */
package com.zenvotra.vpn.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvotra.vpn.R;

public class FragmentDialogTUN extends DialogFragment {

    private static final String TAG = "FragmentDialogTUN";

    public static FragmentDialogTUN newInstance() {
        FragmentDialogTUN fragmentTUN = new FragmentDialogTUN();
        return fragmentTUN;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is built, so that the theme applies.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ZenvoTraDialogTheme);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title text is left as the layout defines it, unlike the server-unavailable dialog,
        // which overwrites it.
        View root = inflater.inflate(R.layout.tun_dialog_fragment, container, false);

        Button btnCLose = (Button) root.findViewById(R.id.close_dialog);
        btnCLose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return root;
    }
}
