/*
 * Shows issues or magazines as cards in a RecyclerView, using one card layout for every item type.
 * Each bind turns the item into a CardData based on its runtime class. It then fills the cover,
 * country flag, ranked title, subtitle and price, and attaches a click handler. How the price is
 * shown depends on the ItemType given at construction, not on the item's class. Clicks go to a
 * HomeCallback along with the card's cover view, and any cover request still held by a recycled
 * holder is cancelled before a new one starts.
 */
package pm.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.network.images.ImageRequester.ImageResponse;
import com.thebestyou.bestyou.R;

import billing2.GooglePurchasingPricing;
import billing2.PriceFormatter;
import pm.helpers.PmCardHelper;
import pm.listeners.HomeCallback;
import ui.cards.CardViewHolder;

import java.util.ArrayList;

/**
 * T is not constrained, and items are inspected with instanceof. Only Issue and Magazine elements
 * produce content; any other element yields a card with empty text and a click that does nothing.
 */
public class HomeCardAdapter<T> extends RecyclerView.Adapter<CardViewHolder>{

    /**
     * Kept by reference rather than copied, so outside changes to this list show up on the next
     * bind; getItemCount treats null as empty.
     */
    protected ArrayList<T> items;
    private Context context;
    private ImageLoader imageLoader;
    private GooglePurchasingPricing priceManager;
    private final HomeCallback callback;
    private String fromPrefix;
    private boolean showRanking;
    private String popularWithText;
    private String topSellingText;
    private static final int DEFAULT_VALUE = 0;
    /**
     * Selects only the price branch in bindPrice; the text fields come from each item's actual
     * class.
     */
    private ItemType itemType;
    /**
     * Forwarded to the callback when a plain Magazine card is clicked.
     */
    private boolean showSubscriptions;

    public enum ItemType{
        TITLE, ISSUES, RECOMMENDED_TITLE
    }

    public HomeCardAdapter(Context context, ArrayList<T> items, ItemType itemType, boolean showRanking, HomeCallback callback, boolean showSubscriptionsOnClick){
        this.showRanking = showRanking;
        this.itemType = itemType;
        this.context = context;
        this.items = items;
        imageLoader = ImageLoader.getInstance(context, 1, false);
        priceManager = GooglePurchasingPricing.getInstance(context);
        // Resource strings are read once here, so binding does not look them up for every card;
        // the trailing space separates the prefix from the price.
        fromPrefix = context.getString(R.string.pm_from) + " ";
        popularWithText = context.getString(R.string.pm_card_popular_with);
        topSellingText = context.getString(R.string.pm_card_top_selling_magazine);
        this.callback = callback;
        this.showSubscriptions = showSubscriptionsOnClick;
    }

    /**
     * Replaces the whole list and redraws every card, since no finer change notification is given.
     */
    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CardViewHolder createHolder(ViewGroup parent, int viewType){
        // Passing the parent with attachToRoot false keeps the layout's own params while leaving
        // attachment to RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_pm_homepage, parent, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * The holder keeps the returned request, so the next bind of this recycled holder can cancel
     * it before loading another cover.
     */
    public void bindHolder(final CardViewHolder holder, final int position){
        CardData data = buildViewData(items.get(position));
        holder.coverLoad = loadCover(data.coverUrl, holder.coverLoad, holder.coverImage);
        loadFlag(data.countryCode, holder.flagImage);
        setRankedTitle(data.title, position, holder.primaryText);
        setSubTitle(data.subtitle, holder.secondaryText);
        bindPrice(data.inAppCode, data.isFree, data.isPurchased, data.humanPrice, holder);
        setClickListener(holder, position);
    }

    @Override
    public int getItemCount() {
        return items == null? 0 : items.size();
    }

    /**
     * Build the card data from an Issue or a Magazine
     */
    private CardData buildViewData(Object input){
        // Fields not set by a branch stay null, 0 or false. For example, a Magazine has no
        // humanPrice and is never marked free or purchased, and an unknown type leaves every field
        // empty.
        CardData data = new CardData();
        if(input instanceof Issue){
            Issue issue = (Issue) input;
            data.title = issue.TitleName;
            data.subtitle = issue.Name;
            data.coverUrl = issue.getLowCoverUrl();
            data.countryCode = issue.CountryCode;
            data.pricingTier = issue.PricingTier;
            data.humanPrice = issue.humanPrice;
            data.inAppCode = issue.AndroidInAppPurchaseString;
            data.id = issue.Id;
            data.isFree = issue.isFree();
            data.isPurchased = issue.isOwned();
        }
        else if(input instanceof Magazine){
            // Magazines use the basic subscription product as their purchase code, which the TITLE
            // price branch looks up.
            Magazine magazine = (Magazine) input;
            data.title = magazine.getName();
            data.coverUrl = magazine.getLowCoverUrl();
            data.countryCode = magazine.CountryCode;
            data.inAppCode = magazine.getBasicSubInAppString();
            data.id = magazine.getTitleId();

            // Only recommended titles get a subtitle. With a ReferredName, it reads as the
            // popular-with text, a space, then the name; otherwise it is the top-selling text.
            // Other magazines keep a null subtitle.
            if(input instanceof RecommendedTitle){
                RecommendedTitle recommendedTitle = (RecommendedTitle) input;
                if(recommendedTitle.ReferredName!=null) {
                    data.subtitle = popularWithText + " " + recommendedTitle.ReferredName;
                }else{
                    data.subtitle = topSellingText;
                }
            }
        }
        return data;
    }

    /**
     * Load the country flag for the country code
     */
    private void loadFlag(String countryCode, ImageView flagImage){
        PmCardHelper.setCountryFlag(context, countryCode, flagImage);
    }

    /**
     * Load an image in the ImageView, cancelling the previous request of the card
     * @return the new request, or null if it could not be started
     */
    private ImageResponse loadCover(String coverUrl, ImageResponse coverContainer, ImageView imageView){

        // The holder may be a recycled one with a request still running, so cancelling it stops an
        // older cover from being drawn into the reused ImageView.
        if(coverContainer!=null){
            coverContainer.cancelRequest();
        }
        ImageResponse response = null;
        try {
            // Both size arguments are DEFAULT_VALUE. Any exception is only logged and null is
            // returned, so the holder keeps no request and the next bind skips the cancel.
            response = imageLoader.load(coverUrl, imageView,
                    false, DEFAULT_VALUE, DEFAULT_VALUE);
        }catch (Exception e){
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Write the text Magazine or Issue names in the cards
     * Also handle ranking
     */
    private void setRankedTitle(String title, int ranking, TextView primaryText){
        String prefix = "";
        if(showRanking){
            // Evaluated left to right, so the int addition happens before concatenation: position
            // 0 gives "1. ", and position 9 gives "10. ".
            prefix = ranking + 1 + ". ";
        }
        primaryText.setText(prefix + title);
    }

    /**
     * Write the subtitle in the cards
     */
    private void setSubTitle(String subTitle, TextView secondaryText){
        secondaryText.setText(subTitle);
    }

    /**
     * Based on the ItemType handle the button visibility and price setting
     */
    private void bindPrice(String purchaseCode, boolean isFree, boolean isPurchased, String priceText, CardViewHolder holder){
        // Every view is reset first because holders are reused; otherwise a previous card's price
        // or button visibility would carry over to this one.
        holder.priceText.setText("");
        holder.printButton.setVisibility(View.GONE);
        holder.customButton.setVisibility(View.GONE);
        holder.overflowButton.setVisibility(View.GONE);
        holder.priceText.setVisibility(View.VISIBLE);
        holder.flagImage.setVisibility(View.VISIBLE);

        switch (itemType){
            case TITLE:
            case RECOMMENDED_TITLE:{
                // With no purchase code, the price text stays empty from the reset above.
                if(purchaseCode!=null && !purchaseCode.equals("")){
                    String price = PriceFormatter.getHumanPrice(context, purchaseCode);
                    // If no formatted price is available locally, priceManager is given the view
                    // and prefix so it can fill the text itself; otherwise the text is the
                    // from-prefix followed by the price.
                    if(price==null){
                        priceManager.showPrice(purchaseCode, holder.priceText, fromPrefix);
                    }else{
                        price = fromPrefix + price;
                        holder.priceText.setText(price);
                    }
                }
            }break;
            case ISSUES:{
                // Purchased is checked before free, so an owned free issue shows as purchased. A
                // paid, unowned issue shows its humanPrice only when it has a purchase code.
                if(isPurchased){
                    holder.priceText.setText(R.string.pm_card_purchased);
                }else if(isFree){
                    holder.priceText.setText(R.string.pm_card_free);
                }else{
                    if(purchaseCode!=null && !purchaseCode.equals("")){
                        holder.priceText.setText(priceText);
                    }
                }

            }break;
        }
    }

    private void setClickListener(final CardViewHolder holder, final int position){
        // Each bind replaces the previous listener, so the handler always matches the position
        // captured at this bind.
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On click, the item is read again at the captured position from the current list.
                // Issue is tested first, then Magazine, so any item matching Magazine takes the
                // second branch.
                if(items.get(position) instanceof Issue){
                    callback.loadIssueCover((Issue) items.get(position), holder.coverImage);
                }else if(items.get(position) instanceof Magazine){
                    callback.loadMagazineCover((Magazine) items.get(position), holder.coverImage, showSubscriptions);
                }else if(items.get(position) instanceof RecommendedTitle){
                    callback.loadMagazineCover((Magazine) items.get(position), holder.coverImage, false);
                }
            }
        });
    }

    /**
     * Per-bind values taken from one item. They are built fresh for each bind and discarded
     * afterwards.
     */
    private class CardData{
        String title; // magazine name or issue title
        String subtitle; // issue name or recommendation text
        String countryCode;
        String coverUrl;
        String inAppCode;
        int pricingTier;
        String humanPrice; // human readable price string
        int id; // issue or title id
        public boolean isFree;
        public boolean isPurchased;
    }

}
