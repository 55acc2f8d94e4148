/*
 * Builds the shared home store view for the store-specific subclasses. It inflates the home
 * layout, binds its views, and then either shows already-held issues at once or shows the loading
 * overlay and starts loading. Only a fresh creation refreshes stale data, registers for push and
 * runs the first-launch hook; a recreated fragment restores its saved state instead.
 */
package ui.store;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.thebestyou.bestyou.R;

public abstract class BaseHomeFragment extends BaseStoreIssuesFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        showWelcome = true;
        context = getActivity();

        magazine = AppStoreHelper.createMagazineInfo(context);

        View v = inflater.inflate(R.layout.fragment_home_store, container, false);

        bindViews(v);

        // Start the loading blocks
        if (issues != null) {
            loadingOverlay.setVisibility(View.GONE);

            onIssuesLoaded();
        } else {
            loadingOverlay.setVisibility(View.VISIBLE);

            if (savedInstanceState == null) {
                refreshIfStale(false);

                registerForPush();
                subscribeOnFirstLaunch();
            } else {
                restoreState(savedInstanceState);
            }
        }

        return v;
    }

    protected abstract void registerForPush();

    protected abstract void subscribeOnFirstLaunch();

}
