/*
 * Robolectric tests that start the branded home screen, open drawer entries and wait with await
 * until views settle, then check the library grid and its spinner filters, bookmarks, gift-code
 * redemption, the publisher's other titles and the preview's buy page. They share the inherited
 * home, context, server and service fields. Each test first calls startHome, and logIn where an
 * account matters, before it touches views. Helpers such as ownedLibrary, filter, downloaded and
 * redeem set up the preconditions and hand back what the assertions read. Empty page files written
 * under IssueFiles paths make an issue count as downloaded.
 */
package ui.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dorvavo.magclonerreader.database.BookmarkDatabase;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.issues.PageDownloadThread;
import com.dorvavo.magclonerreader.reader.ReadMagazine;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.thebestyou.bestyou.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.popups.PopupIssue;
import ui.store.GoogleHomeFragment;
import ui.store.StoreHomeFragment;
import views.EndOfPreviewView;
import views.PinProgressButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The branded app's other screens: library, bookmarks, gift code, more from publisher, preview. */
public class BrandedScreensTest extends BrandedApp {

    /**
     * Looked up afresh on each call, because the content fragment changes as drawer buttons are
     * clicked; findViewById gives null while no such view is inflated.
     */
    private GridView grid(int id) {
        return home.findViewById(id);
    }

    private void drawer(int button) {
        home.findViewById(button).performClick();
    }

    /**
     * Logged out, the library shows its get-started panel and leaves its grid without an adapter.
     * After a login the grid holds only owned issues, newest first.
     */
    @Test
    public void theLibraryShowsOnlyOwnedIssuesAndTheGetStartedPanelWhenThereAreNone() {
        startHome();
        drawer(R.id.drawer_button_library);
        // The panel check is part of the wait because the fragment can be in place before its
        // views are laid out.
        await(() -> content() instanceof StoreHomeFragment && home.findViewById(R.id.library_get_started_root).isShown());
        assertTrue(grid(R.id.library_gridview).getAdapter() == null);

        // The login happens after the home is up, so the drawer goes to Home and back to Library
        // to open the library again, now with the account.
        logIn("reader@example.com", "bestyou123");
        drawer(R.id.drawer_button_home);
        await(() -> content() instanceof GoogleHomeFragment);
        drawer(R.id.drawer_button_library);
        // The null check comes first because the grid isn't inflated until the library fragment's
        // view exists.
        await(() -> grid(R.id.library_gridview) != null && grid(R.id.library_gridview).getAdapter() != null);
        assertFalse(home.findViewById(R.id.library_get_started_root).isShown());
        List<String> names = new ArrayList<>();
        // Reads the adapter rather than the children, so every item is checked, not only the
        // laid-out cards.
        for (int i = 0; i < grid(R.id.library_gridview).getAdapter().getCount(); i++) {
            Issue issue = (Issue) grid(R.id.library_gridview).getAdapter().getItem(i);
            assertTrue(issue.isOwned());
            names.add(issue.Name);
        }
        // of the store's eight: those of the subscription (from January 2025) and the two bought before
        assertEquals(Arrays.asList("February 2025", "January 2025", "November 2024", "October 2024"), names);
    }

    @Test
    public void theLibraryEndsWithTheErrorWhenTheServerCantBeReached() {
        // Stopping the server before the home starts makes the library's request fail. It must end
        // on the empty view with the loading indicator hidden, not spin forever.
        server.stop();
        startHome();
        drawer(R.id.drawer_button_library);
        await(() -> home.findViewById(R.id.library_empty_view) != null && home.findViewById(R.id.library_empty_view).isShown());
        assertFalse(home.findViewById(R.id.library_loading).isShown());
    }

    @Test
    public void theLibraryEndsWithTheErrorWhenTheIssuesComeWithoutAList() throws Exception {
        startHome();
        // The library's request gets an answer that lacks its issues list; this must also end on
        // the empty view rather than crash.
        answerWithoutValue("issues");
        drawer(R.id.drawer_button_library);
        await(() -> home.findViewById(R.id.library_empty_view) != null && home.findViewById(R.id.library_empty_view).isShown());
    }

    /** The reader's library, once its four issues are shown. */
    private GridView ownedLibrary() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        drawer(R.id.drawer_button_library);
        // Waits for four laid-out children, not just an adapter count, so callers can reach the
        // cards with getChildAt right away.
        await(() -> grid(R.id.library_gridview) != null && grid(R.id.library_gridview).getChildCount() == 4);
        return grid(R.id.library_gridview);
    }

    /** Picks the entry of the library's spinner: 0 view all, 1 on device, then the years (no specials here). */
    private void filter(GridView library, int entry, int count) {
        // The spinner is the support action bar's list navigation, so selecting by index drives
        // the filter. In the year-chosen test, entry 3 is the second year and leaves the two 2024
        // issues.
        home.getSupportActionBar().setSelectedNavigationItem(entry);
        // Both the adapter count and the child count must match, so the data and the drawn cards
        // agree before the test goes on.
        await(() -> library.getAdapter().getCount() == count && library.getChildCount() == count);
    }

    @Test
    public void onDeviceListsNoneOfTheLibrarysIssuesWhenNothingIsDownloaded() {
        // February 2025 has a custom edition, which this phone can't show
        GridView library = ownedLibrary();
        // No issue folders were written, so the on-device filter yields zero cards and the empty
        // view shows.
        filter(library, 1, 0);
        assertTrue(home.findViewById(R.id.library_empty_view).isShown());
    }

    @Test
    public void onDeviceListsAnIssueWhoseTwoEditionsAreDownloadedOnce() throws Exception {
        // a phone with the memory for custom editions: February 2025's is read with the library
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        // The memory class must be set before ownedLibrary starts the home, because it decides
        // whether the custom edition is read with the library.
        GridView library = ownedLibrary();
        // Item 0 of the owned library is February 2025, the issue with a custom edition.
        Issue february = (Issue) library.getAdapter().getItem(0);
        downloaded(february);
        // The custom folder gets one more file than the issue has pages, indices 0 through
        // NumberOfPages, beside the high folder that downloaded writes.
        File custom = new File(IssueFiles.getIssuePath(context, february) + "custom/");
        custom.mkdirs();
        for (int i = 0; i < february.NumberOfPages + 1; i++) {
            new File(custom, IssueFiles.getPageFileName(i)).createNewFile();
        }
        // One card, not two: an issue counts once on the device even with both editions there.
        filter(library, 1, 1);
    }

    @Test
    public void aDownloadShowsItsProgressOnItsCardInTheYearChosen() {
        GridView library = ownedLibrary();
        // In the order February, January, November, October, index 2 is November 2024.
        Issue november = (Issue) library.getAdapter().getItem(2);
        // Entry 3 leaves two cards, November then October 2024, so November's card is child 0.
        filter(library, 3, 2);
        assertEquals("November 2024", ((Issue) library.getAdapter().getItem(0)).Name);
        // Queued after filtering, so the progress must reach the card shown under the chosen year.
        service.getIssueQueue().addIssue(november, false, 0);
        await(() -> ((PinProgressButton) library.getChildAt(0).findViewById(R.id.card_pinprogressbtn_print)).getProgress() > 0);
        // Cancels the download and waits until no PageDownloadThread is alive, so page threads
        // don't outlive this test.
        service.getIssueQueue().cancelDownloads();
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof PageDownloadThread));
    }

    @Test
    public void aBookmarkOpensTheIssueAtItsPageAndDeletingOneReloadsTheList() throws Exception {
        startHome();
        // The store's first item is January 2025, as the bookmark title check below confirms.
        Issue january = (Issue) grid(R.id.homepage_gridView).getAdapter().getItem(0);
        downloaded(january);
        BookmarkDatabase bookmarks = new BookmarkDatabase(context);
        bookmarks.open();
        // Bookmarks take zero-based page indices, and the card shows index plus one: page 9 is
        // shown as Page 10.
        bookmarks.addBookmark(january, 3);
        bookmarks.addBookmark(january, 9);
        bookmarks.close();

        // Two bookmarks of one issue give one row in the issue list and two cards in the page
        // grid.
        drawer(R.id.drawer_button_bookmarks);
        await(() -> home.findViewById(R.id.bookmarkGrid) != null && grid(R.id.bookmarkGrid).getCount() == 2);
        assertEquals("January 2025", ((TextView) ((ListView) home.findViewById(R.id.pmBookmarksIssueList)).getAdapter()
                .getView(0, null, null).findViewById(R.id.pmBookmarkIssueTextTitle)).getText().toString());
        assertEquals("Page 10", ((TextView) grid(R.id.bookmarkGrid).getChildAt(1).findViewById(R.id.card_textview_primary)).getText().toString());

        // Clicking the second card, the page-9 bookmark, starts ReadMagazine with 9 as its page
        // extra.
        grid(R.id.bookmarkGrid).performItemClick(grid(R.id.bookmarkGrid).getChildAt(1), 1, 1);
        Intent[] reader = {null};
        // A one-element array lets the lambda keep the started intent; await retries until the
        // click has started an activity.
        await(() -> (reader[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(ReadMagazine.class.getName(), reader[0].getComponent().getClassName());
        assertEquals(9, reader[0].getIntExtra("page", -1));

        // Deleting a card reloads the grid with one bookmark less, which deleteBookmark itself
        // waits for.
        deleteBookmark(0);
        assertEquals(1, grid(R.id.bookmarkGrid).getCount());
        // the last one gone, the list of bookmarked issues empties
        deleteBookmark(0);
        await(() -> ((ListView) home.findViewById(R.id.pmBookmarksIssueList)).getAdapter() == null);
        assertTrue(home.findViewById(R.id.empty).isShown());
    }

    /**
     * Waits until every card is laid out so the card at position exists. It then opens that card's
     * overflow and fires the menu listener with the delete item through the shadow, and returns
     * only once the count has dropped by one.
     */
    private void deleteBookmark(int position) {
        GridView pages = grid(R.id.bookmarkGrid);
        int before = pages.getCount();
        await(() -> pages.getChildCount() == before);
        pages.getChildAt(position).findViewById(R.id.card_imagebutton_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        await(() -> pages.getCount() == before - 1);
    }

    /** The issue's pages on the device, as the downloader leaves them. */
    private void downloaded(Issue issue) throws Exception {
        // Pages go in the issue's high folder; one empty file is written for each index from 0 to
        // NumberOfPages minus 1.
        File pages = new File(IssueFiles.getIssuePath(context, issue) + "high/");
        pages.mkdirs();
        for (int i = 0; i < issue.NumberOfPages; i++) {
            new FileOutputStream(new File(pages, IssueFiles.getPageFileName(i))).close();
        }
    }

    /**
     * Logged out, the gift screen first asks for an account (email, then two passwords), then
     * shows the code step. An empty or used code shows the server's message; a good code shows the
     * success dialog and ends with result 3003.
     */
    @Test
    public void aGiftCodeIsRedeemedAfterTheAccountStepAndAnEmptyOrUsedOneShowsTheServersMessage() {
        startHome();
        drawer(R.id.drawer_button_voucher);
        ActivityGiftActivation gift = started(home, ActivityGiftActivation.class).setup().get();
        // With no account, the account step is the one shown first.
        assertTrue(gift.findViewById(R.id.gift_lin_account).isShown());

        type(gift, R.id.gift_auto_complete_email, "newreader@example.com");
        gift.findViewById(R.id.gift_button_nextstep).performClick();
        assertTrue(gift.findViewById(R.id.gift_lin_account_password).isShown());
        type(gift, R.id.gift_edittext_password1, "letmein42");
        type(gift, R.id.gift_edittext_password2, "letmein42");
        gift.findViewById(R.id.gift_button_nextstep).performClick();
        // Creating the account goes to the server, so the code step is awaited rather than checked
        // at once.
        await(() -> gift.findViewById(R.id.gift_lin_code).isShown());

        // An empty code is still sent, and the server's refusal text is what redeem returns.
        assertEquals("That gift code is not valid", redeem(gift, ""));
        // the success message stays on screen until the user dismisses it, then the screen closes
        assertEquals(context.getString(R.string.gift_activation_sucess), redeem(gift, "GIFT-BESTYOU-THREE"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(gift::isFinishing);
        // 3003 is the result the gift screen finishes with after a successful redemption.
        assertEquals(3003, shadowOf(gift).getResultCode());

        // logged in now, a second visit goes straight to the code
        ActivityGiftActivation again = Robolectric.buildActivity(ActivityGiftActivation.class).setup().get();
        // The account made above is now signed in, so a new gift screen opens on the code step.
        assertTrue(again.findViewById(R.id.gift_lin_code).isShown());
        // The same code sent a second time is refused as already used.
        assertEquals("That gift code has already been used", redeem(again, "GIFT-BESTYOU-THREE"));
    }

    @Test
    public void aGiftCodeThatCannotReachTheServerSaysTheRedemptionFailed() {
        logIn("reader@example.com", "bestyou123");
        ActivityGiftActivation gift = Robolectric.buildActivity(ActivityGiftActivation.class).setup().get();
        // The server stops only after the screen is set up, so only the redemption request fails
        // and the generic error string is shown.
        server.stop();
        assertEquals(context.getString(R.string.error_message), redeem(gift, "GIFT-BESTYOU-THREE"));
    }

    @Test
    public void aHardwareEnterOnTheCodeFieldSendsTheCode() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        drawer(R.id.drawer_button_voucher);
        ActivityGiftActivation gift = started(home, ActivityGiftActivation.class).setup().get();
        type(gift, R.id.gift_edittext_code, "GIFT-BESTYOU-THREE");
        View code = gift.findViewById(R.id.gift_edittext_code);
        // A down and an up event are both dispatched, as a hardware key sends them. The code then
        // reaches the server's redeemVoucher call unchanged.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        await(() -> !server.received("redeemVoucher").isEmpty());
        assertEquals("GIFT-BESTYOU-THREE", server.received("redeemVoucher").get(0).get("code"));
    }

    private static void type(android.app.Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    /** Sends the code; the message shown after, if any. */
    private static String redeem(ActivityGiftActivation gift, String code) {
        // The dialog shown before is kept so the wait can tell a new dialog from an old one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(gift, R.id.gift_edittext_code, code);
        gift.findViewById(R.id.gift_button_activate).performClick();
        // ProgressDialog extends AlertDialog, so the wait skips the progress spinner shown while
        // the request runs. It ends on the message dialog that follows, or on the screen
        // finishing.
        await(() -> gift.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Returns null when the screen finished, since no message dialog is left to read.
        return gift.isFinishing() ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void moreFromThePublisherListsItsOtherTitlesAndOpensTheirStoreListing() {
        startHome();
        // The drawer's more-from-publisher button becomes visible only later, so the test waits
        // before clicking it.
        await(() -> home.findViewById(R.id.drawer_button_morefrompub).getVisibility() == View.VISIBLE);
        drawer(R.id.drawer_button_morefrompub);
        ActivityMoreFromPublisher more = started(home, ActivityMoreFromPublisher.class).setup().get();
        GridView titles = more.findViewById(R.id.moreFromPubGridView);
        await(() -> titles.getAdapter() != null);

        // The publisher has one other title here, Best You Kitchen.
        assertEquals(1, titles.getAdapter().getCount());
        assertEquals("Best You Kitchen", ((TextView) titles.getChildAt(0).findViewById(R.id.moreFromPubRowTitleText)).getText().toString());
        titles.performItemClick(titles.getChildAt(0), 0, 0);
        // The store link carries the title's package id and an inapp_morefrompublisher referrer.
        assertEquals("market://details?id=com.thebestyou.kitchen&referrer=inapp_morefrompublisher",
                shadowOf(more).getNextStartedActivity().getDataString());
    }

    @Test
    public void thePreviewOfAPaidIssueEndsWithItsBuyPage() {
        startHome();
        GridView store = grid(R.id.homepage_gridView);
        // once Google Play has given the prices
        await(() -> ((Issue) store.getAdapter().getItem(0)).humanPrice != null);
        // Clicking the card starts PopupIssue for a result, and its preview button starts
        // ActivityPreview the same way.
        store.performItemClick(store.getChildAt(0), 0, 0);
        Intent popupIntent = shadowOf(home).peekNextStartedActivityForResult().intent;
        PopupIssue popup = started(home, PopupIssue.class).setup().get();
        popup.findViewById(R.id.popup_issue_preview).performClick();
        // The preview's request intent is kept, because receiveResult below needs it to hand the
        // result back to the popup.
        Intent previewIntent = shadowOf(popup).peekNextStartedActivityForResult().intent;
        ActivityPreview preview = started(popup, ActivityPreview.class).setup().get();

        ViewPager pages = preview.findViewById(R.id.previewViewPager);
        // the four preview pages, then the buy page
        assertEquals(5, pages.getAdapter().getCount());
        pages.setCurrentItem(4);
        // ViewPager builds pages near the current one lazily, so the test waits for the
        // EndOfPreviewView child to exist.
        await(() -> endOfPreview(pages) != null);
        assertEquals("Buy - £2.99", ((TextView) endOfPreview(pages).findViewById(R.id.storePurchaseBtnPurchase)).getText().toString());
        endOfPreview(pages).findViewById(R.id.storePurchaseBtnPurchase).performClick();
        // 3001 is the preview's result code when Buy is pressed.
        assertEquals(3001, shadowOf(preview).getResultCode());

        // the buy answer goes back through the popup to the store
        shadowOf(popup).receiveResult(previewIntent, 3001, shadowOf(preview).getResultIntent());
        assertEquals(3001, shadowOf(popup).getResultCode());
        // The popup forwards the bought issue as its parcelable issue extra.
        assertEquals("January 2025", ((Issue) shadowOf(popup).getResultIntent().getParcelableExtra("issue")).Name);

        // a free issue's preview has no buy page
        Issue free = new Issue();
        // PricingTier 0 marks the issue as free; with two preview pages and no buy page the pager
        // counts 2.
        free.PricingTier = 0;
        free.PreviewPages = new ArrayList<>(Arrays.asList(0, 1));
        ActivityPreview.start(home, free, new Magazine(free), false, 0, null);
        ActivityPreview freePreview = started(home, ActivityPreview.class).setup().get();
        assertEquals(2, ((ViewPager) freePreview.findViewById(R.id.previewViewPager)).getAdapter().getCount());
    }

    @Test
    public void aRightToLeftPreviewOpensOnItsFirstPageAtTheRightAndEndsWithItsBuyPageAtTheLeft() {
        startHome();
        Issue issue = (Issue) grid(R.id.homepage_gridView).getAdapter().getItem(0);
        // IsRtl is set by reflection on the store's January issue before the preview starts.
        ReflectionHelpers.setField(issue, "IsRtl", true);
        ActivityPreview.start(home, issue, new Magazine(issue), false, issue.PreviewPages.get(0), null);
        ViewPager pages = started(home, ActivityPreview.class).setup().get().findViewById(R.id.previewViewPager);
        // the four preview pages, then the buy page, laid out from right to left
        assertEquals(4, pages.getCurrentItem());
        pages.setCurrentItem(0);
        await(() -> endOfPreview(pages) != null);
    }

    /**
     * Scans only the pager's current children, since it holds just the pages built so far; returns
     * null until the buy page is built.
     */
    private static EndOfPreviewView endOfPreview(ViewPager pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i) instanceof EndOfPreviewView) {
                return (EndOfPreviewView) pages.getChildAt(i);
            }
        }
        return null;
    }
}
