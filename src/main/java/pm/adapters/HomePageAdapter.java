/*
 * Drives the home screen RecyclerView from a list of HomeViewItem entries, each shown by one of
 * four custom views. getItemViewType reads each item's view type, and onCreateViewHolder builds
 * the matching view inside a GenericViewHolder. onBindViewHolder casts the holder back and fills
 * the view from the item. Issue-list rows are bound straight from the item; every other row
 * chooses its content by the item's separate getType value, so an item's type and view type must
 * agree with the view created for it. All FeaturedListView rows share one RecycledViewPool.
 */
package pm.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;
import pm.listeners.HomeCallback;
import pm.views.FeaturedIssuesView;
import pm.views.FeaturedListView;
import pm.views.HomeBanner;
import pm.views.RegisterCard;

import java.util.ArrayList;

public class HomePageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "PmHomePageRecyclerAdapter";
    /**
     * Given to both list views when they are created and to banner views on each bind, so clicks
     * from those rows reach the same receiver.
     */
    private final HomeCallback callback;

    /**
     * Created once here and set on each FeaturedListView at bind time, so the nested lists reuse
     * child views among themselves instead of each keeping its own pool.
     */
    private RecyclerView.RecycledViewPool recycledViewPool;
    private Context context;
    /**
     * May be null, in which case getItemCount reports an empty list; replaced as a whole by
     * setItems.
     */
    private ArrayList<HomeViewItem> homeViewItems;

    public HomePageAdapter(Context context, ArrayList<HomeViewItem> homeViewItems, HomeCallback callback) {
        this.context = context;
        this.homeViewItems = homeViewItems;
        this.callback = callback;
        recycledViewPool = new RecyclerView.RecycledViewPool();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GenericViewHolder holder = null;
        // Each view is built in code with the adapter's context; a viewType not listed here leaves
        // holder null, and that null is what gets returned.
        switch (viewType) {
            case HomeViewItem.VIEW_TYPE_ISSUES:
                FeaturedListView list = new FeaturedListView(context);
                list.setListener(this.callback);
                holder = new GenericViewHolder(list, parent);
                break;
            case HomeViewItem.VIEW_TYPE_ITEM:
                HomeBanner bannerView = new HomeBanner(context);
                holder = new GenericViewHolder(bannerView, parent);
                break;
            case HomeViewItem.VIEW_TYPE_CAROUSEL:
                RegisterCard registerCard = new RegisterCard(context);
                holder = new GenericViewHolder(registerCard, parent);
                break;
            case HomeViewItem.VIEW_TYPE_FEATURED_ISSUES:
                FeaturedIssuesView featuredIssuesView = new FeaturedIssuesView(context);
                featuredIssuesView.setListener(this.callback);
                holder = new GenericViewHolder(featuredIssuesView, parent);
                break;

        }
        return holder;
    }

    @Override
    public int getItemCount() {
        return this.homeViewItems == null ? 0 : this.homeViewItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        HomeViewItem item = this.homeViewItems.get(position);

        GenericViewHolder<FeaturedListView> listViewHolder = null;
        GenericViewHolder<HomeBanner> bannerViewHolder = null;
        GenericViewHolder<RegisterCard> registerViewHolder = null;
        GenericViewHolder<FeaturedIssuesView> listViewFeaturedIssueHolder = null;

        // Casting to a parameterised GenericViewHolder checks only the raw class at runtime, so
        // this catch fires only when the holder is not a GenericViewHolder at all; on failure the
        // matching local stays null.
        try {
            switch (item.getViewType()) {
                case HomeViewItem.VIEW_TYPE_ISSUES:
                    listViewHolder = (GenericViewHolder<FeaturedListView>) baseHolder;
                    break;
                case HomeViewItem.VIEW_TYPE_ITEM:
                    bannerViewHolder = (GenericViewHolder<HomeBanner>) baseHolder;
                    break;
                case HomeViewItem.VIEW_TYPE_CAROUSEL:
                    registerViewHolder = (GenericViewHolder<RegisterCard>) baseHolder;
                    break;
                case HomeViewItem.VIEW_TYPE_FEATURED_ISSUES:
                    listViewFeaturedIssueHolder = (GenericViewHolder<FeaturedIssuesView>) baseHolder;
                    break;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            TraceLog.error(TAG, "Tried to cast the wrong kind of holder");
        }

        // Issue-list rows are chosen by view type; all other items fall through to the getType
        // switch, which relies on the holder cast above having matched that type.
        if (item.getViewType() == HomeViewItem.VIEW_TYPE_ISSUES) {
            if (listViewHolder != null) {
                // The card height is set before bind so the nested list can size its cards for
                // this row.
                listViewHolder.getItemView().setItemHeight(context.getResources().getDimensionPixelSize(R.dimen.pm_card_home_height));
                listViewHolder.getItemView().setRecycledViewPool(recycledViewPool);
                listViewHolder.getItemView().bind(item);
            } else {
                TraceLog.error(TAG, "ListViewHolder is null");
            }
        } else {
            switch (item.getType()) {
                case HomeViewItem.TYPE_BANNER: {
                    TraceLog.verbose(TAG, "GetView Banner");
                    // A banner shows the item's first unowned issue under its store category, and
                    // a single issue shows that issue. A single magazine calls setHeading with
                    // title and subtitle instead of setTitle.
                    bannerViewHolder.getItemView().showIssueWithCategory(item.getFirstUnownedIssue(), callback, item.storeCategory);
                    bannerViewHolder.getItemView().setTitle(item.title);
                }
                break;
                case HomeViewItem.TYPE_SINGLE_ISSUE: {
                    TraceLog.verbose(TAG, "GetView Single Issue");
                    bannerViewHolder.getItemView().showIssue(item.singleIssue, callback);
                    bannerViewHolder.getItemView().setTitle(item.title);
                }
                break;
                case HomeViewItem.TYPE_SINGLE_MAGAZINE: {
                    TraceLog.verbose(TAG, "GetView Single Issue");
                    bannerViewHolder.getItemView().showMagazine(item.singleMagazine, callback);
                    bannerViewHolder.getItemView().setHeading(item.title, item.subtitle);
                }
                break;
                case HomeViewItem.TYPE_CAROUSEL: {
                    registerViewHolder.getItemView().setCallback(item.carouselData);
                    // The register card loads its issues using the parent RecyclerView's width as
                    // measured at bind time.
                    registerViewHolder.getItemView().loadIssues(context, registerViewHolder.getParentView().getWidth());
                }
                break;
                case HomeViewItem.TYPE_FEATURED_ISSUES: {
                    listViewFeaturedIssueHolder.getItemView().bind(item);
                    listViewFeaturedIssueHolder.getItemView().setTitle(item.title);
                }
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return this.homeViewItems == null ? 0 : this.homeViewItems.get(position).getViewType();
    }

    /**
     * Swaps the backing list reference and rebinds every row; nothing is diffed.
     */
    public void setItems(ArrayList<HomeViewItem> homeViewItems) {
        this.homeViewItems = homeViewItems;
        this.notifyDataSetChanged();
    }
}
