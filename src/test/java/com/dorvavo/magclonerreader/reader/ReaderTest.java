/*
 * Opens the reader activities under Robolectric, with issues fetched from the store server and
 * page images written straight to disk, and checks navigation, pickers, stats, bookmarks, menus,
 * search, downloads and the launcher's choice of reader. setUp stores a user token, loads issue
 * 200108, writes one image per page into its high/ folder, hosts the download service and builds a
 * plain Activity to launch from. Readers are built either by open, which puts the issue field and
 * a page in the intent, or by started, which takes the next intent the host launched. Landscape
 * tests cover double-page mode, where pager items are spreads rather than pages, and tearDown
 * cancels downloads and waits for page threads to end.
 */
package com.dorvavo.magclonerreader.reader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.data.IssueDataLoader;
import com.dorvavo.magclonerreader.database.BookmarkDatabase;
import com.dorvavo.magclonerreader.database.DatabaseHelper;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.issues.PageDownloadThread;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.dorvavo.magclonerreader.reader.custombuild.ReadMagazineCustom;
import com.dorvavo.magclonerreader.reader.views.MagPageView;
import com.dorvavo.magclonerreader.search.SearchIssueUi;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.Capabilities;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.IssueLauncher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import storeserver.WithStoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader and the ways into it, against the replacement store server. */
public class ReaderTest extends WithStoreServer {

    /**
     * The magazine storeIssue asks the store server for.
     */
    private static final Magazine BEST_YOU = new Magazine("5b2f1c7e-2001-4d3a-9e61-b3a1f0c0e2d1", "Best You", "", "", 2001, "", "", "", "", "");
    // reader@example.com, who owns February 2025 (200108) among others
    private static final String READER_TOKEN = "0f6e5d4c-3b2a-4190-8f7e-6d5c4b3a2910";

    /**
     * Set to 200108 in setUp; a test that needs another issue reassigns it before calling open,
     * which reads this field.
     */
    private Issue issue;
    private IssueDownloadService2 service;
    // the screen the store or library shows, where the launcher is called from
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // commit is synchronous, so the token is stored before any request reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StoreRequests.PREF_USER_TOKEN, READER_TOKEN).commit();
        issue = storeIssue(200108);
        // Every page is written to high/, so the reader finds the whole issue on disk.
        writePages(issue, "high/", issue.NumberOfPages);
        service = hostDownloadService();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.getIssueQueue().cancelDownloads();
        // No PageDownloadThread may remain to write into the next test's files.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof PageDownloadThread));
    }

    @Test
    public void anOwnedDownloadedIssueOpensAtTheRequestedPageThenAtTheLastPageRead() {
        IssueLauncher.openIssueAtPage(host, issue, null, 5, "test");
        ReadMagazine reader = started(ReadMagazine.class).setup().get();
        assertEquals(5, reader.getPager().getCurrentItem());

        reader.getPager().setCurrentItem(8, false);
        reader.finish();
        IssueLauncher.openIssue(host, issue, null, "test");

        assertEquals(8, started(ReadMagazine.class).setup().get().getPager().getCurrentItem());
    }

    @Test
    public void thumbnailsAndTheSeekBarMoveThroughTheIssue() {
        ReadMagazine reader = open(0).get();
        // A tap with no view toggles the reader controls, which include the thumbnail strip.
        reader.onReaderTap(null, 0, 0);
        assertTrue(reader.isThumbnailsVisible());

        SeekBar seekBar = (SeekBar) reader.findViewById(R.id.seek_bar_page_location);
        // The listener is called as if the user dragged to 15; idling then lets the thumbnail list
        // scroll so position 15 has a view holder to click.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15, true);
        idle(100);
        RecyclerView thumbnails = (RecyclerView) reader.findViewById(R.id.recycler_thumbnails);
        // idleFor runs anything posted with a delay up to 500 ms, so the jump and the hiding of
        // thumbnails are done before the asserts.
        thumbnails.findViewHolderForAdapterPosition(15).itemView.performClick();
        idle(500);

        assertEquals(15, reader.getPager().getCurrentItem());
        assertFalse(reader.isThumbnailsVisible());
        // a tap shows the controls again, with the seek bar at the page
        reader.onReaderTap(null, 0, 0);
        assertEquals(15, seekBar.getProgress());
    }

    @Test
    public void aPageLinkPickerJumpsAndAWebLinkPickerOpensTheBrowser() {
        ReadMagazine reader = open(1).get();
        // Pickers load asynchronously; a tap before they arrive would hit nothing.
        await(() -> reader.getPickers() != null);
        MagPageView page = reader.getPageView(1);

        tap(page, 0.5f, 0.2f); // "Page 12"
        // Page 12 is pager index 11, since items count from 0.
        assertEquals(11, reader.getPager().getCurrentItem());

        // Back to index 1, so the same page view is tapped for the second picker.
        reader.getPager().setCurrentItem(1, false);
        tap(page, 0.5f, 0.85f); // "Website"
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/bestyou", browser.getDataString());
    }

    @Test
    public void anAudioPickerOfTheCustomEditionIsCountedAsCustom() throws Exception {
        // Raises the memory class so the device qualifies for custom content, as in the custom
        // reader tests below.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        Issue special = storeIssue(200106);
        writePages(special, "custom/", 5);
        ActivityController<ReadMagazineCustom> controller = Robolectric.buildActivity(ReadMagazineCustom.class,
                new Intent(context, ReadMagazineCustom.class).putExtra("issueobject", special)).setup();
        Picker audio = new Picker();
        audio.Id = 7;
        audio.LinkTypeId = 256;

        controller.get().onPickerClicked(audio, 0, null);
        controller.pause();

        // Polls until any stats post mentions media, then scans every post and keeps the last
        // media entry found.
        await(() -> server.received("stats").toString().contains("media"));
        JSONObject media = null;
        for (Map<String, String> post : server.received("stats")) {
            JSONArray stats = new JSONArray(post.get("stats"));
            for (int i = 0; i < stats.length(); i++) {
                if (stats.getJSONObject(i).getString("Type").equals("media")) {
                    media = stats.getJSONObject(i);
                }
            }
        }
        assertTrue(media.getBoolean("Custom"));
    }

    @Test
    public void aSecondReaderLeavesTheFirstItsOwnPager() {
        ReadMagazine first = open(5).get();
        open(0);

        first.scrollPage(0);
        assertEquals(6, ((ViewPager) first.findViewById(R.id.pager_reader)).getCurrentItem());
    }

    @Test
    @Config(qualifiers = "land")
    public void inDoublePageModeTheIssueOpensAtTheCoverWhichIsSavedAsPage0() {
        // Turned off before the reader is built so the setting is in effect when it starts, and
        // the open at the cover is not replaced by a stored page.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("returnlast", false).commit();
        ReadMagazine reader = Robolectric.buildActivity(ReadMagazine.class,
                new Intent(context, ReadMagazine.class).putExtra("issueobject", issue)).setup().get();
        assertEquals(0, reader.getPager().getCurrentItem());

        reader.getPager().setCurrentItem(2, false);
        // Going back to item 0 must save page 0 as last read, the cover.
        reader.getPager().setCurrentItem(0, false);
        assertEquals(0, AppPrefs.getLastPageRead(context, issue, false));
    }

    @Test
    @Config(qualifiers = "land")
    public void inDoublePageModeTheThumbnailOfThePageShownIsMarked() {
        ReadMagazine reader = open(3).get(); // the spread of pages 3 and 4
        reader.onReaderTap(null, 0, 0);
        RecyclerView thumbnails = (RecyclerView) reader.findViewById(R.id.recycler_thumbnails);
        idle(100);
        thumbnails.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle(500);

        View page3 = thumbnails.findViewHolderForAdapterPosition(3).itemView;
        // A white background marks the thumbnail of a page in the spread shown.
        assertEquals(Color.WHITE, ((ColorDrawable) page3.getBackground()).getColor());

        // the last spread holds page 23 alone
        reader.getPager().setCurrentItem(12, false);
        // Tapping again shows the thumbnails for the new spread so their marking is redrawn.
        reader.onReaderTap(null, 0, 0);
        idle(500);
        View page23 = thumbnails.findViewHolderForAdapterPosition(23).itemView;
        assertEquals(Color.WHITE, ((ColorDrawable) page23.getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "land")
    public void inDoublePageModeTheDownloadStaysShownWhenAPageBeforeTheLastArrives() {
        ReadMagazine reader = open(0).get();
        // The handler field is set some time after creation, so it is polled for by reflection
        // before use.
        await(() -> ReflectionHelpers.getField(reader, "downloadHandler") != null);
        Handler handler = ReflectionHelpers.getField(reader, "downloadHandler");
        Bundle data = new Bundle();
        data.putInt("issueid", issue.Id);
        data.putInt("page", 12); // of 24 pages, in 13 spreads
        Message message = handler.obtainMessage();
        message.setData(data);
        handler.sendMessage(message);
        idle(0);

        assertTrue(shadowOf(reader).getOptionsMenu().findItem(R.id.menu_download).isVisible());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void searchReturnsAPageTheReaderJumpsTo() {
        ActivityController<ReadMagazine> controller = open(0);
        ReadMagazine reader = controller.get();

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "sleep better"));
        Intent search = shadowOf(reader).getNextStartedActivityForResult().intent;
        SearchIssueUi searchUi = Robolectric.buildActivity(SearchIssueUi.class, search).setup().get();
        // The results list is the first child of the first child of the content view.
        ListView results = (ListView) ((ViewGroup) ((ViewGroup) searchUi.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        await(() -> results.getAdapter() != null);
        assertEquals(1, results.getCount());
        shadowOf(results).performItemClick(0);

        assertEquals(1, shadowOf(searchUi).getResultCode());
        // Robolectric does not deliver results by itself, so the search screen's result intent is
        // passed back to the reader by hand.
        shadowOf(reader).receiveResult(search, 1, shadowOf(searchUi).getResultIntent());
        assertEquals(12, reader.getPager().getCurrentItem());
    }

    @Test
    public void aPageBookmarkedInTheReaderAppearsInTheBookmarks() {
        ReadMagazine reader = open(3).get();

        shadowOf(reader).clickMenuItem(R.id.menu_bookmark);

        DatabaseHelper bookmarks = new DatabaseHelper(context);
        bookmarks.open();
        assertEquals(issue.Guid, bookmarks.getBookmarkIssues().get(0).issueGuid);
        bookmarks.close();
        BookmarkDatabase pages = new BookmarkDatabase(context);
        pages.open();
        assertEquals(3, pages.getBookmarks(issue.Guid).get(0).page);
        pages.close();
        // and in the reader's own bookmarks panel
        shadowOf(reader).clickMenuItem(R.id.menu_customise);
        ListView panel = (ListView) reader.findViewById(R.id.list_reader_bookmarks);
        assertEquals("Page 4", panel.getAdapter().getItem(0));
    }

    @Test
    public void layoutFlipsTheDoublePageSettingAndRestartsTheReaderAndHowToShowsTheGuide() {
        ReadMagazine reader = open(3).get();
        boolean doublePage = AppPrefs.isDoublePageLandscape(context);
        shadowOf(reader).clickMenuItem(R.id.menu_layout);
        assertEquals(!doublePage, AppPrefs.isDoublePageLandscape(context));
        assertTrue(reader.isFinishing());
        assertEquals(ReadMagazine.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

        shadowOf(reader).clickMenuItem(R.id.menu_how_to);
        assertEquals(context.getString(R.string.notice_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(AppPrefs.isHowToReadSeen(context, false));
    }

    @Test
    public void aNotYetDownloadedIssueDownloadsOnWifiAndAsksFirstOnMobileData() {
        // Granted so the launcher may read the network type set below.
        shadowOf(context).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        Issue january = storeIssue(200107);

        network(ConnectivityManager.TYPE_MOBILE);
        IssueLauncher.openIssue(host, january, service, "test");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Nothing is downloading while the dialog waits for an answer.
        assertFalse(service.getDownloader().isDownloading(january));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(service.getDownloader().isDownloading(january));
        assertTrue(service.getDownloader().allowsMobileData());
        // Cancelled so the wifi issue below is not held behind this one in the queue.
        service.getIssueQueue().cancelDownloads();

        Issue november = storeIssue(200102);
        network(ConnectivityManager.TYPE_WIFI);
        IssueLauncher.openIssue(host, november, service, "test");
        started(ReadMagazine.class);
        assertTrue(service.getDownloader().isDownloading(november));
        assertEquals(context.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCustomEditionOpensTheCustomReader() throws Exception {
        // a phone with the memory for custom content
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        Issue special = storeIssue(200106);
        assertNotNull(new IssueDataLoader(context).getCustomIssue(special));
        writePages(special, "custom/", 5);

        IssueLauncher.openIssue(host, special, null, "test");

        ReadMagazineCustom reader = started(ReadMagazineCustom.class).setup().get();
        assertEquals(4, ((ViewPager) reader.findViewById(R.id.pager_reader)).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void onAHighResolutionPhoneTheRetinaEditionOpensOnceItsPagesAreOnDisk() throws Exception {
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        writePages(issue, "custom/retina/", 10);

        IssueLauncher.openIssue(host, issue, null, "test");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        started(ReadMagazineCustom.class);
    }

    @Test
    public void theDownloadItemPausesTheDownloadAndResumesItFromTheCurrentPage() {
        // setUp never wrote pages for this issue, so the reader finds it incomplete.
        issue = storeIssue(200107);
        ReadMagazine reader = open(0).get();
        // on opening, the reader downloads the issue it has not got whole
        MenuItem download = shadowOf(reader).getOptionsMenu().findItem(R.id.menu_download);
        await(download::isVisible);
        assertEquals(context.getString(R.string.pause_download), download.getTitle().toString());

        // The first click pauses, and the title changes to Resume at once.
        shadowOf(reader).clickMenuItem(R.id.menu_download);
        assertEquals(context.getString(R.string.resume_download), download.getTitle().toString());
        // Files are listed only after every page thread has ended, so none is still being written
        // when "before" is taken.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof PageDownloadThread));
        Set<String> before = pagesOnDisk();
        // Moving to index 12 sets where the resumed download must begin.
        reader.getPager().setCurrentItem(12, false);
        // the page turn rebuilds the menu, whose item still offers Resume
        idle(0);
        download = shadowOf(reader).getOptionsMenu().findItem(R.id.menu_download);
        assertTrue(download.isVisible());
        assertEquals(context.getString(R.string.resume_download), download.getTitle().toString());
        shadowOf(reader).clickMenuItem(R.id.menu_download);

        assertEquals(context.getString(R.string.pause_download), download.getTitle().toString());
        await(() -> pagesOnDisk().size() > before.size());
        TreeSet<String> after = pagesOnDisk();
        // Only files new since the pause remain; being sorted, the first is the lowest, and its
        // first four characters give its page number.
        after.removeAll(before);
        int first = Integer.parseInt(after.first().substring(0, 4));
        // Several page threads start together and any may finish first, so the lowest new page
        // must lie within that many pages of 12.
        assertTrue("resumed at page " + first, first >= 12 && first < 12 + Capabilities.getMaxConcurrentDownloads(context));
    }

    private TreeSet<String> pagesOnDisk() {
        // Only .bin files of the current issue field's high/ folder, sorted by name.
        return new TreeSet<>(Arrays.asList(new File(IssueFiles.getIssuePath(context, issue) + "high/").list((dir, name) -> name.endsWith(".bin"))));
    }

    private ActivityController<ReadMagazine> open(int page) {
        // Builds and sets up the reader for the current issue field at the given page; the
        // controller is returned so tests can send it later intents or lifecycle steps.
        return Robolectric.buildActivity(ReadMagazine.class, new Intent(context, ReadMagazine.class)
                .putExtra("issueobject", issue).putExtra("page", page)).setup();
    }

    /** The activity the app started next, once the launcher's background work is done. */
    private <T extends android.app.Activity> ActivityController<T> started(Class<T> type) {
        AtomicReference<Intent> next = new AtomicReference<>();
        // compareAndSet takes an intent from the host only while none is held, so once found it is
        // kept across further polls instead of being taken again.
        await(() -> next.get() != null || next.compareAndSet(null, shadowOf(host).getNextStartedActivity()) && next.get() != null);
        assertEquals(type.getName(), next.get().getComponent().getClassName());
        // Returned without setup, so the caller decides when to create the activity.
        return Robolectric.buildActivity(type, next.get());
    }

    /**
     * Like ownedIssue in the download tests but with no ownership check: the first issue with the
     * id is returned.
     */
    private Issue storeIssue(int id) {
        AtomicReference<GetIssues> issues = new AtomicReference<>();
        HyperlinkFetcher.getInstance(context).getIssues(context, BEST_YOU, issues::set, error -> { throw new AssertionError(error); }, true);
        await(() -> issues.get() != null);
        for (Issue found : issues.get().value) {
            if (found.Id == id) {
                return found;
            }
        }
        throw new AssertionError("No issue " + id);
    }

    /** Downloaded pages: images stored with their first two bytes changed, as the downloader keeps them. */
    private void writePages(Issue issue, String folder, int count) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank 30 by 40 PNG; tap assumes this same 3:4 shape.
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", bytes);
        byte[] page = bytes.toByteArray();
        page[0] = 0;
        page[1] = 0;
        File dir = new File(IssueFiles.getIssuePath(context, issue) + folder);
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            // Files are named by getPageFileName for indices 0 to count - 1.
            Files.write(new File(dir, IssueFiles.getPageFileName(i)).toPath(), page);
        }
    }

    /** A connected network of the type, named as the platform names it ("WIFI", "MOBILE"). */
    private void network(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // mTypeName is set too, so the type name matches the chosen type.
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** A finger tap at a point of the page image, given as fractions of its width and height. */
    private static void tap(View page, float fx, float fy) {
        // The page images are 30 by 40, so the image is taken as fitted into the view at 0.75
        // width per height and centred.
        float aspect = 30f / 40f;
        // Example: a 300 by 600 view gives w = min(300, 450) = 300 and h = 400, leaving 100 above
        // and below, so fy 0.2 lands at y = 180.
        float w = Math.min(page.getWidth(), page.getHeight() * aspect), h = w / aspect;
        float x = (page.getWidth() - w) / 2 + fx * w, y = (page.getHeight() - h) / 2 + fy * h;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, with no movement between.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling half a second lets the tap's delayed handling run before the caller asserts.
        idle(500);
    }

    private static void idle(long millis) {
        // Advances the main looper clock by the given time, running everything posted up to then;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
