/*
 * Shows the issues of a single magazine, which is passed in through the fragment arguments as a
 * Parcelable. onCreateView and onResume both read it back and fill the base class fields
 * (magazine, store flag, subtitle, description) before calling the base method, so the base code
 * sees them set. The store menu action sends the user to the magazine's page in the home activity.
 */
package pm.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.thebestyou.bestyou.R;

import pm.ui.activities.ActivityPmHome;
import ui.drawer.NavigationDrawerBase;
import ui.store.BaseLibraryIssuesFragment;

public class MagazineFragment extends BaseLibraryIssuesFragment {

    private static final String MAGAZINE_KEY = "magazine";
    private ActivityPmHome homeActivity;


    /**
     * Use this factory rather than the constructor; onCreateView and onResume read the magazine
     * back from these arguments and would fail without it.
     */
    public static MagazineFragment newInstance(Magazine mag) {
        MagazineFragment f = new MagazineFragment();
        Bundle args = new Bundle();
        args.putParcelable(MAGAZINE_KEY, mag);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        homeActivity = (ActivityPmHome) activity;
    }

    @Override
    public void onResume() {
        homeActivity.selectNavItem(NavigationDrawerBase.NavItem.LIBRARY);

        // Filled again on each resume, before super.onResume, so the base class sees the magazine
        // and labels when it runs.
        super.magazine = getArguments().getParcelable(MAGAZINE_KEY);
        super.storeVisible = true;
        super.subtitle = magazine.getName();
        super.description = magazine.getTitleGuid();

        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(magazine.getName());

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.context = getActivity();
        // The same fields are set here because the base view may be built before onResume runs;
        // context must also be set before the base inflates.
        super.magazine = getArguments().getParcelable(MAGAZINE_KEY);
        super.storeVisible = true;
        super.subtitle = magazine.getName();
        super.description = magazine.getTitleGuid();

        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(magazine.getName());

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_store) {
            // Opens the magazine's page in the host activity and consumes the menu event.
            homeActivity.showMagazinePage(magazine, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Magazine getMagazine() {
        return super.magazine;
    }
}
