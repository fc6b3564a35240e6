package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point. Not the vendor's code: a plain stand-in of the
 * sign-in and sharing service, with nothing to set up.
 */
public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
