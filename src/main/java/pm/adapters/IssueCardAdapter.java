/*
 * Fills list cards for a mix of issues and magazines, styled for one CardType fixed per adapter.
 * getView inflates or reuses a card, and buildViewData flattens the item at that position into a
 * CardViewData. The helpers then push flag, cover, title, subtitle and price into the
 * CardViewHolder. Text layout tweaks are applied only when a card is first inflated, which works
 * because the card type never changes for an adapter. Title cards look up a formatted store price
 * by SKU, while issue cards use ownership, free status and the issue's own price text.
 */
package pm.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import billing2.GooglePurchasingPricing;
import billing2.PriceFormatter;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.network.images.ImageRequester.ImageResponse;
import com.thebestyou.bestyou.R;
import pm.helpers.PmCardHelper;
import ui.cards.CardViewHolder;

import java.util.ArrayList;

/**
 * The type parameter does not steer behaviour; each item is examined with instanceof when it is
 * bound.
 */
public class IssueCardAdapter<T> extends BaseAdapter {

    private static final int INITIAL_TYPE = 0;

    protected LayoutInflater inflater;
    protected ArrayList<T> items;
    private Context context;

    private ImageLoader imageLoader;
    private GooglePurchasingPricing priceHelper;


    //data description
    private String priceLabelPrefix;
    private String popularWithText;
    private String topSellingText;
    /**
     * Set once in the constructor; decides both the one-time text layout in getView and which
     * pricing rule bindPrice applies.
     */
    private CardType itemType;
    /**
     * When true, titles are numbered from one by list position.
     */
    private boolean showRanking;

    public enum CardType {TITLE, ISSUES, RECOMMENDED_TITLE}

    /**
     * Pixel height requested for each cover load; the width passed alongside it is 0.
     */
    private int imageHeight;

    public IssueCardAdapter(Context context, ArrayList<T> items, CardType type, boolean showRanking) {
        this.showRanking = showRanking;
        this.itemType = type;
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance(context, 1, false);
        this.imageHeight = context.getResources().getDimensionPixelSize(R.dimen.card_issue_height);
        this.priceHelper = GooglePurchasingPricing.getInstance(this.context);

        // The trailing space lets a price string be appended directly after the prefix.
        priceLabelPrefix = context.getString(R.string.pm_from) + " ";
        popularWithText = context.getString(R.string.pm_card_popular_with);
        topSellingText = context.getString(R.string.pm_card_top_selling_magazine);


    }

    public void setItems(ArrayList<T> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Returns null here and 0 from getItemId for any position, so callers cannot look items up
     * through the adapter.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_pm_issuemagazine, parent, false);

            holder = new CardViewHolder(convertView);

            // Title cards hide the subtitle and fix the title at two lines. Recommended cards
            // shrink the subtitle and give it two lines under a one-line title. Issue cards keep
            // the layout defaults, and recycled views keep whatever was set here.
            if (itemType == CardType.TITLE) {
                holder.secondaryText.setVisibility(View.GONE);
                holder.primaryText.setMinLines(2);
                holder.primaryText.setMaxLines(2);
            } else if (itemType == CardType.RECOMMENDED_TITLE) {
                holder.secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_micro));
                holder.secondaryText.setSingleLine(false);
                holder.secondaryText.setMaxLines(2);
                holder.secondaryText.setMinLines(2);
                holder.primaryText.setMaxLines(1);
                holder.primaryText.setSingleLine(true);

            }
            convertView.setTag(holder);

        } else {
            holder = (CardViewHolder) convertView.getTag();
        }


        // Rebuilt on every bind; nothing is cached between calls.
        CardViewData viewData = buildViewData(items.get(position));

        loadFlag(viewData.countryCode, holder.flagImage);

        // The new handle is stored on the holder so the next bind of this card can cancel it.
        holder.coverLoad = loadCover(viewData.coverUrl, holder.coverLoad, holder.coverImage);

        setTitleText(viewData.title, position, holder.primaryText);
        setSubTitleText(viewData.name, holder.secondaryText);

        bindPrice(viewData.sku, viewData.free, viewData.owned, viewData.humanPrice, holder);
        return convertView;
    }

    private CardViewData buildViewData(final Object issueOrTitle) {
        CardViewData dataHolder = new CardViewData();

        // An Issue fills every field. A Magazine fills title, cover, country, subscription SKU and
        // id, but leaves name null unless it is a RecommendedTitle. Any other item yields a
        // CardViewData holding only default values.
        if (issueOrTitle instanceof Issue) {
            Issue issue = (Issue) issueOrTitle;

            dataHolder.title = issue.TitleName;
            dataHolder.name = issue.Name;
            dataHolder.coverUrl = issue.getLowCoverUrl();

            dataHolder.countryCode = issue.CountryCode;
            dataHolder.pricingTier = issue.PricingTier;
            dataHolder.humanPrice = issue.humanPrice;
            dataHolder.sku = issue.AndroidInAppPurchaseString;
            dataHolder.id = issue.Id;
            dataHolder.free = issue.isFree();
            dataHolder.owned = issue.isOwned();

        } else if (issueOrTitle instanceof Magazine) {
            Magazine title = (Magazine) issueOrTitle;

            dataHolder.title = title.getName();
            dataHolder.coverUrl = title.getLowCoverUrl();
            dataHolder.countryCode = title.CountryCode;
            dataHolder.sku = title.getBasicSubInAppString();
            dataHolder.id = title.getTitleId();

            // Checked inside the Magazine branch, so it applies only to items that are also a
            // Magazine. A referred name produces the popular-with text plus that name; otherwise
            // the top-selling text is used.
            if (issueOrTitle instanceof RecommendedTitle) {
                RecommendedTitle recommendedTitle = (RecommendedTitle) issueOrTitle;

                if (recommendedTitle.ReferredName != null) {
                    dataHolder.name = popularWithText + " " + recommendedTitle.ReferredName;
                } else {
                    dataHolder.name = topSellingText;
                }
            }
        }


        return dataHolder;
    }

    private void loadFlag(String countryCode, ImageView imageView) {
        PmCardHelper.loadFlag(context, countryCode, imageView);
    }

    private ImageResponse loadCover(final String coverUrl, ImageResponse coverLoad, ImageView coverImage) {
        // Cancelling the load still attached to this reused card keeps an older cover from landing
        // in it after the new one is requested.
        if (coverLoad != null) {
            coverLoad.cancel();
        }
        try {
            coverLoad = imageLoader.load(coverUrl, coverImage, false, 0, imageHeight);
        } catch (Exception e) {
            e.printStackTrace();
            coverLoad = null;
        }
        return coverLoad;
    }

    private void setTitleText(final String titleText, int position, TextView titleTextView) {
        String preString = "";
        if (showRanking) {
            // Position 0 becomes "1. ", so the first title reads "1. " followed by its name when
            // ranking is on.
            preString = (position + 1) + ". ";
        }
        titleTextView.setText(preString + titleText);
    }

    private void setSubTitleText(final String subTitleText, TextView subTitleTextView) {
        subTitleTextView.setText(subTitleText);
    }

    private void bindPrice(final String sku, final boolean free, final boolean owned, final String humanPrice, CardViewHolder holder) {
        // Every price-related view is reset first because cards are reused; without this, a
        // recycled card could keep an earlier price or visible buttons.
        holder.priceText.setText("");
        holder.printButton.setVisibility(View.GONE);
        holder.customButton.setVisibility(View.GONE);
        holder.overflowButton.setVisibility(View.GONE);
        holder.priceText.setVisibility(View.VISIBLE);
        holder.flagImage.setVisibility(View.VISIBLE);

        switch (itemType) {
            case RECOMMENDED_TITLE:
            case TITLE: {
                // A null or empty SKU leaves the price blank. When the formatter has no price for
                // the SKU, the pricing helper is asked to fill the text view itself, using the
                // same prefix.
                if (sku != null && !sku.equals("")) {

                    String price = PriceFormatter.getHumanPrice(context, sku);

                    if (price != null) {
                        price = priceLabelPrefix + price;
                        holder.priceText.setText(price);
                    } else {
                        priceHelper.showPrice(sku, holder.priceText, priceLabelPrefix);
                    }
                }
                break;
            }
            case ISSUES: {
                // The order sets priority: owned beats free, and a non-empty SKU is needed before
                // the issue's price text is shown. An unowned, non-free issue with no SKU shows
                // nothing.
                if (owned) {
                    holder.priceText.setText(R.string.pm_card_purchased);
                } else if (free) {
                    holder.priceText.setText(R.string.pm_card_free);
                } else if (sku != null && !sku.equals("")) {
                    holder.priceText.setText(humanPrice);
                }
                break;
            }
        }
    }


    /**
     * Per-bind snapshot of the fields a card needs, whether it came from an Issue or a Magazine.
     */
    class CardViewData {
        String title;
        String name;
        String countryCode;
        String coverUrl;
        String sku;
        int pricingTier;
        String humanPrice;
        public boolean free;
        public boolean owned;
        int id;
    }
}
