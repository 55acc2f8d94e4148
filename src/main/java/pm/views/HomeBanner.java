/*
 * Wraps a PMFeaturedBanner together with its own heading and subheading. The show methods hand the
 * item and callback straight to the banner, which handles the text, cover and clicks. From
 * construction on, the see-more button is hidden and the title area has no click handler, so only
 * the banner responds to taps.
 */
package pm.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.thebestyou.bestyou.R;

import pm.listeners.HomeCallback;

public class HomeBanner extends LinearLayout {

    private PMFeaturedBanner banner;
    private Button seeMoreButton;
    private LinearLayout titleRoot;
    private TextView headingView, subHeadingView;


    public HomeBanner(Context context) {
        super(context);
        initViews();
    }

    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.pm_homepage_banner, this, true);
        banner = (PMFeaturedBanner)findViewById(R.id.pm_homepage_featured_banner);
        headingView = (TextView)findViewById(R.id.pm_featured_textview_heading);
        subHeadingView = (TextView)findViewById(R.id.pm_featured_textview_subheading);
        seeMoreButton = (Button)findViewById(R.id.pm_featured_button_seemore);
        titleRoot = (LinearLayout)findViewById(R.id.pm_featured_title_root);
        seeMoreButton.setVisibility(GONE);
        titleRoot.setOnClickListener(null);
    }

    public void showMagazine(final Magazine magazine, final HomeCallback callback){
        banner.bindMagazine(magazine, callback);
    }

    public void showIssueWithCategory(final Issue issueMagazine, final HomeCallback callback, final StoreCategory cat){
        banner.bindIssueWithCategory(issueMagazine, callback, cat);
    }

    /**
     * The banner skips a rebind of the same issue instance unless its last binding was the
     * category variant.
     */
    public void showIssue(final Issue issueMagazine, final HomeCallback callback){
        banner.bindIssue(issueMagazine, callback);
    }

    /**
     * A null subtitle hides the subheading. Any other value is shown and makes the subheading
     * visible again.
     */
    public void setHeading(String title, String subTitle){
        headingView.setText(title);
        if (subTitle==null) subHeadingView.setVisibility(GONE);
        else {
            subHeadingView.setText(subTitle);
            subHeadingView.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String title){
        setHeading(title, null);
    }

}
