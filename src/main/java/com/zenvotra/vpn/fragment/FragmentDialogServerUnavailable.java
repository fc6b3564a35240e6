/*
 * Dialog that reuses the TUN dialog layout, replaces its title with the server-unavailable text
 * and closes on its close button. It is built by newInstance, styled in onCreate, and holds no
 * state of its own.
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

public class FragmentDialogServerUnavailable extends DialogFragment {

    private static final String TAG = "FragmentDialogServerUnavailable";

    public static FragmentDialogServerUnavailable newInstance() {
        FragmentDialogServerUnavailable fragmentTUN = new FragmentDialogServerUnavailable();
        return fragmentTUN;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is built, for the theme to take
        // effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ZenvoTraDialogTheme);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.tun_dialog_fragment, container, false);
        TextView textView = (TextView) root.findViewById(R.id.title_dialog);
        // Overrides the layout's own title, so one layout serves both dialogs.
        textView.setText(R.string.error_unavailable);
        Button btnCLose = (Button) root.findViewById(R.id.close_dialog);
        btnCLose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss removes the dialog and its fragment; no result is passed back to the
                // caller.
                dismiss();
            }
        });

        return root;
    }
}
