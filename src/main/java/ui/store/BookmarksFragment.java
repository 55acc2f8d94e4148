/*
 * Shows bookmarked issues in a two-pane layout. It reads the bookmarks from the local database
 * into a list, and when an entry is picked it fetches the magazine's issue list over the network,
 * finds the issue whose Guid matches the bookmark and shows a BookmarkListFragment for it in the
 * right pane. Loading runs in onActivityCreated and again on each reloadBookmarks call, and the
 * first entry is opened automatically after each load.
 */
package ui.store;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.database.DatabaseHelper;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import callbacks.BookmarksRefreshListener;
import pm.adapters.BookmarkAdapter;

public class BookmarksFragment extends Fragment implements BookmarksRefreshListener {
    private SlidingPaneLayout slidingPane;
    private ListView issueList;
    private Context context;
    /**
     * Replaced on every load; list clicks and openBookmark index into it by position, so positions
     * match the adapter built from it.
     */
    private ArrayList<PMBookmarkIssue> bookmarks;
    private HyperlinkFetcher bookmarkManager;
    private FrameLayout rightPane;
    /**
     * True until the first issue fragment is shown, so the pane is opened automatically only once.
     */
    private boolean firstOpen = true;
    private ProgressBar loadingBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pm_bookmarks, container, false);

        bindViews(v);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Context and bookmarkManager are set here, after onCreateView has bound the views,
        // because loadBookmarks needs both.
        context = this.getActivity();

        bookmarkManager = HyperlinkFetcher.getInstance(context);

        ((BaseActivity) this.getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        loadBookmarks();
    }

    private void bindViews(View v) {

        slidingPane = (SlidingPaneLayout) v.findViewById(R.id.sliding_pane_layout);

        issueList = (ListView) v.findViewById(R.id.pmBookmarksIssueList);
        issueList.setEmptyView(v.findViewById(R.id.empty));
        issueList.setOnItemClickListener(new BookmarkClickListener());

        slidingPane.setPanelSlideListener(new PaneSlideListener());
        // Container for the selected issue's fragment
        rightPane = (FrameLayout) v.findViewById(R.id.right_pane);
        // Hidden until showIssue places a fragment in it.
        rightPane.setVisibility(View.GONE);

        // Enable drop shadow
        slidingPane.setShadowResourceLeft(R.drawable.shadow_rtl);
        slidingPane.setShadowResourceRight(R.drawable.shadow_rtl);

        // Color the sliding drawer "fade" area
        slidingPane.setSliderFadeColor(Color.argb(150, 229, 229, 229));

        loadingBar = (ProgressBar) v.findViewById(R.id.pm_bookmarks_loading);
    }

    private void loadBookmarks() {
        loadingBar.setVisibility(View.VISIBLE);
        // The database is opened and closed around a single read.
        DatabaseHelper db = new DatabaseHelper(context);

        db.open();
        bookmarks = db.getBookmarkIssues();
        db.close();

        // A null result clears the list, hides the right pane and opens the sliding pane so the
        // empty view shows; otherwise the first bookmark is opened automatically.
        if ((bookmarks != null)) {
            BookmarkAdapter adapter = new BookmarkAdapter(context, bookmarks, false);

            issueList.setAdapter(adapter);

            openBookmark(0);

        } else {
            issueList.setAdapter(null);
            rightPane.setVisibility(View.GONE);
            slidingPane.openPane();
        }
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void reloadBookmarks() {
        loadBookmarks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Home while the pane is closed is consumed with no further action; any other item, or
        // Home with the pane open, goes to the base class.
        if (item.getItemId() == android.R.id.home && !slidingPane.isOpen()) {

            handled = true;
        } else {
            if (item.getItemId() == android.R.id.home && slidingPane.isOpen()) {
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private class BookmarkClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openBookmark(position);

            slidingPane.closePane();
        }
    }

    public void openBookmark(final int position) {
        final Magazine magazine = AppStoreHelper.createMagazineInfo(getActivity());

        try {
            // Each open fetches the magazine's full issue list, then shows the first issue whose
            // Guid equals the bookmark's issueGuid. A null response, no match or a request error
            // leaves the right pane as it was, and exceptions thrown while starting the request
            // are only printed.
            bookmarkManager.getIssues(context, magazine, new Response.Listener<GetIssues>() {
                @Override
                public void onResponse(GetIssues response) {

                    if (response != null && (response.getIssuesArray(magazine) != null)) {
                        for (Issue issue : response.getIssuesArray(magazine)) {
                            // The position is read when the response arrives, so if bookmarks was
                            // reloaded in the meantime, it indexes the new list.
                            if (issue.Guid.equals(bookmarks.get(position).issueGuid)) {
                                showIssue(issue);

                                break;
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showIssue(Issue issue) {
        try {
            rightPane.setVisibility(View.VISIBLE);
            BookmarkListFragment fragment = (BookmarkListFragment) getChildFragmentManager().findFragmentById(R.id.right_pane);

            // Identity check: the fragment is kept only when it holds this exact Issue object; an
            // equal but separate object still causes a replace.
            if ((fragment == null) || fragment.issue != issue) {
                fragment = BookmarkListFragment.newInstance(issue);

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.right_pane, fragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
                if (firstOpen) {
                    slidingPane.openPane();
                    firstOpen = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private class PaneSlideListener extends SlidingPaneLayout.SimplePanelSlideListener {

        @Override
        public void onPanelOpened(View panel) {
        }

        @Override
        public void onPanelClosed(View panel) {
        }
    }
}
