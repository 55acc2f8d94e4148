/*
 * Fills a card from an Issue, a Magazine or a RecommendedTitle by reducing each one to a cover
 * URL, country code, title and subtitle, which one shared bind step applies. bind cancels any
 * cover load still running, so a reused card does not get a cover meant for its previous item. The
 * holder is built in onFinishInflate, so the setters work only after inflation.
 */
package views.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.thebestyou.bestyou.R;

import pm.helpers.PmCardHelper;
import ui.cards.CardViewHolder;

/**
 * One cover card of a FeaturedList row: cover, flag, title (with its "N." rank when ranked) and a
 * second line. Its child views carry the card ids CardViewHolder looks up. A null item empties it.
 */
public class CardView extends FrameLayout {

    private CardViewHolder holder;

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // CardViewHolder finds the child views, which exist only once inflation has finished.
        holder = new CardViewHolder(this);
    }

    public void setIssue(Issue issue, boolean showRanking, int position) {
        if (issue == null) {
            bind(null, null, null, null, showRanking, position);
            return;
        }
        bind(issue.getLowCoverUrl(), issue.CountryCode, issue.TitleName, issue.Name, showRanking, position);
        // The price is written after bind because bind clears it. Owned wins over free, so an
        // owned free issue shows the purchased text.
        if (holder.priceText != null) {
            holder.priceText.setText(issue.isOwned() ? getContext().getString(R.string.pm_card_purchased)
                    : issue.isFree() ? getContext().getString(R.string.pm_card_free) : issue.humanPrice);
        }
    }

    public void setMagazine(Magazine magazine, boolean showRanking, int position) {
        if (magazine == null) {
            bind(null, null, null, null, showRanking, position);
        } else {
            bind(magazine.getLowCoverUrl(), magazine.CountryCode, magazine.getName(), null, showRanking, position);
        }
    }

    public void setRecommendedTitle(RecommendedTitle title) {
        if (title == null) {
            bind(null, null, null, null, false, 0);
        } else {
            // With a ReferredName the subtitle is the "popular with" text and that name; without
            // one it is the top-selling text. Recommended titles are never ranked.
            bind(title.getLowCoverUrl(), title.CountryCode, title.getName(), title.ReferredName != null
                    ? getContext().getString(R.string.pm_card_popular_with) + " " + title.ReferredName
                    : getContext().getString(R.string.pm_card_top_selling_magazine), false, 0);
        }
    }

    private void bind(String coverUrl, String countryCode, String title, String subtitle, boolean showRanking, int position) {
        if (holder.coverLoad != null) {
            holder.coverLoad.cancel();
            holder.coverLoad = null;
        }
        // The old cover is cleared at once, so the image stays empty while a new one loads or when
        // there is no URL.
        holder.coverImage.setImageDrawable(null);
        if (coverUrl != null) {
            holder.coverLoad = ImageLoader.getInstance(getContext(), 1, false).load(coverUrl, holder.coverImage);
        }
        // The rank is position + 1, so position 0 gives "1. " before the title; a null title
        // clears the text whether or not ranking is on.
        holder.primaryText.setText(title == null ? null : (showRanking ? (position + 1) + ". " : "") + title);
        if (holder.secondaryText != null) {
            holder.secondaryText.setText(subtitle);
            // The second line collapses whenever there is no subtitle, which is always the case
            // for magazines.
            holder.secondaryText.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        }
        if (holder.priceText != null) {
            holder.priceText.setText(null);
        }
        if (holder.flagImage != null) {
            // The flag is set even when countryCode is null, as it is for an emptied card.
            PmCardHelper.setCountryFlag(getContext(), countryCode, holder.flagImage);
        }
    }
}
