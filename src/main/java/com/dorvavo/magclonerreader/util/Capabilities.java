package com.dorvavo.magclonerreader.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * What the device and its platform version can do.
 */
public class Capabilities {

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** ViewTreeObserver.removeOnGlobalLayoutListener came with Jelly Bean. */
    public static boolean canRemoveOnGlobalLayoutListener() {
        return isJellyBeanOrLater();
    }

    /** ActivityOptions for starting activities came with Jelly Bean. */
    public static boolean supportsActivityOptions() {
        return isJellyBeanOrLater();
    }

    /** ActivityOptions.makeScaleUpAnimation came with Jelly Bean. */
    public static boolean supportsScaleUp() {
        return isJellyBeanOrLater();
    }

    public static boolean supportsTransitions() {
        return isJellyBeanOrLater();
    }

    /** Activity scene transitions came with Lollipop. */
    public static boolean supportsSceneTransition() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Immersive full screen (system bars hidden until swiped in) came with KitKat. */
    public static boolean isFeatureC() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** The app's memory limit in megabytes. */
    public static int getMemoryClass(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /** Pages downloaded at once: 3 on Wi-Fi, 2 on other networks. */
    public static int getMaxConcurrentDownloads(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? 3 : 2;
    }
}
