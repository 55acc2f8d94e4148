package com.dorvavo.magclonerreader.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetAppVersion;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;

public class AppStoreHelper {

    /**
     * Return true if the feature is enabled by the resource boolean
     */
    public static boolean isFeatureEnabled(Context context) {
        return context.getResources().getBoolean(AppResources.Bools.feature_enabled);
    }

    /**
     * Whether the build restores the store's purchases at first launch, by the resource boolean
     */
    public static boolean isRestoreOnLaunchEnabled(Context context) {
        return context.getResources().getBoolean(AppResources.Bools.restore_on_launch);
    }

    /**
     * Newsstand build flag combined with the newsstand store package name
     */
    public static boolean isNewsstandStoreApp(Context context) {
        // Any exception from the resource lookup or the comparison is caught and leaves the result
        // false, so a missing flag resource reads as not a store app.
        boolean isStoreApp = false;
        try {
            // Both conditions must hold, and the package name must match exactly, not by prefix.
            if (context.getResources().getBoolean(AppResources.Bools.newsstand_build)
                    && context.getPackageName().equals("com.triactivemedia.pocketmags")) {
                isStoreApp = true;
            }
        } catch(Exception ex) {}

        return isStoreApp;
    }

    /**
     * Whether the package name belongs to one of the partner publishers
     */
    public static boolean isPartnerPublisherBuild(Context context) {
        try {
            // This is a substring match, so a package name containing either fragment anywhere
            // counts, not only one that starts with it.
            if (context.getPackageName().contains("com.immediate") ||
                    context.getPackageName().contains("com.bbcworldwide")) {
                return true;
            }
        } catch (Exception ex) {}

        return false;
    }

    /**
     * Check the package name first, then the title id
     */
    public static boolean isNewsstandBuild(Context context) {
        // The package check runs first, and the title id resource is read only when the package
        // does not match; a lookup failure there is printed and leaves false.
        boolean isNewsstand = isNewsstandPackage(context);
        if(!isNewsstand) {
            try {
                // This is an exact string comparison, so a title id with spaces or leading zeros
                // does not match.
                isNewsstand = context.getString(AppResources.Strings.title_id).equals("2306");
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return isNewsstand;
    }
    /**
     * Matches the package name exactly; any exception is printed rather than rethrown and yields
     * false.
     */
    public static boolean isNewsstandPackage(Context context) {
        boolean isNewsstand = false;
        try {
            isNewsstand = context.getPackageName().equals("com.dorvavo.pocketmags");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return isNewsstand;
    }

    /**
     * Builds a Magazine from the app_id, app_name and title_id resources and fills the other text
     * fields with empty strings. Integer.valueOf throws NumberFormatException when title_id is not
     * a plain integer, and nothing here catches it.
     */
    public static Magazine createMagazineInfo(Context context) {
        Magazine magazineInfo = new Magazine(
                context.getString(AppResources.Strings.app_id),
                context.getString(AppResources.Strings.app_name), "", "",
                Integer.valueOf(context.getString(AppResources.Strings.title_id)), "", "", "", "", "");

        return magazineInfo;
    }


    public static void openStoreListing(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if(AppUtils.isTablet(context)) {
            intent.setData(Uri.parse(("amzn://apps/android?p=" +
                    url.replace("amzn://apps/android?p=", ""))));
        } else {
            intent.setData(Uri.parse(("market://details?id=" +
                    url.replace("market://details?id=", ""))));
        }
        context.startActivity(intent);
    }
    public static void openStoreListingWithReferral(Context context, String packageName, String referrer) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if(AppUtils.isTablet(context)) {
            intent.setData(Uri.parse(("amzn://apps/android?p=" +
                    packageName.replace("amzn://apps/android?p=", ""))));
        } else {
            intent.setData(buildStoreUri(packageName, referrer));
        }
        context.startActivity(intent);

    }
    public static Uri buildStoreUri(String packageName, String referrer) {
        String referrerLine = "";
        if (referrer != null) {
            referrerLine = "&referrer=" + referrer;
        }
        return Uri.parse(("market://details?id=" +
                packageName.replace("market://details?id=", "")) +
                referrerLine);
    }

    /**
     * True for the special app id, otherwise dictated by the resource boolean
     */
    public static boolean isSpecialFeatureEnabled(Context context) {
        // The special app id short-circuits, so the resource boolean is never read for it.
        if(isSpecialAppId(context)) {
            return true;
        }
        return context.getResources().getBoolean(AppResources.Bools.special_feature_enabled);
    }

    /**
     * The Special App Id marks special builds
     */
    @SuppressLint("DefaultLocale")
    public static boolean isSpecialAppId(Context context) {
        boolean isSpecial = false;
        try {
            // The app_id resource is lower-cased before comparing, so any capitalisation of the id
            // matches; a missing resource is caught and gives false.
            isSpecial = context.getResources().getString(AppResources.Strings.app_id).toLowerCase().
                    equals("your-special-app-id");
        } catch(Resources.NotFoundException nfe) { }
        return isSpecial;
    }

    /**
     * Return false without a context.
     * The listed legacy packages are always allowed, otherwise the resource boolean decides.
     */
    public static boolean isLegacyReaderAllowed(Context context) {
        if(context == null) {
            return false;
        } else {
            String packageName = context.getPackageName();
            // The first two entries match by prefix and the third by exact name, so packages that
            // extend either prefix also qualify.
            if(packageName.startsWith("air.com.pixelmags.reader.managed.android_amazon.aceville") ||
                    packageName.startsWith("air.com.pixelmags.reader.managed.android_amazon.acevile") ||
                    packageName.equals("air.com.pixel_mags.reader.managed.android_amazon.factory.skiing")) {
                return true;
            }
        }

        return context.getResources().getBoolean(AppResources.Bools.legacy_reader_allowed);
    }

    /**
     * Only when AppUtils.isTablet holds: allowed legacy reader apps or the listed package prefix
     */
    public static boolean isPartnerStoreApp(Context context) {
        // The tablet check comes first, so on other devices neither the legacy list nor the prefix
        // is consulted.
        if(!AppUtils.isTablet(context)) {
            return false;
        } else if(isLegacyReaderAllowed(context)){
            return true;
        }
        return context.getPackageName().startsWith("com.futurenet.");
    }

    public static void checkForUpdate(final Context context, String titleId) {
        String versionName;
        try {
            // Without package info for the app's own name there is nothing to compare, so the
            // method returns before any request is made.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // The installed version, 4.10.23 for example, splits into ["4","10","23"] and is compared
        // part by part against the server value.
        final String[] myVersion = versionName.split("\\.");

        // The listener runs after the request completes, and it uses the captured context then to
        // build a dialog.
        HyperlinkFetcher.getInstance(context).getAppVersion(context, titleId,
                new Response.Listener<GetAppVersion>() {
                    @Override
                    public void onResponse(GetAppVersion response) {
                        boolean needsUpdate = false;
                        try {
                            if (response == null || response.value == null) {
                                return;
                            }
                            String[] serverVersion;
                            // Tablets read the Amazon field and other devices the Android field;
                            // both are dot-separated like the installed version.
                            if (AppUtils.isTablet(context)) {
                                serverVersion = response.value.Amazon.split("\\.");
                            } else {
                                serverVersion = response.value.Android.split("\\.");
                            }
                            // Walks the parts from the left: the first larger server part means an
                            // update, the first smaller part means none, and equal parts continue.
                            // Server 4.11.0 against installed 4.10.23 sets needsUpdate at index 1,
                            // while 4.9.99 stops there with no update. A non-numeric part, or a
                            // server version with more parts than the installed one, throws, and
                            // the catch below ends the callback without a dialog.
                            for (int i = 0, len = serverVersion.length; i < len; i++) {
                                if (Integer.parseInt(serverVersion[i]) > Integer.parseInt(myVersion[i])) {
                                    needsUpdate = true;
                                    break;
                                }
                                if (Integer.parseInt(serverVersion[i]) < Integer.parseInt(myVersion[i])) {
                                    break;
                                }
                            }

                            // The dialog appears only when AppPrefs says the last postponement has
                            // expired, and both buttons record the press with
                            // setUpdateLaterPressed.
                            if (needsUpdate && AppPrefs.isUpdateLaterExpired(context)) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(AppResources.Strings.update_title);
                                builder.setMessage(AppResources.Strings.update_message);
                                builder.setNegativeButton(AppResources.Strings.update_later, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppPrefs.setUpdateLaterPressed(context);
                                        dialog.dismiss();
                                    }
                                });
                                builder.setPositiveButton(AppResources.Strings.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Passes the bare package name, and openStoreListing adds
                                        // the scheme prefix for the device.
                                        openStoreListing(context, context.getPackageName());
                                        AppPrefs.setUpdateLaterPressed(context);
                                        dialog.dismiss();
                                    }
                                });
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        } catch(Exception ex) {
                            return;
                        }

                    }
                }, new Response.ErrorListener() {
                    // Request errors are ignored, so no prompt appears.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    public static String buildTitleLink(Context context, String referrer) {
        // The referrer is concatenated as given with no encoding, so a null referrer yields the
        // text "null".
        return "http://www.newsstand.example/titlelink.aspx?titleid=" + getTitleId(context) +
                "&referrer=" + referrer;
    }
    public static String getTitleId(Context context) {
        // Returns the title_id resource as text, whereas createMagazineInfo parses the same
        // resource as an integer.
        return context.getString(AppResources.Strings.title_id);
    }


    public static void openNewsstandStore(Context context, String referrer) {
        // Opens a fixed package's listing with the referral, so on devices other than tablets the
        // referrer is attached through buildStoreUri.
        String packageName = "com.triactivemedia.pocketmags";
        openStoreListingWithReferral(context, packageName, referrer);
    }

}
