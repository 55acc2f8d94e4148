/*
 * Shows issues or magazines as fixed-width cards in a RecyclerView, using its own view holder.
 * Each bind converts the item into CardItemData by runtime class, then sets the flag, cover,
 * ranked title, subtitle and price on the holder's views. How the price is shown depends on the
 * ItemType chosen at construction. Cover loads are capped at a height read from resources, and the
 * holder keeps each request so the next bind can cancel it. Clicks report only the bound position
 * to an OnCardClickListener, leaving the caller to look the item up.
 */
package pm.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import pm.views.NewFlagView;
import views.PinProgressButton;

import java.util.ArrayList;

/**
 * The holder is an inner class tied to this adapter's T, so holders cannot be shared with other
 * adapters.
 */
public class IssueCardAdapter2<T> extends RecyclerView.Adapter<IssueCardAdapter2<T>.CardViewHolder>{

    /**
     * Kept by reference; unlike a null-checked count, getItemCount here calls size() directly, so
     * items must not be null once the adapter is attached.
     */
    protected ArrayList<T> items;
    protected LayoutInflater inflater;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * Pixel height from card_issue_height, read once and passed to every cover load.
     */
    private int coverHeight;
    private GooglePurchasingPricing priceManager;
    private final OnCardClickListener listener;
    private String fromPrefix;
    private boolean showRanking;
    private String popularWithText;
    private String topSellingText;
    private static final int DEFAULT_VALUE = 0;
    /**
     * Selects only the price branch in bindPrice and the issue flag given to showPricingFlag; text
     * fields follow each item's class.
     */
    private ItemType itemType;

    public enum ItemType{
        TITLE, ISSUES, RECOMMENDED_TITLE
    }

    public IssueCardAdapter2(Context context, ArrayList<T> items, ItemType itemType, boolean showRanking, final OnCardClickListener listener){
        this.showRanking = showRanking;
        this.itemType = itemType;
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance(context, 1, false);
        // Read in the constructor so each cover load can reuse the value without another resource
        // lookup.
        coverHeight = context.getResources().getDimensionPixelSize(R.dimen.card_issue_height);
        priceManager = GooglePurchasingPricing.getInstance(context);
        // Looked up once. The trailing space separates the prefix from the price number in both
        // price paths.
        fromPrefix = context.getString(R.string.pm_from) + " ";
        popularWithText = context.getString(R.string.pm_card_popular_with);
        topSellingText = context.getString(R.string.pm_card_top_selling_magazine);
        this.listener = listener;
    }

    /**
     * Swaps in a new list and refreshes every card at once, with no finer change notification.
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
        // Because it is inflated without a parent, the root loses the layout params from the XML.
        // The next lines therefore set the width to card_column_width and the height to wrap
        // content explicitly.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_pm_issuemagazine, null);
        int cardWidth = parent.getContext().getResources().getDimensionPixelSize(R.dimen.card_column_width);
        v.setLayoutParams(new ViewGroup.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * The cover request is stored back on the holder, so that recycling this holder later can
     * cancel it in loadCover.
     */
    public void bindHolder(final CardViewHolder holder, final int position){
        CardItemData data = buildViewData(items.get(position));
        loadFlag(data.countryCode, holder.flagImage);
        holder.coverContainer = loadCover(data.coverUrl, holder.coverContainer, holder.coverImage);
        setRankedTitle(data.title, position, holder.primaryText);
        setSubTitle(data.subtitle, holder.secondaryText);
        bindPrice(data.inAppCode, data.isFree, data.isPurchased, data.humanPrice, holder);
        // A new listener replaces the previous one on every bind. The captured position is what
        // the listener receives, even if the list changes before the click.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Per-bind values built from one item; fields no branch sets remain null, 0 or false.
     */
    class CardItemData{
        String title; // first line
        String subtitle; // second line
        String countryCode;
        String coverUrl;
        String inAppCode;
        int pricingTier;
        String humanPrice; // formatted price string
        int id; // issue or title id
        public boolean isFree;
        public boolean isPurchased;
    }

    /**
     * Build the card data from an Issue or a Magazine
     */
    private CardItemData buildViewData(Object input){
        // For an Issue, the title is its TitleName and the subtitle is the issue's own Name. A
        // Magazine has no humanPrice and never counts as free or purchased.
        CardItemData data = new CardItemData();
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
            Magazine magazine = (Magazine) input;
            data.title = magazine.getName();
            data.coverUrl = magazine.getLowCoverUrl();
            data.countryCode = magazine.CountryCode;
            // A magazine's purchase code is its basic subscription product, which the TITLE branch
            // of bindPrice prices.
            data.inAppCode = magazine.getBasicSubInAppString();
            data.id = magazine.getTitleId();

            // Only recommended titles set a subtitle, using the popular-with text plus a space and
            // the ReferredName, or else the top-selling text. Other magazines leave it null, so
            // the line is blank.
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

        // Recycled holders may still have a request running; cancelling it keeps an old cover from
        // being drawn into the reused view.
        if(coverContainer!=null){
            coverContainer.cancelRequest();
        }
        ImageResponse response = null;
        try {
            // The width argument is DEFAULT_VALUE and the height is coverHeight. If an exception
            // occurs, it is logged and null is returned, so the holder stores no request.
            response = imageLoader.load(coverUrl, imageView,
                    false, DEFAULT_VALUE, coverHeight);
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
            // int addition runs before string concatenation: position 2 becomes "3. ".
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
        // Reset before each bind so no state from a previous card remains on the reused views.
        holder.priceText.setText("");
        holder.printButton.setVisibility(View.GONE);
        holder.customButton.setVisibility(View.GONE);
        holder.overflowButton.setVisibility(View.GONE);
        holder.priceText.setVisibility(View.VISIBLE);
        holder.flagImage.setVisibility(View.VISIBLE);

        switch (itemType){
            case TITLE:
            case RECOMMENDED_TITLE:{
                // An empty or missing purchase code leaves the price blank.
                if(purchaseCode!=null && !purchaseCode.equals("")){
                    String price = PriceFormatter.getHumanPrice(context, purchaseCode);
                    // When the formatter has no price, priceManager receives the view and prefix
                    // so it can set the text itself; otherwise the prefix and price are joined
                    // here.
                    if(price==null){
                        priceManager.showPrice(purchaseCode, holder.priceText, fromPrefix);
                    }else{
                        price = fromPrefix + price;
                        holder.priceText.setText(price);
                    }
                }
            }break;
            case ISSUES:{
                // Purchased wins over free. A paid, unowned issue shows its humanPrice only when
                // it has a purchase code, and the text stays empty otherwise.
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

    private void showPricingFlag(int tier, int titleId, NewFlagView flagView){
       // Tells PmCardHelper whether the cards are issues, alongside the tier and title id it uses
       // to set the flag view.
       PmCardHelper.setPricingFlag(itemType==ItemType.ISSUES, context, titleId, tier, flagView);
    }

    /**
     * Finds every child view once at creation, so binding never repeats findViewById. The casts
     * require these ids to exist with the matching view types in the inflated layout.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder{
        public View root;
        public ImageView coverImage;
        /**
         * The cover request for the last bind, or null; it is cancelled at the next bind of this
         * holder.
         */
        public ImageResponse coverContainer;
        public TextView primaryText;
        public TextView secondaryText;
        public TextView priceText;
        public PinProgressButton printButton;
        public PinProgressButton customButton;
        public ImageButton overflowButton;
        public ImageView flagImage;

        public CardViewHolder(View root){
            super(root);
            this.root = root;
            coverImage = (ImageView) root.findViewById(R.id.card_imageview_cover);
            primaryText = (TextView) root.findViewById(R.id.card_textview_primary);
            secondaryText = (TextView) root.findViewById(R.id.card_textview_secondary);
            priceText = (TextView) root.findViewById(R.id.card_textview_price);
            printButton = (PinProgressButton) root.findViewById(R.id.card_pinprogressbtn_print);
            customButton = (PinProgressButton) root.findViewById(R.id.card_pinprogressbtn_custom);
            overflowButton = (ImageButton) root.findViewById(R.id.card_imagebutton_overflow);
            flagImage = (ImageView) root.findViewById(R.id.card_imageview_flag);
        }
    }

    /**
     * Gets the position captured at bind time, not the item, so callers resolve it against their
     * own list.
     */
    public interface OnCardClickListener{
        public void onItemClick(int position);
    }
}
