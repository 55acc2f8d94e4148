/*
 * Reads the latest issue and the subscription data from intent extras, then fills in the welcome
 * title, the offer line and the subscribe and buy labels. Both extras must be present, since both
 * are used without a null check. Every button sets one of three result codes and closes the popup.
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
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.thebestyou.bestyou.R;

/**
 * The welcome shown once on first start: subscribe (3004), buy the latest issue (3005) or restore
 * earlier purchases (3006), answered to request 1002.
 */
public class PopupStartUp extends PopupBase implements View.OnClickListener {

    public static void show(Fragment fragment, Issue latestIssue, GetSubscriptions.GetSubscriptionsValue subscriptions) {
        Intent intent = new Intent(fragment.getActivity(), PopupStartUp.class);
        intent.putExtra("issue", latestIssue);
        intent.putExtra("subscriptions", subscriptions);
        // Request 1002 keeps this popup's answers apart from the 1001 replies of the other popups.
        fragment.startActivityForResult(intent, 1002);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prepareWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_start_up);
        Issue issue = getIntent().getParcelableExtra("issue");
        GetSubscriptions.GetSubscriptionsValue subscriptions = getIntent().getParcelableExtra("subscriptions");

        ImageLoader.getInstance(this, 1, false).load(issue.getLowCoverUrl(), (ImageView) findViewById(R.id.popup_startup_cover));
        ((TextView) findViewById(R.id.popup_startup_title)).setText(getString(R.string.startup_welcome, getString(R.string.app_name)));
        ((TextView) findViewById(R.id.popup_startup_offer)).setText(subscriptions.hasFreeTrial()
                ? R.string.startup_offer_free_trial : R.string.startup_offer);
        Button subscribe = findViewById(R.id.popup_startup_subscribe);
        // The label sent by the server replaces the layout's text only when there is one.
        if (subscriptions.getSubButtonText() != null) {
            subscribe.setText(subscriptions.getSubButtonText());
        }
        // With no localized price the label falls back to buy_issue; otherwise the price is filled
        // into startup_buy_issue.
        Button buy = findViewById(R.id.popup_startup_buy);
        buy.setText(issue.humanPrice == null ? getString(R.string.buy_issue)
                : getString(R.string.startup_buy_issue, issue.humanPrice));
        subscribe.setOnClickListener(this);
        buy.setOnClickListener(this);
        findViewById(R.id.popup_startup_restore).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.popup_startup_subscribe) {
            setResult(3004);
        } else if (view.getId() == R.id.popup_startup_buy) {
            setResult(3005);
        } else {
            // Any other view is taken as restore, the only other view given this listener.
            setResult(3006);
        }
        // finish runs after every button, so the result code set just above is the one delivered.
        finish();
    }
}
