/*
 * Lists the plans from the subscription data through SubscriptionOptionsAdapter and answers the
 * calling fragment with the plan that was tapped. A second button, to buy the latest issue on its
 * own, appears only when both the issue and its price were passed and the issue is not owned. Each
 * path sets its result and then finishes.
 */
package ui.popups;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.thebestyou.bestyou.R;

import ui.adapters.SubscriptionOptionsAdapter;

/**
 * The title's subscription plans. The chosen plan is answered with 3002 and "selectedsub" to
 * request 1001; when the latest issue's price is known, buying that issue alone answers 3001.
 */
public class PopupSubscriptions extends PopupBase {

    public static void start(Fragment fragment, GetSubscriptions.GetSubscriptionsValue subscriptions, String latestIssuePrice, Issue latestIssue) {
        Intent intent = new Intent(fragment.getActivity(), PopupSubscriptions.class);
        intent.putExtra("subscriptions", subscriptions);
        // The price is passed apart from the issue and may be null, which keeps the buy button
        // hidden.
        intent.putExtra("price", latestIssuePrice);
        intent.putExtra("issue", latestIssue);
        fragment.startActivityForResult(intent, 1001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prepareWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_subscriptions);
        final GetSubscriptions.GetSubscriptionsValue subscriptions = getIntent().getParcelableExtra("subscriptions");
        final Issue issue = getIntent().getParcelableExtra("issue");
        String price = getIntent().getStringExtra("price");

        ListView plans = findViewById(R.id.popup_subscriptions_list);
        plans.setAdapter(new SubscriptionOptionsAdapter(subscriptions.getListSubsInfoAppData(), this));
        plans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list that was given to the adapter, so the adapter's
                // rows must follow the list's order.
                setResult(3002, new Intent().putExtra("selectedsub", subscriptions.getListSubsInfoAppData().get(position)));
                finish();
            }
        });
        // For example, an owned issue gets no button even when its price is known.
        if (issue != null && price != null && !issue.isOwned()) {
            Button buy = findViewById(R.id.popup_subscriptions_buy_issue);
            buy.setText(getString(R.string.subscriptions_buy_issue, price));
            buy.setVisibility(View.VISIBLE);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(3001, new Intent().putExtra("issue", issue));
                    finish();
                }
            });
        }
    }
}
