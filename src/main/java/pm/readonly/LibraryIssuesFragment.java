/*
 * Shows the issue list for one magazine, or for the latest issues when the "keyislatestissues"
 * argument is true, on top of the inherited issue list. newInstance and the hosting activity's
 * intent extras both supply the same two argument keys. onCreateView reads those keys and sets the
 * inherited fields before handing off to the base view setup. Menu choices go to the host
 * activity's store, the settings screen or a help dialog. onPrepareOptionsMenu decides whether
 * store and settings show, from the list mode and two app-store flags.
 */
package pm.readonly;

import analytics.AnalyticsTracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.thebestyou.bestyou.R;

import support.SupportContact;
import ui.activities.ActivityWebView;
import ui.preferences.SettingsActivity;
import ui.store.BaseLibraryIssuesFragment;

/**
 * Issue list for one magazine, or for latest issues across titles when "keyislatestissues" is
 * true. The host activity must be a PMLibraryIssues, because onAttach casts it without a check.
 */
public class LibraryIssuesFragment extends BaseLibraryIssuesFragment {

    /**
     * Set in onAttach and used only to open the store; it stays null until the fragment is
     * attached.
     */
    private PMLibraryIssues libraryIssuesActivity;

    /**
     * Packs the two arguments that onCreateView reads; with isLatestIssues true the magazine is
     * never read and may be null.
     */
    public static LibraryIssuesFragment newInstance(boolean isLatestIssues, Magazine magazine) {
        LibraryIssuesFragment f = new LibraryIssuesFragment();
        Bundle b = new Bundle();
        b.putBoolean("keyislatestissues", isLatestIssues);
        b.putParcelable("magobj", magazine);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        libraryIssuesActivity = (PMLibraryIssues) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited fields assigned here are in place before the base onCreateView runs at the
        // end of this method.
        storeVisible = true;
        hostActivity = getActivity();

        // Defaults to false when the key is absent, as with arguments built by
        // PMLibraryIssues.launchIssues, which only puts "magobj".
        showLatestIssues = getArguments().getBoolean("keyislatestissues", false);

        if(showLatestIssues) {
            AnalyticsTracker.getInstance(hostActivity).trackScreen("My Latest Issues");
        } else {
            // In single-magazine mode "magobj" must hold a Magazine, because getName is called on
            // it right away. Its name becomes the subtitle and action bar title, and its title
            // GUID becomes the description.
            magazine = (Magazine) getArguments().getParcelable("magobj");
            subtitle = magazine.getName();
            description = magazine.getTitleGuid();
            ((BaseActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((BaseActivity)getActivity()).getSupportActionBar().setTitle(subtitle);
            AnalyticsTracker.getInstance(hostActivity).trackScreenWithMagazine("Library Issues", magazine);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only layouts that contain a drawer get it locked closed; the null check lets layouts
        // without one pass.
        DrawerLayout drawerLayout = (DrawerLayout) getView().findViewById(R.id.drawer_layout);
        if(drawerLayout != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("magobj", magazine);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        // In latest-issues mode magazine is never set, but onPrepareOptionsMenu hides the store
        // item then, so this branch only runs with a magazine.
        if (item.getItemId() == R.id.menu_store) {
            libraryIssuesActivity.openStore(magazine, false);
        } else if (item.getItemId() == R.id.menu_settings) {
            SettingsActivity.open(hostActivity);
        } else if (item.getItemId() == R.id.menu_help) {
            showHelpDialog("http://www.readerstore.example/information/amazon/help.htm");
        } else {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The store item is hidden in latest-issues mode or when either app-store flag is on. The
        // settings item is forced visible only when either flag is on; otherwise it keeps the
        // state the inherited menu gave it.
        if (showLatestIssues || AppStoreHelper.isLegacyReaderAllowed(hostActivity) || AppStoreHelper.isSpecialFeatureEnabled(hostActivity)) {
            menu.findItem(R.id.menu_store).setVisible(false);
        }

        if (AppStoreHelper.isLegacyReaderAllowed(hostActivity) || AppStoreHelper.isSpecialFeatureEnabled(hostActivity)) {
            menu.findItem(R.id.menu_settings).setVisible(true);
        }
    }

    /**
     * The per-item option buttons do nothing on this screen.
     */
    @Override public void onMagazineOptionsClick(View view, Magazine magazine) {}
    @Override public void onIssueOptionsClick(View view, Issue issue) {}

    /**
     * Lists the entries of R.array.helpdialog: index 0 opens url in the in-app web view, index 1
     * opens the support contact screen, and any other index does nothing.
     */
    protected void showHelpDialog(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setTitle(R.string.menu_help_faqs).setItems(R.array.helpdialog,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // Help
                                ActivityWebView.open(hostActivity, url);
                                break;
                            case 1:
                                SupportContact.open(hostActivity);
                            default:
                                break;
                        }
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

}
