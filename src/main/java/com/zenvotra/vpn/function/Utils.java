package com.zenvotra.vpn.function;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen sizes and phone facts shared by the screens.
 */
public class Utils {

    /**
     * The system's navigation bar height for the orientation, or 0 when the phone shows no
     * navigation bar (hardware keys).
     */
    public static int getNavigationBarHeight(Context context, int orientation) {
        Point size = getNavigationBarSize(context);
        if (size.x == 0 && size.y == 0) {
            return 0;
        }
        return getNavigationBarHeightForAll(context, orientation);
    }

    /**
     * The system's navigation bar height for the orientation, whether or not it is shown.
     */
    public static int getNavigationBarHeightForAll(Context context, int orientation) {
        String name = orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape";
        return getAndroidDimen(context.getResources(), name);
    }

    /**
     * The part of the real screen that the app cannot use: the navigation bar's width at the side
     * in x, its height at the bottom in y.
     */
    public static Point getNavigationBarSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point appSize = new Point();
        display.getSize(appSize);

        Point realSize = new Point();
        display.getRealSize(realSize);

        return new Point(realSize.x - appSize.x, realSize.y - appSize.y);
    }

    public static int getStatusBarHeight(Context context, Resources resources) {
        return getAndroidDimen(resources, "status_bar_height");
    }

    private static int getAndroidDimen(Resources resources, String name) {
        int resId = resources.getIdentifier(name, "dimen", "android");
        if (resId > 0) {
            return resources.getDimensionPixelSize(resId);
        }
        return 0;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBuildID() {
        return Build.ID;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    /**
     * A label that is not a number, such as "OFF", reads as 0.
     */
    public static int tryParseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
