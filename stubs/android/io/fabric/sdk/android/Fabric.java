package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Fabric SDK's entry point. Not the vendor's code: it starts each kit once per
 * kit class, so repeated calls (ActivityShare sets Fabric up on every Twitter click) start nothing
 * twice.
 */
public class Fabric {

    private static final List<Class<?>> started = new ArrayList<Class<?>>();

    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            if (!started.contains(kit.getClass())) {
                started.add(kit.getClass());
                kit.onStart(context.getApplicationContext());
            }
        }
    }
}
