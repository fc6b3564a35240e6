package com.twitter.sdk.android.core;

import android.content.Context;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Twitter core kit. Not the vendor's code: a plain stand-in of the sign-in
 * service, which keeps its credentials and signs nobody in.
 */
public class TwitterCore extends Kit {

    private final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    @Override
    protected void onStart(Context context) {
    }
}
