/*
 * Reads the issue and optional subscription data from its intent extras, fills in the cover, texts
 * and buy label, and shows the subscribe and preview buttons only when there is something to
 * offer. Buy and subscribe each end the popup with a result code for the calling fragment. Preview
 * opens ActivityPreview on top and passes its buy or subscribe answer back as this popup's own, so
 * the fragment gets one reply whichever screen the user chose in.
 */
package ui.popups;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.thebestyou.bestyou.R;

import ui.activities.ActivityPreview;

/**
 * An issue the user does not own: cover, name and synopsis, with buy (3001 and the issue),
 * subscribe (3004, offered with the latest issue's plans) and its preview pages, whose buy and
 * subscribe answers are passed on. Answers request 1001.
 */
public class PopupIssue extends PopupBase implements View.OnClickListener {

    private Issue issue;
    private GetSubscriptions.GetSubscriptionsValue subscriptions;
    private ImageView cover;

    /**
     * With no subscription data, hasPlans is false and the subscribe button stays hidden.
     */
    public static void show(Fragment fragment, Issue issue, View view) {
        show(fragment, issue, null, view);
    }

    public static void show(Fragment fragment, Issue issue, GetSubscriptions.GetSubscriptionsValue subscriptions, View view) {
        Intent intent = new Intent(fragment.getActivity(), PopupIssue.class);
        intent.putExtra("issue", issue);
        intent.putExtra("subscriptions", subscriptions);
        // The popup grows out of the tapped cover.
        fragment.startActivityForResult(intent, 1001, AppUtils.getScaleUpOptions(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prepareWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_issue);
        issue = getIntent().getParcelableExtra("issue");
        subscriptions = getIntent().getParcelableExtra("subscriptions");

        cover = findViewById(R.id.popup_issue_cover);
        // The cover view is kept in a field because it is passed on to ActivityPreview.start when
        // the preview opens.
        ImageLoader.getInstance(this, 1, false).load(issue.getMidCoverUrl(), cover);
        ((TextView) findViewById(R.id.popup_issue_title)).setText(issue.Name);
        ((TextView) findViewById(R.id.popup_issue_synopsis)).setText(issue.IssueSynopsis);
        // Custom issues get an extra note, worded for custom-only when CustomOnly is set; other
        // issues keep the note's layout visibility.
        if (issue.Custom) {
            TextView custom = findViewById(R.id.popup_issue_custom);
            custom.setText(issue.CustomOnly ? R.string.issue_popup_custom_only : R.string.issue_popup_custom);
            custom.setVisibility(View.VISIBLE);
        }

        Button buy = findViewById(R.id.popup_issue_buy);
        if (issue.isFree()) {
            buy.setText(R.string.store_free);
        } else {
            // With no localized price known the label falls back to the plain buy_issue text;
            // otherwise the price is filled into popup_issue_buy.
            buy.setText(issue.humanPrice == null ? getString(R.string.buy_issue) : getString(R.string.popup_issue_buy, issue.humanPrice));
        }
        buy.setOnClickListener(this);
        if (hasPlans()) {
            findViewById(R.id.popup_issue_subscribe).setVisibility(View.VISIBLE);
            findViewById(R.id.popup_issue_subscribe).setOnClickListener(this);
        }
        // The preview button needs at least one preview page; a null or empty list leaves it
        // hidden.
        if (issue.PreviewPages != null && !issue.PreviewPages.isEmpty()) {
            findViewById(R.id.popup_issue_preview).setVisibility(View.VISIBLE);
            findViewById(R.id.popup_issue_preview).setOnClickListener(this);
        }
    }

    /** Plans are offered only to a user with no subscription running and none left to use. */
    private boolean hasPlans() {
        // For example, two plans, no active subscription and SubsRemaining 0 give true; a
        // SubsRemaining of 1 or an active subscription hides the plans.
        return subscriptions != null && subscriptions.getListSubsInfoAppData() != null
                && !subscriptions.getListSubsInfoAppData().isEmpty()
                && !subscriptions.isHasActiveSubscription() && subscriptions.getSubsRemaining() == 0;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.popup_issue_buy) {
            setResult(3001, new Intent().putExtra("issue", issue));
            finish();
        } else if (view.getId() == R.id.popup_issue_subscribe) {
            setResult(3004);
            finish();
        } else {
            // Any click that is neither buy nor subscribe is taken as preview, the only other view
            // given this listener. hasPlans is passed on so the preview offers subscribing under
            // the same rule.
            ActivityPreview.start(this, issue, new Magazine(issue), hasPlans(), 0, cover);
        }
    }

    /** The preview's buy (3001) and subscribe (3004) answers go back to the store. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as the user backing out of the preview, leaves this popup
        // open.
        if (resultCode == 3001 || resultCode == 3004) {
            setResult(resultCode, data);
            finish();
        }
    }
}
