/*
 * Shows a grid of other titles by the same publisher, each opening its store listing when tapped.
 * On creation the layout is wired up, then an asynchronous fetch runs by this app's guid string.
 * The response either fills the grid through PublisherTitlesAdapter or swaps the grid for a
 * message. publisherMagazines is shared between the adapter and the click listener once titles
 * arrive. Until then the progress view stands in for the empty grid.
 */
package ui.activities;

import analytics.AnalyticsTracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import api.IssueApi;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetPublisherTitles;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import ui.adapters.SubscriptionInfoHolder;
import ui.drawer.NavigationCallback;
import ui.drawer.NavigationDrawerBase.NavItem;

public class ActivityMoreFromPublisher extends BaseActivity implements NavigationCallback {

    /**
     * Referral source passed with every store opening from this screen.
     */
    public static final String EXTRA_SOURCE_INAPP = "inapp_morefrompublisher";

    private GridView gridView;
    private TextView messageText;
    private View pocketMagsHeader;
    private Button pocketMagsButton;

    /**
     * Remains null until titles are shown. The grid's click listener indexes into it by position.
     */
    private ArrayList<Magazine> publisherMagazines;
    private Context context;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ActivityMoreFromPublisher.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_from_pub);
        context = this;
        initViews();
        loadPublisherTitles();
        AnalyticsTracker.getInstance(context).trackScreen("More From This Publisher");
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.moreFromPubGridView);
        // While the grid has no adapter or no items, the progress view is shown in its place.
        gridView.setEmptyView(findViewById(R.id.moreFromPubProgress));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                try {
                    // Any failure in opening the listing is printed and then ignored, so a tap
                    // never crashes the screen.
                    AppStoreHelper.openStoreListingWithReferral(context, publisherMagazines.get(position).getAppLink(context), EXTRA_SOURCE_INAPP);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        messageText = (TextView) findViewById(R.id.moreFromPubText);

        pocketMagsHeader = findViewById(R.id.more_from_pub_pocketmags_header);
        pocketMagsButton = (Button) findViewById(R.id.more_from_pub_button_pm);
        pocketMagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppStoreHelper.openNewsstandStore(context, EXTRA_SOURCE_INAPP);
            }
        });

        // Enables the up arrow, which onOptionsItemSelected treats as finish.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // ====================================================
    // Fetch publisher titles
    // ====================================================

    /**
     * Fetch the mags from the same publisher as this.
     */
    private void loadPublisherTitles() {
        // Titles are requested for the guid string resource. Either listener below may run once
        // the request completes.
        IssueApi.getInstance(context).fetchPublisherTitles(
                context,
                getString(R.string.guid),
                new Response.Listener<GetPublisherTitles>() {

                    @Override
                    public void onResponse(GetPublisherTitles response) {
                        // A null response counts as a loading error. A present response with no
                        // value, or with an empty title list, means the publisher has no other
                        // apps.
                        if (response != null) {
                            if (response.value != null) {
                                if (response.value.PublisherTitlesInfo != null
                                        && response.value.PublisherTitlesInfo.size() > 0) {
                                    showPublisherTitles(response);

                                } else {
                                    showMessage(R.string.error_no_more_apps_available);
                                }

                            } else {
                                showMessage(R.string.error_no_more_apps_available);
                            }

                        } else {
                            showMessage(R.string.error_loading_apps);
                        }
                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or parsing failure reported by the request shows the same
                        // loading error as a null response.
                        showMessage(R.string.error_loading_apps);
                    }

                });
    }

    private void showPublisherTitles(GetPublisherTitles response) {


        // Matches are collected first and removed after the loop, because removing inside the
        // for-each would disturb the iteration.
        ArrayList<Magazine> magsToRemove = new ArrayList<>();

        for (Magazine pubTitleInfo : response.value.PublisherTitlesInfo) {

            try {
                // A title is dropped when it has no app link, since tapping it would have nowhere
                // to go.
                if (pubTitleInfo.getAppLink(context) == null) {
                    magsToRemove.add(pubTitleInfo);

                } else {
                    // The title whose id matches this app's own title_id resource is also dropped,
                    // so the app does not list itself.
                    if (pubTitleInfo.getTitleId() == Integer.valueOf(getString(R.string.title_id))) {
                        magsToRemove.add(pubTitleInfo);
                    }

                }

            } catch (Exception ex) {
                // If a check throws, for example when title_id is not a number, the title is kept
                // and the loop moves on.
                ex.printStackTrace();
            }
        }
        response.value.PublisherTitlesInfo.removeAll(magsToRemove);


        // If every title was filtered out, the no-more-apps message is shown rather than an empty
        // grid.
        if (response.value.PublisherTitlesInfo.size() == 0) {
            showMessage(R.string.error_no_more_apps_available);

        } else {
            // The filtered list is shared by reference with both the adapter and the click
            // listener, so grid positions line up with list indexes.
            publisherMagazines = response.value.PublisherTitlesInfo;
            gridView.setAdapter(new PublisherTitlesAdapter(context, publisherMagazines));
            if (shouldShowHeader()) {
                showPocketMagsHeader();
            }
        }
    }

    private void showPocketMagsHeader() {
        if (pocketMagsHeader != null) {
            pocketMagsHeader.setVisibility(View.VISIBLE);
        }
    }

    private boolean shouldShowHeader() {
        // Tablets never show the header. On other devices it needs at least two remaining titles,
        // so a single title gives false.
        return AppUtils.isTablet(context) ? false : (publisherMagazines.size() > 1);
    }

    private void showMessage(int errorMessage) {
        // The progress view is hidden explicitly, because it is the grid's empty view and would
        // otherwise stay visible.
        gridView.setVisibility(View.GONE);

        messageText.setText(errorMessage);
        messageText.setVisibility(View.VISIBLE);

        findViewById(R.id.moreFromPubProgress).setVisibility(View.GONE);
    }

    @Override
    public boolean onNavigationItemSelected(NavItem navigationItem) {
        // This screen handles no drawer items, so none closes the drawer.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The up arrow closes this screen. Other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // ====================================================
    // Adapter class
    // ====================================================

    private static class PublisherTitlesAdapter extends BaseAdapter {

        private ArrayList<Magazine> magazines;
        private ImageLoader imageLoader;
        private LayoutInflater inflater;

        /**
         * The list is held by reference, not copied, so getCount follows the caller's list.
         */
        public PublisherTitlesAdapter(Context context, ArrayList<Magazine> pubList) {
            magazines = pubList;

            imageLoader = ImageLoader.getInstance(context, 1, false);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list gives an empty grid.
            return magazines == null ? 0 : magazines.size();
        }

        @Override
        public Object getItem(int arg0) {
            // No item object or id is offered. The click listener looks titles up by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PublisherViewHolder holder;

            // Row views are inflated only when none is recycled. The child views are looked up
            // once and kept in a holder tag for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.card_more_from_pub, parent, false);

                holder = new PublisherViewHolder();
                holder.coverImage = (ImageView) convertView.findViewById(R.id.moreFromPubRowImage);
                holder.titleText = (TextView) convertView.findViewById(R.id.moreFromPubRowTitleText);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.moreFromPubRowDescriptionText);

                convertView.setTag(holder);

            } else {
                holder = (PublisherViewHolder) convertView.getTag();
            }

            // On a recycled row, any cover load still pending for its previous title is cancelled.
            // This keeps an old cover from landing on the new one.
            if (holder.coverLoad != null) {
                holder.coverLoad.cancel();
            }

            // The returned load handle is kept so a later reuse of this row can cancel it.
            holder.coverLoad = imageLoader.load(magazines.get(position).getLowCoverUrl(), holder.coverImage, false);
            holder.titleText.setText(magazines.get(position).getName());
            holder.descriptionText.setText(magazines.get(position).getTitleSynopsis());

            return convertView;
        }

        // ====================================================
        // View holder
        // ====================================================

        class PublisherViewHolder extends SubscriptionInfoHolder {
            /**
             * Child views found once when a row is inflated.
             */
            ImageView coverImage;
            TextView titleText;
            TextView descriptionText;
        }

    }
}
