/*
 * Shows a library-style home with the store hidden: it builds a Magazine from string resources,
 * sets the subtitle and description, then leaves view creation to BaseLibraryIssuesFragment.
 * Magazine and issue clicks do nothing here.
 */
package ui.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.thebestyou.bestyou.R;

public class StoreHomeFragment extends BaseLibraryIssuesFragment {

    public static StoreHomeFragment newInstance() {
        return new StoreHomeFragment();
    }

    public StoreHomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        // Only the guid, the app name and the numeric title id are filled. title_id must parse as
        // an integer, or Integer.valueOf throws NumberFormatException before any view exists.
        magazine = new Magazine(
                getString(R.string.guid),
                getString(R.string.app_name),
                "",
                "",
                Integer.valueOf(getString(R.string.title_id)),
                "",
                "",
                "",
                "",
                "");

        storeVisible = false;
        subtitle = getString(R.string.app_name);
        description = getString(R.string.guid);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onMagazineClicked(View v, Magazine magazine) {
    }

    @Override
    public void onIssueClicked(View v, Issue issue) {
    }
}
