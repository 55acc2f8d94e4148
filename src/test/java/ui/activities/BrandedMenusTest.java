/*
 * Robolectric tests for the branded home's drawer and menu actions: print subscription, support
 * mail, help, settings, cache and storage, and sharing. Each starts the home through BrandedApp's
 * startHome against the local store server. It then clicks a drawer button or menu item and takes
 * the intent the home started, either to check it or to build the target activity with started().
 * restoreDialog opens the restore choices. openSettings, position and tap find settings rows by
 * preference key, not by fixed position.
 */
package ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorvavo.magclonerreader.util.AppPrefs;
import com.thebestyou.bestyou.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ui.preferences.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The branded home's drawer and menu items: print subscription, share, settings, help, support. */
public class BrandedMenusTest extends BrandedApp {

    /**
     * The list's length depends on the account, so callers check it themselves.
     */
    private AlertDialog restoreDialog() {
        home.findViewById(R.id.drawer_button_restore).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aPrintSubscriberLinksTheSubscriptionOnTheStoresPage() throws Exception {
        // This account has a print subscription on the server, which gives the dialog a fifth
        // choice.
        logIn("reader@example.com", "bestyou123");
        startHome();
        AlertDialog restore = restoreDialog();
        // a print subscriber has a fifth choice: "I subscribe in print"
        assertEquals(5, restore.getListView().getAdapter().getCount());
        // Position 3 of the five is the print-subscription choice, which opens the store's page in
        // the app's web view.
        restore.getListView().performItemClick(null, 3, 3);

        ActivityWebView page = started(home, ActivityWebView.class).setup().get();
        // The web view is the only child of the activity's content root, so it is taken at index
        // 0.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // The title's guid is URI-encoded into the query, as the app builds the link.
        assertTrue(url, url.startsWith(server.url() + "printsubscription?titleGuid=" + Uri.encode(context.getString(R.string.guid))));
        // the store's page names the title and the account's print subscription
        String shown = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(shown, shown.contains("Best You") && shown.contains("Your print subscription is linked"));
    }

    @Test
    public void offlineTheRestoreDialogsLastChoiceWritesToSupport() {
        startHome();
        shadowOf(context).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        // The permission is granted first so the app may query connectivity; a null active network
        // then reads as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Position 3 of the four is the support choice.
        restoreDialog().getListView().performItemClick(null, 3, 3);

        // Read from the context's shadow because the mail intent is started through the context,
        // not the home activity.
        Intent mail = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@readerstore.example", mail.getDataString());
        assertEquals("Best You support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void helpOpensTheTitlesHelpPage() {
        startHome();
        // Help starts a view intent whose query carries the title id.
        home.findViewById(R.id.drawer_button_help).performClick();
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.reader-help.example/information/android/androidgoogle.aspx?titleid=2001", help.getDataString());
    }

    @Test
    public void settingsAreSavedWhereTheAppReadsThemAndAnOptOutReachesTheServer() {
        // A stored registration id lets the home register for push at start, so the later opt-out
        // is sent as a second registration.
        AppPrefs.setRegistrationId(context, "gcm-1");
        startHome();
        home.findViewById(R.id.drawer_button_settings).performClick();
        SettingsActivity settings = started(home, SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        // The preference list fills after setup, and until then its adapter is null.
        await(() -> list != null && list.getAdapter() != null);
        assertFalse(AppPrefs.isDownloadVideos(context));
        assertTrue(AppPrefs.isOptInPublishers(context));

        // Clicks every row whose key matches either key, toggling both; String.valueOf turns a
        // null key into text so matches cannot throw.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && String.valueOf(((Preference) item).getKey()).matches("downloadvideos|optinpublishers")) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(AppPrefs.isDownloadVideos(context));
        assertFalse(AppPrefs.isOptInPublishers(context));
        // the home registered for push on its start; the opt-out is sent after
        await(() -> server.received("pushRegistration").stream().anyMatch(sent -> "false".equals(sent.get("optInPublishers"))));
    }

    @Test
    public void withUsageStatisticsSwitchedOffLeavingTheHomePostsNoStats() {
        startHome();
        // The tap switches usage statistics from on to off.
        tap(openSettings(), "prefsenableanalytics");
        assertFalse(AppPrefs.isAnalyticsEnabled(context));
        // the home flushes its statistics on pause; a later post's answer shows the server had time for them
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        logIn("reader@example.com", "bestyou123");
        assertTrue(server.received("stats").isEmpty());
    }

    @Test
    public void theSettingsShowAndClearTheCacheAndMoveTheStorage() throws Exception {
        // A 3 MB page file in an issue folder under the storage location gives the cache summary a
        // known size: 3 × 1048576 bytes is 3 MB.
        File issue = new File(AppPrefs.getStorageLocation(context), "2001/200109");
        issue.mkdirs();
        try (RandomAccessFile page = new RandomAccessFile(new File(issue, "0001.bin"), "rw")) {
            page.setLength(3 * 1048576);
        }
        startHome();
        ListView list = openSettings();
        Preference cache = (Preference) list.getAdapter().getItem(position(list, "clearcache"));
        // The summary reports the storage folder's bytes in whole megabytes.
        assertEquals("3 MB in use", cache.getSummary().toString());
        tap(list, "clearcache");
        // Clearing the cache deletes the issue folder and its page, and the summary drops to zero.
        assertFalse(issue.exists());
        assertEquals("0 MB in use", cache.getSummary().toString());

        // the default folder on external storage, or the app's own on the device
        tap(list, "prefsstoragelocation");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = ((android.app.AlertDialog) dialog).getListView();
        assertEquals(2, choices.getCount());
        // Position 1 of the two is the app's own folder on the device.
        choices.performItemClick(null, 1, 1);
        // the dismissal the choice posts to the dialog's window
        dialog.dismiss();
        // The storage location moves to the app's files directory.
        await(() -> context.getFilesDir().getPath().equals(AppPrefs.getStorageLocation(context)));
    }

    /** The drawer's settings; the list of its preferences. */
    private ListView openSettings() {
        home.findViewById(R.id.drawer_button_settings).performClick();
        ListView list = started(home, SettingsActivity.class).setup().get().findViewById(android.R.id.list);
        await(() -> list != null && list.getAdapter() != null);
        return list;
    }

    /**
     * Returns the index of the first row whose preference key equals key, and fails the test with
     * the key as its message if none does.
     */
    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                return i;
            }
        }
        throw new AssertionError(key);
    }

    private static void tap(ListView list, String key) {
        // Both lookups give the same index, used as both the position and the id.
        list.performItemClick(null, position(list, key), position(list, key));
    }

    @Test
    public void sharingTheLatestIssueOffersEmailTheCoverToSocialAppsAndTextToOthers() throws Exception {
        // Five apps answer ACTION_SEND for plain text, giving the share chooser known targets to
        // sort by package.
        for (String app : new String[]{"com.android.email", "com.google.android.gm", "com.twitter.android", "com.dropbox.android", "com.example.chat"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Share";
            info.nonLocalizedLabel = app;
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        startHome();
        // once the cover has faded in
        await(() -> ((ImageView) home.findViewById(R.id.home_latest_issue_imageview)).getDrawable() instanceof TransitionDrawable);
        shadowOf(home).clickMenuItem(R.id.menu_share_single);

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's main intent is for the email app by package, with the message/rfc822 type.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.email", email.getComponent().getPackageName());
        assertEquals("message/rfc822", email.getType());
        assertEquals("Best You | February 2025", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Gmail, Twitter and the chat app; Dropbox is left out
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Three extra targets remain in registration order: index 0 gets HTML, index 1 an image
        // and index 2 plain text.
        assertEquals(3, others.length);
        assertEquals("text/html", ((Intent) others[0]).getType());
        Intent twitter = (Intent) others[1];
        assertEquals("image/jpeg", twitter.getType());
        // the cover goes as a content URI that the app it is shared with can read
        Uri cover = twitter.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", cover.getScheme());
        assertTrue(cover.getLastPathSegment().startsWith("share"));
        try (InputStream in = context.getContentResolver().openInputStream(cover)) {
            assertTrue(in.read() >= 0);
        }
        // The last app gets a plain-text message naming the latest issue.
        assertEquals("text/plain", ((Intent) others[2]).getType());
        assertTrue(((Intent) others[2]).getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out Best You | February 2025 in the Best You app for Android"));
    }
}
