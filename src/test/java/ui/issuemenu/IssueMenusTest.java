/*
 * Robolectric tests of the overflow menu on owned issue cards in the store and the library.
 * Download queues an issue and shows progress on its card's pin, and an issue with a custom
 * edition first asks which edition. Archive, once confirmed, deletes the pages, resets the last
 * pages read and drops queued downloads. choose opens a card's menu and fires its listener
 * directly, and library opens the drawer's library only when it isn't already shown. After each
 * test both queues are cancelled and the test waits until no page thread remains.
 */
package ui.issuemenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.issues.PageDownloadThread;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.thebestyou.bestyou.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ui.activities.BrandedApp;
import views.PinProgressButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overflow menu of an owned issue's card: download and archive. */
public class IssueMenusTest extends BrandedApp {

    /**
     * Both the regular and the custom queue are cancelled, then the test waits until no
     * PageDownloadThread is alive, so downloads don't leak into the next test.
     */
    @After
    public void stopDownloads() {
        service.getIssueQueue().cancelDownloads();
        service.getCustomIssueQueue().cancelDownloads();
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof PageDownloadThread));
    }

    @Test
    public void downloadQueuesTheIssueWhosePinShowsProgressAndACustomIssueAsksWhichEdition() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        GridView store = home.findViewById(R.id.homepage_gridView);
        Issue january = (Issue) store.getAdapter().getItem(0);
        choose(store, 0, R.id.menu_download);
        assertTrue(service.getIssueQueue().isQueued(january));
        // The pin is checked and shows progress once the queued download has started writing
        // pages.
        await(() -> pin(store).getProgress() > 0 && pin(store).isChecked());

        // in the library, February 2025 also has a custom edition
        GridView library = library();
        assertEquals("February 2025", ((Issue) library.getAdapter().getItem(0)).Name);
        choose(library, 0, R.id.menu_download);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.open_issue_options_title), shadowOf(chooser).getTitle().toString());
        // Item 0 of the edition chooser queues the custom edition, found by February's id 200108.
        shadowOf(chooser).clickOnItem(0);
        assertTrue(service.getCustomIssueQueue().isQueuedById(200108));
    }

    @Test
    public void anIssueQueuedWhileAnOpenedIssueDownloadsWaitsForIt() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        GridView store = home.findViewById(R.id.homepage_gridView);
        Issue january = (Issue) store.getAdapter().getItem(0);
        // opening the issue starts its download (the test device is on Wi-Fi)
        store.performItemClick(store.getChildAt(0), 0, 0);
        // Opening the card starts January's download directly; the wait ensures it is running
        // before the next issue is queued.
        await(() -> service.getDownloader().isDownloading(january));

        choose(store, 1, R.id.menu_download);

        // The second issue stays in the queue while January keeps downloading, rather than
        // replacing it.
        assertTrue(service.getDownloader().isDownloading(january));
        assertTrue(service.getIssueQueue().isQueued((Issue) store.getAdapter().getItem(1)));
    }

    @Test
    public void thePinShowsTheFinishedPercentageOnceTheDownloadEnds() {
        assertEquals(100, downloadFirstIssue(false).getProgress());
    }

    @Test
    public void thePinShowsTheFinishedPercentageWhenTheHomeComesBackAfterTheDownloadEnded() {
        assertEquals(100, downloadFirstIssue(true).getProgress());
    }

    /** Downloads the store's first issue from its card's menu, the home paused meanwhile or not; the card's pin once the download ended. */
    private PinProgressButton downloadFirstIssue(boolean homePaused) {
        logIn("reader@example.com", "bestyou123");
        startHome();
        GridView store = home.findViewById(R.id.homepage_gridView);
        Issue january = (Issue) store.getAdapter().getItem(0);

        choose(store, 0, R.id.menu_download);
        if (homePaused) {
            controller.pause();
        }
        // Done means January has left the queue and no PageDownloadThread remains.
        await(() -> !service.getIssueQueue().isQueued(january)
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof PageDownloadThread));
        if (homePaused) {
            controller.resume();
        }
        // Runs the posted main-thread work so the pin's final update lands before it is read; in
        // both cases it reads 100.
        shadowOf(Looper.getMainLooper()).idle();
        return pin(store);
    }

    @Test
    public void archiveAfterTheConfirmStopsTheDownloadsAndDeletesTheIssueKeepingItsEditionFile() throws Exception {
        logIn("reader@example.com", "bestyou123");
        // An Issue with only TitleGuid and Id is enough for IssueFiles to give its folder, so
        // pages can be written before the home starts.
        Issue february = new Issue();
        february.TitleGuid = "5b2f1c7e-2001-4d3a-9e61-b3a1f0c0e2d1";
        february.Id = 200108;
        File high = pages(february, 6);
        startHome();
        GridView library = library();
        // The library's own instance replaces the hand-built one for the menu and the preferences
        // calls.
        february = (Issue) library.getAdapter().getItem(0);
        // Last pages read are set for both values of the flag, so the test can check that archive
        // resets both to 0.
        AppPrefs.setLastPageRead(context, february, 7, false);
        AppPrefs.setLastPageRead(context, february, 3, true);
        Issue november = (Issue) library.getAdapter().getItem(2);
        service.getIssueQueue().addIssue(november, false, 0);
        // pin reads child 0, February's card, which is checked before the archive.
        assertTrue(pin(library).isChecked());

        choose(library, 0, R.id.menu_archive);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The high folder's removal marks that the archive has run.
        await(() -> !high.exists());
        // the custom edition's data, fetched when the menu opened, stays
        assertTrue(new File(IssueFiles.getIssuePath(context, february) + "custom/magazine.bin").exists());
        // Archiving also removes November's queued download from the issue queue.
        assertFalse(service.getIssueQueue().isQueued(november));
        assertEquals(0, AppPrefs.getLastPageRead(context, february, false));
        assertEquals(0, AppPrefs.getLastPageRead(context, february, true));
        // library() is called again each time because the grid is redrawn after the archive.
        await(() -> pin(library()).getProgress() == 0 && !pin(library()).isChecked());

        // January's folder can't be deleted: a plain file has taken its place meanwhile
        File page = new File(pages((Issue) library().getAdapter().getItem(1), 1), IssueFiles.getPageFileName(0));
        choose(library(), 1, R.id.menu_archive);
        // Page, high folder and issue folder are deleted in that order, and a plain file is
        // created at the issue folder's path. The archive then fails and shows the
        // library_archive_error toast.
        assertTrue(page.delete() && page.getParentFile().delete() && page.getParentFile().getParentFile().delete());
        assertTrue(page.getParentFile().getParentFile().createNewFile());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> context.getString(R.string.library_archive_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The issue's first pages on the device, as the downloader leaves them; their folder. */
    private File pages(Issue issue, int count) throws Exception {
        File high = new File(IssueFiles.getIssuePath(context, issue) + "high/");
        high.mkdirs();
        for (int i = 0; i < count; i++) {
            assertTrue(new File(high, IssueFiles.getPageFileName(i)).createNewFile());
        }
        return high;
    }

    /** Opens the library from the drawer, once its cards are shown. */
    private GridView library() {
        // The drawer is clicked only when the library grid isn't shown yet, so repeated calls
        // leave the screen in place.
        if (home.findViewById(R.id.library_gridview) == null) {
            home.findViewById(R.id.drawer_button_library).performClick();
        }
        await(() -> home.findViewById(R.id.library_gridview) != null && ((GridView) home.findViewById(R.id.library_gridview)).getChildCount() > 0);
        return home.findViewById(R.id.library_gridview);
    }

    private static PinProgressButton pin(GridView grid) {
        // Always the first card's pin, whatever the grid's order.
        return grid.getChildAt(0).findViewById(R.id.card_pinprogressbtn_print);
    }

    /** Picks the item in the overflow menu of the grid's card. */
    private static void choose(GridView grid, int position, int item) {
        grid.getChildAt(position).findViewById(R.id.card_imagebutton_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(item).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
