/*
 * A titled, horizontally scrolling row of home-page cards. Every constructor inflates the row
 * layout and sizes the recycler. Later, bind(item) fills the heading, shows or hides the see-more
 * button depending on whether the item has a store category, and calls bindAdapter, which builds a
 * card adapter matching the item's type. The callback set through setListener is handed to that
 * adapter and is also called when the heading is tapped, so it should be in place before bind.
 * Subclasses reach the recycler, callback and bound item through protected fields and can replace
 * bindAdapter and getItemHeight.
 */
package pm.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.thebestyou.bestyou.R;

import pm.adapters.HomeCardAdapter;
import pm.adapters.HomeViewItem;
import pm.listeners.HomeCallback;

public class FeaturedListView extends LinearLayout {
    private TextView heading;
    private TextView subheading;
    private Button seeMoreButton;
    private LinearLayout titleRoot;
    protected RecyclerView recycler;

    protected HomeCallback listener;
    protected HomeViewItem item;
    /**
     * Zero means not yet resolved; getItemHeight then reads it from resources.
     */
    private int itemHeight = 0;

    public FeaturedListView(Context context) {
        super(context);
        init();
    }

    public FeaturedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeaturedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setListener(HomeCallback listener) {
        this.listener = listener;
    }

    /**
     * Sharing one pool among several rows lets RecyclerView reuse card views across them.
     */
    public void setRecycledViewPool(RecyclerView.RecycledViewPool recycledViewPool) {
        if (recycler != null) {
            recycler.setRecycledViewPool(recycledViewPool);
        }
    }

    public void bind(HomeViewItem item) {
        this.item = item;
        setTitles(item.title, item.subtitle);
        if (item.storeCategory != null) {
            seeMoreButton.setVisibility(VISIBLE);
            titleRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at tap time, so after a later bind the tap opens the newest
                    // item's category.
                    listener.onStoreCategoryClicked(FeaturedListView.this.item.storeCategory);
                }
            });
        } else {
            seeMoreButton.setVisibility(GONE);
            titleRoot.setOnClickListener(null);
        }
        bindAdapter();
    }

    public int getItemHeight() {
        // Resolved lazily on first use and then cached; it is already needed during construction,
        // when initViews sizes the recycler.
        if (itemHeight == 0) {
            itemHeight = getResources().getDimensionPixelSize(R.dimen.pm_card_home_height);
        }
        return itemHeight;
    }

    /**
     * Passing 0 makes the following getItemHeight call fall back to the resource height. The
     * recycler gets the new height but keeps full width.
     */
    public void setItemHeight(int viewHeight) {
        this.itemHeight = viewHeight;
        recycler.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getItemHeight()));
    }

    public void setTitles(String title, String subTitle) {
        heading.setText(title);
        // A null subtitle hides its line entirely; any other value, empty included, is shown.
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

    private void init() {
        initViews();
    }

    private void initViews() {
        // Attaches the inflated layout directly to this LinearLayout, so the lookups below find
        // its children.
        LayoutInflater.from(getContext()).inflate(R.layout.pm_homepage_featured_scrolling_list, this, true);
        heading = (TextView) findViewById(R.id.pm_featured_textview_heading);
        subheading = (TextView) findViewById(R.id.pm_featured_textview_subheading);
        seeMoreButton = (Button) findViewById(R.id.pm_featured_button_seemore);
        titleRoot = (LinearLayout) findViewById(R.id.pm_featured_title_root);
        recycler = (RecyclerView) findViewById(R.id.pm_featured_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recycler.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds the card gap to the right of every card, so cards are spaced evenly along
                // the row.
                outRect.right = getResources().getDimensionPixelSize(R.dimen.gridview_card_padding);
            }
        };
        recycler.addItemDecoration(itemDecoration);
        recycler.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getItemHeight()));
    }

    protected void bindAdapter() {
        // Reads item, so it runs only after bind has stored one. A type outside the three cases
        // sets no adapter and leaves any earlier one in place.
        switch (item.getType()) {
            case HomeViewItem.TYPE_ISSUES:
                // Issue rows prepare the issue cache for the list before the adapter is created.
                pm.cache.IssueCache.prepare(item.issues);
                HomeCardAdapter<Issue> issueAdapter = new HomeCardAdapter<Issue>(getContext(), item.issues,
                        HomeCardAdapter.ItemType.ISSUES, item.showHeader, listener, false);
                recycler.setAdapter(issueAdapter);
                break;
            case HomeViewItem.TYPE_MAGAZINES:
                HomeCardAdapter<Magazine> magazineAdapter = new HomeCardAdapter<Magazine>(getContext(),
                        item.magazines, HomeCardAdapter.ItemType.TITLE, item.showHeader, listener, true);
                recycler.setAdapter(magazineAdapter);
                break;
            case HomeViewItem.TYPE_RECOMMENDED:
                HomeCardAdapter<RecommendedTitle> recommendedAdapter = new HomeCardAdapter<RecommendedTitle>(getContext(),
                        item.recommendedTitles, HomeCardAdapter.ItemType.RECOMMENDED_TITLE, item.showHeader, listener, false);
                recycler.setAdapter(recommendedAdapter);
                break;
        }
    }
}
