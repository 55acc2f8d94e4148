/*
 * Drives the download service through its issue queue, its custom-issue queue, its downloader and
 * a separately bound DownloadManager against the WithStoreServer server, then checks the page
 * files, notifications and progress messages that result. Each test starts with a user token in
 * the default shared preferences, so store requests are made as that user, and with a service from
 * hostDownloadService. Pages download on PageDownloadThread instances off the test's flow, so
 * every check polls with await. tearDown cancels both queues and waits until no such thread is
 * left, so one test's downloads cannot write into the next test's files.
 */
package com.dorvavo.magclonerreader.downloaders;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.data.IssueDataLoader;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.downloaders.issues.PageDownloadThread;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.dorvavo.magclonerreader.util.Capabilities;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.IssueLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import storeserver.WithStoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download service against the replacement store server. */
public class IssueDownloadServiceTest extends WithStoreServer {

    /**
     * The magazine every test asks the store server for; the page folders checked below are built
     * from an issue's TitleGuid and Id.
     */
    private static final Magazine BEST_YOU = new Magazine("5b2f1c7e-2001-4d3a-9e61-b3a1f0c0e2d1", "Best You", "", "", 2001, "", "", "", "", "");
    // reader@example.com, who owns October and November 2024
    private static final String READER_TOKEN = "0f6e5d4c-3b2a-4190-8f7e-6d5c4b3a2910";

    /**
     * Created anew in setUp for each test, and its queues are cancelled in tearDown.
     */
    private IssueDownloadService2 service;

    @Before
    public void setUp() {
        // commit writes synchronously, unlike apply, so the token is stored before the service or
        // any store request reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StoreRequests.PREF_USER_TOKEN, READER_TOKEN).commit();
        service = hostDownloadService();
    }

    @After
    public void tearDown() {
        // Both queues are cancelled because tests use either; the wait below holds the next test
        // back until every PageDownloadThread has ended.
        service.getIssueQueue().cancelDownloads();
        service.getCustomIssueQueue().cancelDownloads();
        await(() -> !pageThreadsRunning());
    }

    @Test
    public void anOwnedIssueDownloadsAllItsPagesThenTheNextQueuedOneStarts() {
        Issue issue = ownedIssue(200102);
        Issue next = ownedIssue(200101);

        service.getIssueQueue().addIssue(issue, false, 0);
        service.getIssueQueue().addIssue(next, false, 0);

        // Checked right after adding, before the first issue can finish, so the second is still
        // waiting behind it.
        assertTrue(service.getIssueQueue().isQueued(next));
        await(() -> IssueFiles.getDownloadPercent(context, issue) == 100);
        // Full-quality pages land under the external files dir at TitleGuid/Id/high/, one file per
        // page, so the file count must equal NumberOfPages.
        File high = new File(context.getExternalFilesDir(null), issue.TitleGuid + "/" + issue.Id + "/high/");
        assertEquals(issue.NumberOfPages, high.list().length);
        // 0019.bin must hold bytes, not merely exist.
        assertTrue(new File(high, "0019.bin").length() > 0);
        // nobody follows the download: it ends with the "complete" notification
        await(() -> completeNotification() != null);
        assertEquals(issue.Name, completeNotification().extras.getString(Notification.EXTRA_TITLE));
        // Any page of the second issue on disk shows the queue has moved on to it.
        await(() -> IssueFiles.getDownloadedPageCount(context, next) > 0);
    }

    @Test
    public void anIssueQueuedOnTheDownloaderWaitsForTheOneDownloading() {
        Issue issue = ownedIssue(200102);
        Issue next = ownedIssue(200101);

        service.getDownloader().queueIssue(issue, false);
        service.getDownloader().queueIssue(next, false);

        assertTrue(service.getDownloader().isDownloading(issue));
        await(() -> service.getDownloader().isDownloading(next));
        shadowOf(Looper.getMainLooper()).idle(); // the service's queue hears the first one ended
        // The finished issue is added again after the queue has heard it ended; the downloader
        // must keep the one it is on.
        service.getIssueQueue().addIssue(issue, false, 0);
        assertTrue(service.getDownloader().isDownloading(next));
    }

    @Test
    public void pagesThatFailedAreDownloadedAgainBeforeTheIssueEnds() throws Exception {
        Issue issue = ownedIssue(200102);
        // a file where the low-res pages go: every page fails while it is there
        File low = new File(IssueFiles.getIssuePath(context, issue) + "low");
        low.getParentFile().mkdirs();
        assertTrue(low.createNewFile());
        // Page numbers from the "page" key of each message the service posts to this handler.
        List<Integer> pages = new CopyOnWriteArrayList<>();
        service.setListener(this, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                pages.add(msg.getData().getInt("page"));
            }
        }, null);

        service.getIssueQueue().addIssue(issue, false, 0);
        // Waiting for the first report ensures the failing pass has started before the block goes.
        await(() -> !pages.isEmpty());
        assertTrue(low.delete());

        await(() -> IssueFiles.getDownloadPercent(context, issue) == 100);
    }

    @Test
    public void anIssueOpenedWithoutAPageDownloadsItsPagesFromTheFirst() {
        Issue issue = ownedIssue(200102);

        IssueLauncher.openIssue(Robolectric.buildActivity(Activity.class).setup().get(), issue, service, "test");

        // Waits for both full progress and the downloader letting go of the issue, so the file
        // check below sees the finished state.
        await(() -> IssueFiles.getDownloadPercent(context, issue) >= 100 && !service.getDownloader().isDownloading(issue));
        assertEquals(100, IssueFiles.getDownloadPercent(context, issue));
        assertFalse(new File(IssueFiles.getIssuePath(context, issue) + "low/" + IssueFiles.getPageFileName(-1)).exists());
    }

    @Test
    public void aCustomEditionDownloadsItsPagesAndMedia() {
        Issue issue = ownedIssue(200108);
        // IssueDataLoader builds the custom edition from the store issue 200108.
        CustomIssue custom = new IssueDataLoader(context).getCustomIssue(issue);

        service.getCustomIssueQueue().addIssue(custom, false);

        assertTrue(service.getCustomIssueQueue().isQueuedById(issue.Id));
        await(() -> IssueFiles.getCustomDownloadPercent(context, custom) == 100);
        String path = IssueFiles.getIssuePath(context, issue);
        // the video, the audio and the unpacked html zip of the pickers
        await(() -> new File(path + "video/workout.bin").exists() && new File(path + "audio/breathing.bin").exists()
                && new File(path + "html/10/index.html").exists());
    }

    @Test
    public void aPausedDownloadResumesFromTheRequestedPage() {
        Issue issue = ownedIssue(200101);
        List<Integer> pages = new CopyOnWriteArrayList<>();
        DownloadManager manager = new DownloadManager(new DownloadManager.Callbacks() {
            @Override
            public Handler getProgressHandler() {
                // No progress handler: only the per-page reports from the download handler are
                // collected.
                return null;
            }

            @Override
            public Handler getDownloadHandler() {
                return new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        pages.add(msg.getData().getInt("page"));
                    }
                };
            }

            @Override
            public void onDownloadIncomplete() {
            }
        });
        manager.attach(context);
        // attach binds asynchronously, so the connection is used only once getService is non-null.
        await(() -> manager.getService() != null);
        DownloadManager.Downloader downloader = manager.getConnection().getDownloader();

        downloader.start(issue, false, 0);
        await(() -> !pages.isEmpty());
        // Waiting for no page thread after pause keeps late reports of the paused run from mixing
        // with the resumed one.
        downloader.pause();
        await(() -> !pageThreadsRunning());
        shadowOf(Looper.getMainLooper()).idle(); // the reports the last threads posted before they ended
        // Cleared only after idling, so reports the paused run posted are already delivered and
        // cannot pass for resumed pages.
        pages.clear();
        // The second argument reuses what getState reports in place of the false given at the
        // first start.
        downloader.start(issue, downloader.getState(), 12);

        await(() -> !pages.isEmpty());
        int threads = Capabilities.getMaxConcurrentDownloads(context);
        assertTrue("resumed at page " + pages.get(0), pages.get(0) >= 12 && pages.get(0) < 12 + threads);
        // detach unbinds the manager so its connection does not outlive the test.
        manager.detach(context);
    }

    @Test
    public void deletingAnIssueRemovesItsPages() {
        Issue issue = ownedIssue(200101);
        service.getIssueQueue().addIssue(issue, false, 0);
        await(() -> IssueFiles.getDownloadedPageCount(context, issue) > 0);
        service.getIssueQueue().cancelDownloads();
        service.getCustomIssueQueue().cancelDownloads();
        await(() -> !pageThreadsRunning());

        assertTrue(IssueFiles.deleteIssue(context, issue));

        assertFalse(new File(IssueFiles.getIssuePath(context, issue)).exists());
        // With the folder gone the percent reads 0, not a leftover value.
        assertEquals(0, IssueFiles.getDownloadPercent(context, issue));
    }

    @Test
    public void aDownloadCancelledBeforeItsPageListArrivesStartsNothing() {
        Issue issue = ownedIssue(200101);

        service.getIssueQueue().addIssue(issue, false, 0);
        service.getIssueQueue().cancelDownloads();

        // the page list (the issue's hyperlinks) is kept on arrival
        await(() -> HyperlinkFetcher.getInstance(context).getHyperlinks(context, issue, false) != null);
        assertFalse(pageThreadsRunning());
        assertFalse(service.getIssueQueue().isQueued(issue));
    }

    /**
     * Fetches the magazine's issue list from the store server through HyperlinkFetcher, waits
     * until the callback sets it, and returns the issue with the id only if isOwned; an error
     * callback, a missing id or an unowned issue fails the test.
     */
    private Issue ownedIssue(int id) {
        AtomicReference<GetIssues> issues = new AtomicReference<>();
        HyperlinkFetcher.getInstance(context).getIssues(context, BEST_YOU, issues::set, error -> { throw new AssertionError(error); }, true);
        await(() -> issues.get() != null);
        for (Issue issue : issues.get().value) {
            if (issue.Id == id && issue.isOwned()) {
                return issue;
            }
        }
        throw new AssertionError("Issue " + id + " is not owned");
    }

    /**
     * Returns the posted notification whose text is exactly "Download complete", or null while
     * there is none, which is the value await polls on.
     */
    private Notification completeNotification() {
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // The text is read twice: the null check guards the toString call.
            if (notification.extras.getCharSequence(Notification.EXTRA_TEXT) != null
                    && notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("Download complete")) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Scans every live thread for a PageDownloadThread; static because it needs no test state.
     */
    private static boolean pageThreadsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof PageDownloadThread) {
                return true;
            }
        }
        return false;
    }
}
