/*
 * Builds share intents for a magazine issue. shareIssueWithBitmap makes a chooser whose main
 * target is an HTML email. It then walks every app that accepts plain-text ACTION_SEND and adds a
 * tailored intent per app: an in-app email, an image share with the cover for social apps, or
 * plain text, skipping excluded packages. Every message combines the issue title and name, a
 * suffix string, and a store link from AppStoreHelper tagged "inappshare". The cover image is
 * written to a cache file and shared through a FileProvider URI.
 */
package com.dorvavo.magclonerreader.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.storage.CacheDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    /**
     * Package-name fragments matched with contains, so "twitter" matches any package containing
     * that substring. Matching apps get the image intent.
     */
    private static final String[] socialPackages = new String[]{"twitter", "android.apps.plus"};
    /**
     * Apps whose package contains any of these fragments are left out of the chooser's extra
     * targets.
     */
    private static final String[] excludedPackages = new String[]{"bluetooth", "dropbox", "flipboard", "android.apps.docs", "android.keep", "FileShareClient"};
    /**
     * Order matters here. Index 1 is checked first, and a match becomes the chooser's main email
     * target. A match on either fragment is otherwise added as an in-app email intent.
     */
    private static final String[] emailPackages = new String[]{ "android.gm", "android.email"};

    public static void shareIssue(Context context, Issue mIssue) {
        shareIssueWithBitmap(context, mIssue, null);
    }

    public static void shareIssueWithBitmap(Context context, Issue mIssue, Bitmap coverImage) {

        Intent emailIntent = createEmailIntent(context, null, mIssue);

        PackageManager mPackageManager = context.getPackageManager();

        // Other sharing
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");


        // Create the chooser intent
        Intent chooserIntent = Intent.createChooser(emailIntent, context.getString(AppResources.Strings.share_chooser_title));
        // Only apps that handle plain-text ACTION_SEND are listed; shareIntent is used just for
        // this query.
        List<ResolveInfo> resInfo = mPackageManager.queryIntentActivities(shareIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();

        // Cycle through the other options supporting the send intent
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;

            // Email
            if ( packageName.contains(emailPackages[1]) ) {
                emailIntent.setPackage(packageName);
                emailIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            }
            // Other apps
            else {
                boolean excluded = false;
                // Checks run in the order email, social, excluded, plain text, and the first match
                // decides. A package matching "android.gm" gets an email intent retyped to
                // text/html.
                for (String emailPackage : emailPackages ) {
                    if (packageName.contains( emailPackage )) {
                        Intent emailInAppIntent = createEmailIntent(context, new ComponentName(packageName, ri.activityInfo.name), mIssue);
                        emailInAppIntent.setType( "text/html" );
                        intentList.add(new LabeledIntent(emailInAppIntent, packageName, ri.loadLabel(mPackageManager), ri.icon));
                        excluded = true;
                        break;
                    }
                }

                if (excluded) continue;

                for (String socialPackage : socialPackages) {
                    if (packageName.contains(socialPackage)) {
                        intentList.add(new LabeledIntent(createImageIntent(context, new ComponentName(packageName , ri.activityInfo.name), mIssue, coverImage), packageName, ri.loadLabel(mPackageManager), ri.icon));
                        excluded = true;
                        break;
                    }
                }

                if (excluded) continue;

                for (String excludedPackage : excludedPackages) {
                    if (packageName.contains(excludedPackage)) {
                        excluded = true;
                        break;
                    }
                }

                if (excluded) continue;

                intentList.add(new LabeledIntent(createTextIntent(context, new ComponentName(packageName, ri.activityInfo.name), mIssue), packageName, ri.loadLabel(mPackageManager), ri.icon));
            }
        }

        // convert intentList to array
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[ intentList.size() ]);

        // EXTRA_INITIAL_INTENTS places the labeled per-app intents in the chooser alongside the
        // apps resolved for the email intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        context.startActivity(chooserIntent);
    }

    private static Intent createTextIntent(Context context, ComponentName cn, Issue mIssue) {

        Intent shareIntent = new Intent();
        shareIntent.setComponent(cn);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mIssue.TitleName + " | " + mIssue.Name);
        // The suffix differs between tablet and phone, chosen by AppUtils.isTablet.
        String main_text = "Check out " + mIssue.TitleName + " | " + mIssue.Name + " " + (AppUtils.isTablet(context)?context.getString(AppResources.Strings.share_message_suffix_tablet):context.getString(AppResources.Strings.share_message_suffix_phone));

        // Append source tag
        shareIntent.putExtra(Intent.EXTRA_TEXT, main_text + "\n\n" + AppStoreHelper.buildTitleLink(context, "inappshare"));

        return shareIntent;
    }

    private static Intent createImageIntent(Context context, ComponentName cn, Issue mIssue, Bitmap coverImage) {
        Intent shareIntent = new Intent();
        shareIntent.setComponent(cn);

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the FileProvider content URI
        // added below.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Set message
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mIssue.TitleName + " | " + mIssue.Name);
        String main_text = "Check out " + mIssue.TitleName + " | " + mIssue.Name + " " + (context.getString(AppResources.Strings.share_message_suffix));

        // Append source tag
        shareIntent.putExtra(Intent.EXTRA_TEXT, main_text + "\n\n" + AppStoreHelper.buildTitleLink(context, "inappshare"));

        // With no cover, or if saving fails, the intent keeps the image/jpeg type but carries only
        // the subject and text.
        if ( coverImage != null ) {
            Uri imageUri = saveBitmapToUri( context, coverImage );

            if (imageUri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
        }

        return shareIntent;
    }

    private static Intent createEmailIntent(Context context, ComponentName cn, Issue mIssue) {
        Intent emailIntent = new Intent();

        // Email specific setup
        emailIntent.setAction(Intent.ACTION_SEND);
        // message/rfc822 narrows resolution to email clients. A null cn leaves the component
        // unset, so the chooser resolves by type.
        emailIntent.setType("message/rfc822");
        emailIntent.setComponent(cn);

        // Share data
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mIssue.TitleName + " | " + mIssue.Name);
        String main_text = "Check out " + mIssue.TitleName + " | " + mIssue.Name + " " + (context.getString(AppResources.Strings.share_message_suffix)) + "<br /><br />" + AppStoreHelper.buildTitleLink(context, "inappshare") + "</a>";

        // The body is written as HTML and converted to a Spanned, so each <br /> becomes a line
        // break in clients that keep styled text.
        Spanned emailBody = Html.fromHtml(main_text);
        TraceLog.verbose("Share", emailBody.toString());
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        return emailIntent;
    }

    private static Uri saveBitmapToUri( Context context, Bitmap cover ) {
        Uri shareUri = null;
        File out = null;

        // Save image to local cache
        File cacheDir = CacheDirectory.getCacheDir(context);

        try {
            // Creates a uniquely named file starting with "share" and ending in ".tmp" in the app
            // cache directory. If it cannot be created, the method returns null and no image is
            // attached.
            out = File.createTempFile("share", ".tmp", cacheDir);
        } catch (Exception e) {
            return shareUri;
        }

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(out);
            // Written as JPEG at quality 90.
            cover.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Errors of any kind while closing the stream are ignored.
            try {
                fOut.close();
            } catch (Throwable t) {
            }
        }
        TraceLog.verbose("Share", "Share image path: " + out.getAbsolutePath());

        // The authority is the package name plus ".fileprovider". It must match a FileProvider
        // declared in the manifest whose paths cover the cache directory, or getUriForFile throws
        // IllegalArgumentException.
        if (out != null) shareUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", out);

        return shareUri;
    }

    public static Intent createTextShareIntent(String mainText, Context cont) {
        // Unlike the other builders, the text plus suffix goes in EXTRA_SUBJECT and only the store
        // link goes in EXTRA_TEXT. No component or chooser is set, so the caller decides how to
        // start the intent.
        final String suffix = cont.getString(AppResources.Strings.share_message_suffix);
        String body = mainText + " " + suffix;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, body);
        share.putExtra(Intent.EXTRA_TEXT, AppStoreHelper.buildTitleLink(cont, "inappshare"));
        return share;
    }
}
