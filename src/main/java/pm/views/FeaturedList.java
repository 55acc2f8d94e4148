/*
 * Renders one horizontal row of store cards under a heading, fed with issues, magazines or
 * recommended titles. Each setter stores its list, clears the other two, points the heading click
 * at the matching callback and redraws. The number of cards is the column count that
 * updateColumnCount computes from the available width, and nothing is drawn while that count is
 * zero. Rendering reuses existing child cards by position through their CardHolder tag, and
 * positions with no data stay as invisible cards, so every card keeps the same width. The see-more
 * button and a clickable heading appear only when the list holds more items than fit.
 */
package pm.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import pm.listeners.HomeCallback;
import views.cards.CardView;

public class FeaturedList extends LinearLayout implements SimpleCallback {

    private static final String TAG = "PMFeaturedList";
    private ArrayList<Magazine> magazines;
    private ArrayList<Issue> issues;
    private ArrayList<RecommendedTitle> recommended;
    /**
     * Stays 0 until updateColumnCount runs, and every render method returns early while it is 0.
     */
    private int columnCount = 0;
    private int columnWidth;
    private boolean showRanking;
    private HomeCallback callback;
    private LayoutInflater inflater;
    private TextView headingView, subHeadingView;
    private LinearLayout itemsRoot;
    /**
     * Width 0 with weight 1 makes all cards share the row width equally, whatever their content.
     */
    private LinearLayout.LayoutParams cardParams;
    private Button seeMoreButton;
    private LinearLayout headingRoot;
    private boolean filterSingleTitles;
    /**
     * Horizontal padding on each side of a card, counted twice per column when working out how
     * many columns fit.
     */
    int sidePadding;

    public FeaturedList(Context context, HomeCallback callback) {
        super(context);
        this.callback = callback;
        initViews();
        columnWidth = context.getResources().getDimensionPixelSize(R.dimen.card_column_width);
        inflater = LayoutInflater.from(context);
        sidePadding = context.getResources().getDimensionPixelSize(R.dimen.pm_feature_card_side_padding);
        cardParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    }

    public void updateColumnCount(int viewWidth){
        // Integer division rounds down, so only whole cards are counted. Example: a width of 1080
        // px, a column width of 300 px and side padding of 20 px give 1080 / 340 = 3 columns. This
        // does not redraw; the new count is used by the next render.
        columnCount = viewWidth / (columnWidth + (sidePadding*2));
        TraceLog.verbose(TAG, "Measured cards : "+columnCount);
    }

    public void setCallback(HomeCallback callback){
        this.callback = callback;
    }

    /**
     * Holds the card's CardView and is stored as the card view's tag, so recycled cards skip the
     * lookup.
     */
    public class CardHolder{
        public CardView cardView;
    }

    public void setHeading(String title, String subTitle){
        headingView.setText(title);
        // A null subtitle hides the subheading view altogether rather than showing empty text.
        if (subTitle==null) subHeadingView.setVisibility(GONE);
        else {
            subHeadingView.setText(subTitle);
            subHeadingView.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String title){
        setHeading(title, null);
    }

    public void setIssues(final ArrayList<Issue> issues, boolean showRanking, final int type, boolean showPrice, boolean filterSingleTitles, boolean showFlag){
        // Compares references only. Passing the same list object again, even after changing its
        // contents, skips both the state update and the redraw.
        if(issues!=this.issues) {
            this.issues = issues;
            this.magazines = null;
            this.recommended = null;
            this.showRanking = showRanking;
            this.filterSingleTitles = filterSingleTitles;
            headingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The heading text is read at click time, so a later setHeading call changes
                    // what is passed.
                    callback.showIssues(type, issues, headingView.getText().toString());
                }
            });
            renderIssues();
        }
    }

    public void setIssuesWithCategory(final ArrayList<Issue> issues, boolean showRanking, final int type, boolean showPrice, boolean filterSingleTitles, boolean showFlag, final StoreCategory cat){
        if(issues!=this.issues) {
            this.issues = issues;
            this.magazines = null;
            this.recommended = null;
            this.showRanking = showRanking;
            this.filterSingleTitles = filterSingleTitles;
            headingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.showStoreCategory(type, cat);
                }
            });
            renderIssues();
        }
    }

    /**
     * Unlike the other setters it has no same-list check, so every call redraws.
     */
    public void setRecommended(final ArrayList<RecommendedTitle> recommendedTitles, final int type){
        this.recommended = recommendedTitles;
        this.magazines = null;
        this.issues = null;
        headingRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showRecommended(type, recommendedTitles);
            }
        });
        renderRecommended();
    }

    public void setMagazines(final ArrayList<Magazine> magazines, boolean showRanking, final int type){
        if(this.magazines!=magazines) {
            this.showRanking = showRanking;
            this.magazines = magazines;
            this.recommended = null;
            this.issues = null;
            headingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.showMagazines(type, magazines, headingView.getText().toString());
                }
            });
            renderMagazines(showRanking);
        }
    }

    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.pocketmags_home_feature, this, true);
        itemsRoot = (LinearLayout)findViewById(R.id.linearLayoutPocketmagsFeatureItems);
        headingView = (TextView)findViewById(R.id.textPocketmagsFeatureHeading);
        subHeadingView = (TextView)findViewById(R.id.textPocketmagsFeatureSubHeading);
        seeMoreButton = (Button)findViewById(R.id.buttonPocketmagsFeatureSeeMore);
        headingRoot = (LinearLayout)findViewById(R.id.pocketmagsFeatureHeadingRoot);
    }

    private void renderIssues(){
        // Returns without drawing when no column count has been measured or no issues are set,
        // leaving any cards already shown unchanged.
        if(columnCount==0||issues==null) return;
        // Keeps only the first issue of each TitleId and removes the later ones from the list that
        // was passed in, so the caller's list changes too. Example: TitleIds 7, 9, 7 leave the
        // first two issues.
        if(filterSingleTitles){
            ArrayList<Issue> issuesToRemove = new ArrayList<Issue>();
            ArrayList<Integer> titleIds = new ArrayList<Integer>();
            for(Issue issue : issues){
                if(titleIds.contains(issue.TitleId)){
                    issuesToRemove.add(issue);
                }
                titleIds.add(issue.TitleId);
            }
            issues.removeAll(issuesToRemove);
        }
        int cardsToAdd = updateSeeMore(issues);
        // Walks every column, not every issue, so positions past the end of the list still get a
        // card, bound with null and then hidden.
        for (int i = 0; i < columnCount; i++) {
            Issue issue = null;
            // An index past the end of the list leaves issue null instead of failing.
            try {
                issue = issues.get(i);
            } catch (IndexOutOfBoundsException ex) {

            }
            final Issue tempIssueMag = issue;
            CardHolder holder;
            // Child views are matched to columns by index. A missing one is inflated, tagged with
            // a new holder and appended; otherwise its holder is taken from the tag.
            View v = itemsRoot.getChildAt(i);
            if (v == null) {
                TraceLog.verbose(TAG, "inflating new view");
                v = inflateCard();
                holder = createHolder(v);
                v.setTag(holder);
                itemsRoot.addView(v, cardParams);
            } else {
                TraceLog.verbose(TAG, "Recycling view");
                holder = (CardHolder) v.getTag();
            }
            holder.cardView.setIssue(tempIssueMag, showRanking, i);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.loadIssueCover(tempIssueMag, (ImageView) v.findViewById(R.id.card_imageview_cover));
                }
            });
            // Positions from cardsToAdd onward are INVISIBLE rather than GONE, so they still take
            // their share of the row. Example: 4 columns and 2 issues hide positions 2 and 3.
            if (i > cardsToAdd - 1) v.setVisibility(INVISIBLE);
            else v.setVisibility(VISIBLE);
        }
    }

    private void renderMagazines(final boolean showRanking){
        if(columnCount==0||magazines==null) return;
        int cardsToAdd = updateSeeMore(magazines);
        for (int i = 0; i < columnCount; i++) {
            Magazine magazine = null;
            try{
                magazine = magazines.get(i);
            }catch(IndexOutOfBoundsException ex){
                TraceLog.error(TAG, "magazine is null");
            }
            CardHolder holder;
            View v = itemsRoot.getChildAt(i);
            if (v == null) {
                TraceLog.verbose(TAG, "inflating new view");
                v = inflateCard();
                holder = createHolder(v);
                v.setTag(holder);
                itemsRoot.addView(v, cardParams);
            } else {
                TraceLog.verbose(TAG, "Recycling view");
                holder = (CardHolder) v.getTag();
            }
            // The card is bound with the field value while the click passes the parameter;
            // setMagazines sets both from the same argument.
            holder.cardView.setMagazine(magazine, this.showRanking, i);
            final Magazine tempMag = magazine;
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                   callback.loadMagazineCover(tempMag, (ImageView)v.findViewById(R.id.card_imageview_cover), showRanking);
                }
            });
            if (i > cardsToAdd - 1) v.setVisibility(INVISIBLE);
            else v.setVisibility(VISIBLE);
        }
    }

    private void renderRecommended(){
        if(columnCount==0||recommended==null) return;
        int cardsToAdd = updateSeeMore(recommended);
        for (int i = 0; i < columnCount; i++) {
            RecommendedTitle title = null;
            try{
                title = recommended.get(i);
            }catch(IndexOutOfBoundsException ex){

            }
            final RecommendedTitle tempTitle = title;
            CardHolder holder;
            View v = itemsRoot.getChildAt(i);
            if (v == null) {
                TraceLog.verbose(TAG, "inflating new view");
                v = inflateCard();
                holder = createHolder(v);
                v.setTag(holder);
                itemsRoot.addView(v, cardParams);
            } else {
                TraceLog.verbose(TAG, "Recycling view");
                holder = (CardHolder) v.getTag();
            }
            // Recommended cards get no ranking or position, and their click always asks for no
            // ranking.
            holder.cardView.setRecommendedTitle(title);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.loadMagazineCover(tempTitle, (ImageView) v.findViewById(R.id.card_imageview_cover), false);
                }
            });
            if (i > cardsToAdd - 1) v.setVisibility(INVISIBLE);
            else v.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns how many cards have data, which is the smaller of the column count and the list
     * size. It shows the see-more button and enables heading clicks only when items remain beyond
     * that. Example: 6 items in 4 columns return 4 with see-more shown; 3 items in 4 columns
     * return 3 with it hidden.
     */
    private int updateSeeMore(ArrayList<?> array){
        int cardsToAdd = Math.min(columnCount, array.size());
        if(array.size()>cardsToAdd) {
            seeMoreButton.setVisibility(VISIBLE);
            headingRoot.setClickable(true);
        }
        else {
            seeMoreButton.setVisibility(GONE);
            headingRoot.setClickable(false);
        }
        return cardsToAdd;
    }

    @Override
    public void onTriggered() {
        TraceLog.verbose(TAG, "Call to update prices");
        renderIssues();
    }

    private View inflateCard(){
        // Inflated against itemsRoot without attaching it, so the row's layout parameters are
        // resolved; the caller then adds it with cardParams.
        return inflater.inflate(R.layout.pocketmags_home_feature_card, itemsRoot, false);
    }

    private CardHolder createHolder(View v){
        CardHolder holder = new CardHolder();
        holder.cardView = (CardView)v.findViewById(R.id.pm_feature_card);
        return holder;
    }

}
