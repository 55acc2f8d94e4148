/*
 * Static helpers for device and environment checks used across the reader: form factor flags read
 * from resources, network connectivity probes, a display tier worked out from memory class and
 * screen size, analytics tracker setup, a scale-up launch animation bundle and a pixel-to-dp
 * conversion. No state is kept between calls. The display tier combines isPhone with a screen
 * measurement. IssueLauncher uses it to decide whether custom issue content is loaded at all.
 */
package com.dorvavo.magclonerreader.util;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.stats.StatsTracker;

public class AppUtils {

    /**
     * Content tier for the device. NONE is the value for which IssueLauncher skips custom content.
     * HIGHRES is for phones whose shorter screen side exceeds 700 pixels. NORMAL covers everything
     * else.
     */
    public static enum DisplayTier {
        NONE,
        NORMAL,
        HIGHRES
    }


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static Bundle getScaleUpOptions(View view) {
        Bundle optionsBundle = null;

        if (view == null) {
            return optionsBundle;
        }
        else {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            optionsBundle = options.toBundle();
        }

        return optionsBundle;
	}

    public static boolean isTablet(Context cont) {
        // A null context yields false instead of throwing; isPhone and isFeatureC have no such
        // guard.
        if ( cont == null ) return false;
        return cont.getResources().getBoolean(AppResources.Bools.is_tablet);
    }

    public static boolean isPhone(Context cont) {
        return cont.getResources().getBoolean(AppResources.Bools.is_phone);
    }

    public static boolean isFeatureC( Context context ) {
        return context.getResources().getBoolean(AppResources.Bools.feature_c);
    }

    public static boolean isOnline(Context _context) {
        // Returns true, not false, when ACCESS_NETWORK_STATE is not granted, so without that
        // permission callers act as if the device is online. Otherwise it is true only when an
        // active network exists and is connected.
        if ( !AppUtils.hasNetworkPermission( _context ) ) return true;

        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static boolean isOnWifi(Context _context) {
        // Uses the same permission fallback as isOnline. Beyond that, the active network must be
        // connected and its type name must equal "WIFI" exactly, so mobile and other network types
        // return false.
        if ( !AppUtils.hasNetworkPermission( _context ) ) return true;

        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.getTypeName().equals("WIFI")) {
            return true;
        }
        return false;
    }

    private static boolean hasNetworkPermission(Context ctx) {
        String permission = "android.permission.ACCESS_NETWORK_STATE";
        // checkCallingOrSelfPermission checks both the calling process and this app itself.
        int res = ctx.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    // Get the display tier of the app - this will determine the level of content accessed by the user
	public static AppUtils.DisplayTier getDisplayTier(Context context ) {
        // Starts at NORMAL, and only the phone branch can keep it or raise it to HIGHRES. Example:
        // a phone with memory class 256 and a 1080x1920 screen gives min 1080 > 700, so HIGHRES.
        // At 480x800 the min is 480, so it stays NORMAL. A memory class of 192 gives NONE before
        // the screen is measured.
        AppUtils.DisplayTier displayTier = DisplayTier.NORMAL;

        // Phones - check memory class and screen size
		if ( isPhone( context ) ) {
            if ( Capabilities.getMemoryClass(context) < 256 ) {
                displayTier = DisplayTier.NONE;
            }
            else {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display d = wm.getDefaultDisplay();
                int displayWidth, displayHeight, width;

                // Display.getSize exists from API 13; older releases fall back to the deprecated
                // getWidth and getHeight.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
                    // Use new API
                    Point size = new Point();
                    d.getSize( size );

                    displayWidth = size.x;
                    displayHeight = size.y;
                }
                else {
                    displayWidth = d.getWidth();
                    displayHeight = d.getHeight();
                }

                // Taking the shorter side means rotating the device does not change the tier.
                width = Math.min( displayWidth, displayHeight );

                if ( width > 700 ) {
                    displayTier = DisplayTier.HIGHRES;
                }
            }
		}
        // Not a phone
        else {
            displayTier = DisplayTier.NONE;
        }

		return displayTier;
	}

    public static StatsTracker createTracker(Context context) {
        DeviceDetails.DetailsInfo details = DeviceDetails.getDetails(context);

        HyperlinkFetcher fetcher = HyperlinkFetcher.getInstance(context);
        String platform = fetcher.getPlatform(context);
        int storeId = fetcher.getStoreId(context);
        // Stays empty if the package lookup fails, and the tracker is then created with an empty
        // version.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        StatsTracker tracker = null;

        // Tablets use the StatsTracker.create overload that also takes a tracking id string;
        // phones use the overload without it.
        if (AppUtils.isTablet(context)) {
            tracker = StatsTracker.create(context, context.getString(AppResources.Strings.app_name), version, "UA-XXXXXXXX-X", storeId, platform, details.getUserAgent());
        }
        else {
            tracker = StatsTracker.create(context, context.getString(AppResources.Strings.app_name), version, storeId, platform, details.getUserAgent());
        }

        return tracker;
    }

    public static float pxToDp(float px, Context ctx) {
        Resources r = ctx.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // densityDpi divided by 160 gives the scale factor, and 160f makes this float division. At
        // 320 dpi the factor is 2, so 100 px becomes 50 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

}
