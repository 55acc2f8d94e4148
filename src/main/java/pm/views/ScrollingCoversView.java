/*
 * A titled, horizontally scrolling row of issue covers loaded page by page from the store.
 * setCategory clears any earlier list and requests the first page of that category. Each non-empty
 * answer is appended, capped at 500 issues, priced for display and shown, and the endless-scroll
 * listener requests further pages as the user nears the end. Only the featured-category type
 * actually loads pages; other types are recorded but send no request. Answers are dropped unless
 * the view is still showing the same category, so a late response for an earlier category cannot
 * mix into the list.
 */
package pm.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.IssueApi;
import billing2.PriceFormatter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import pm.adapters.EndlessScrollListener;
import pm.adapters.IssueCardAdapter2;
import pm.listeners.HomeCallback;

public class ScrollingCoversView extends FrameLayout {
    /**
     * Only FEATURED_CATEGORY drives loading in this class.
     */
    public enum CoversType { FEATURED_CATEGORY, FEATURED_SUB_CATEGORY, USER_LATEST_ISSUES, mType, FEATURED_ISSUES }

    private TextView heading;
    private TextView subheading;
    private Button seeAllButton;
    private LinearLayout headingRoot;
    private RecyclerView recycler;
    private LinearLayoutManager layoutManager;

    private HomeCallback listener;
    /**
     * Set by loadType before any request; the response and scroll listeners read it later to
     * decide whether to accept or ask for more pages.
     */
    private CoversType type;

    private ArrayList<Issue> issues;
    private IssueCardAdapter2<Issue> adapter;

    private int categoryId, subCategoryId;

    public ScrollingCoversView(Context context, HomeCallback listener) {
        super(context);
        this.listener = listener;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_scrolling_covers, this, true);
        heading = (TextView) findViewById(R.id.view_scrolling_covers_textview_heading);
        subheading = (TextView) findViewById(R.id.view_scrolling_covers_textview_subheading);
        seeAllButton = (Button) findViewById(R.id.view_scrolling_covers_button_see_all);
        headingRoot = (LinearLayout) findViewById(R.id.view_scrolling_covers_heading_root);

        recycler = (RecyclerView) findViewById(R.id.view_scrolling_covers_recyclerview);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycler.setLayoutManager(layoutManager);
    }

    public void setListener(HomeCallback listener) {
        this.listener = listener;
    }

    public void setTitles(String title, String subTitle) {
        heading.setText(title);
        if (subTitle == null) {
            subheading.setVisibility(GONE);
        } else {
            subheading.setText(subTitle);
            subheading.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String title) {
        setTitles(title, null);
    }

    /**
     * Records the type even when it triggers no request, e.g. setSubCategory stores its id and
     * type but loads nothing.
     */
    private void loadType(CoversType type, int page) {
        this.type = type;
        switch (this.type) {
            case FEATURED_CATEGORY:
                loadPage(categoryId, page);
                break;
            default:
                break;
        }
    }

    public void setType(CoversType type) {
        loadType(type, 1);
    }

    public void setCategory(StoreCategory storeCategory) {
        // A first call finds issues null and has nothing to clear; later calls empty the list and
        // drop the adapter, so the next page builds a new one.
        if (issues != null) {
            issues.clear();
            recycler.setAdapter(null);
            adapter = null;
        }
        categoryId = storeCategory.Id;
        loadType(CoversType.FEATURED_CATEGORY, 1);
    }

    public void setSubCategory(int subCategoryId) {
        this.subCategoryId = subCategoryId;
        loadType(CoversType.FEATURED_SUB_CATEGORY, 1);
    }

    private void loadPage(final int categoryId, int page) {
        // This view counts pages from 1, the store from 0.
        IssueApi.getInstance(getContext()).getCategoryIssues(getContext(), categoryId, page - 1, 11, 30, new Response.Listener<GetIssueMagazine>() {
            @Override
            public void onResponse(GetIssueMagazine magIssue) {
                // Empty or malformed answers are ignored, as are answers that arrive after the
                // type or category has changed; the captured categoryId is the one the request was
                // sent for.
                if (magIssue != null
                        && magIssue.value != null
                        && magIssue.value.size() > 0
                        && type == CoversType.FEATURED_CATEGORY
                        && ScrollingCoversView.this.categoryId == categoryId) {
                    appendIssues(true, magIssue.value);
                }
            }
        }, new Response.ErrorListener() {
            // A failed page leaves the row unchanged.
            @Override
            public void onErrorResponse(VolleyError apiError) {
            }
        }, false);
    }

    private void resetSubCategory(int subCategoryId) {

    }

    private void releaseResources() {

    }

    private void onPageEnd() {

    }

    private void appendIssues(boolean showRanking, ArrayList<Issue> issues) {
        if (this.issues == null) {
            this.issues = new ArrayList<>();
        }
        this.issues.addAll(issues);
        // Caps the list at 500 by dropping everything past index 499, e.g. 490 held plus 30 new
        // keeps 500.
        if (this.issues.size() > 500) {
            this.issues.subList(500, this.issues.size()).clear();
        }
        // Recomputes the display price of every held issue on each page, not just the new ones.
        for (Issue issue : this.issues) {
            issue.humanPrice = PriceFormatter.getHumanPrice(getContext(), issue.AndroidInAppPurchaseString);
        }
        if (recycler != null) {
            // The adapter and scroll listener are created on the first non-empty page, and again
            // after the list was cleared. Later pages only refresh the items.
            if (adapter == null) {
                adapter = new IssueCardAdapter2<Issue>(getContext(), this.issues, IssueCardAdapter2.ItemType.ISSUES, false,
                        new IssueCardAdapter2.OnCardClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                // Looks the tapped issue up in the current list at click time.
                                listener.loadIssueCover(ScrollingCoversView.this.issues.get(position), null);
                            }
                        });
                recycler.setOnScrollListener(new EndlessScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        // Stops requesting once the reported item count reaches 500, the same cap
                        // appendIssues applies.
                        if (totalItemsCount < 500) {
                            loadType(type, page);
                        }
                    }
                });
                recycler.setAdapter(adapter);
            } else {
                adapter.setItems(this.issues);
            }
        }
    }

    public void clearIssues() {
        // Dropping the adapter makes the next appended page create a new adapter and scroll
        // listener.
        recycler.setAdapter(null);
        adapter = null;
        if (issues != null) {
            issues.clear();
        }
    }
}
