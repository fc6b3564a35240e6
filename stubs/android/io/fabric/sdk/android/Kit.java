package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK's kit base class (crash reporting and Twitter kits). Not the
 * vendor's code: a plain stand-in that lets the app's calls run.
 */
public abstract class Kit {

    /** Called once by {@link Fabric#with} with the application context. */
    protected abstract void onStart(Context context);
}
