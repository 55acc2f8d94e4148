package ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingService;
import com.thebestyou.bestyou.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import api.IssueApi;
import ui.activities.BrandedApp;
import ui.popups.PopupSubscriptions;

/** Subscribing from the branded store screen (Google Play and Amazon), and using a subscription issue. */
public class StoreSubscriptionTest extends BrandedApp {

    private static final String TABLET = "sw600dp-w600dp-h960dp";

    @Before
    public void logInNewReader() {
        logIn("newreader@example.com", "letmein42");
    }

    private View offer() {
        return home.findViewById(R.id.home_latest_issue_relativelayout_subs);
    }

    /** Waits for the server to record the purchase, then for the reloaded store without the offer. */
    private void awaitRecorded(String type, String key, String id) {
        await(() -> !server.received("completePurchase").isEmpty());
        assertEquals(type, server.received("completePurchase").get(0).get("type"));
        assertEquals(id, server.received("completePurchase").get(0).get(key));
        await(() -> content().getView() != null && !offer().isShown());
    }

    /** Taps Subscribe in the offer; returns the plans popup's request where one opens. */
    private Intent subscribe() {
        assertTrue(offer().isShown());
        home.findViewById(R.id.home_latest_issue_button_subscribe).performClick();
        ShadowActivity.IntentForResult popup = shadowOf(home).peekNextStartedActivityForResult();
        return popup == null ? null : popup.intent;
    }

    @Test
    public void aRenewingPlanChosenInThePopupIsSubscribedOnGooglePlay() {
        startHome();
        InAppBillingService.getInstance().setPurchase("com.thebestyou.bestyou.sub.1month");
        Intent request = subscribe();
        PopupSubscriptions popup = started(home, PopupSubscriptions.class).setup().get();
        ListView plans = popup.findViewById(R.id.popup_subscriptions_list);
        // monthly and annual: a phone hides the credit plan beside renewing ones
        assertEquals(2, plans.getCount());
        plans.performItemClick(null, 0, 0);
        shadowOf(home).receiveResult(request, 3002, shadowOf(popup).getResultIntent());
        awaitRecorded("subscription", "subscriptionId", "9001");
    }

    @Test
    public void aRemainingSubscriptionIssueTakesTheLatestIssue() {
        Object[] redeemed = {null};
        IssueApi.getInstance(context).redeemVoucher(context, "GIFT-BESTYOU-THREE", null, r -> redeemed[0] = r, e -> redeemed[0] = e);
        await(() -> redeemed[0] != null);
        startHome();
        assertFalse(offer().isShown());

        home.findViewById(R.id.home_latest_issue_button_buy).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ((TextView) home.findViewById(R.id.home_latest_issue_button_buy)).getText().toString().equals("Read"));
        assertEquals("useCredit", server.received("completePurchase").get(0).get("type"));
        assertEquals("200108", server.received("completePurchase").get(0).get("issueId"));
    }

    /** A tablet runs the Amazon build's store screen. */
    private void startAmazonHome() {
        startHome();
        assertTrue(content() instanceof AmazonHomeFragment);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void theSubscribeButtonBuysTheFirstPlanOnAmazon() {
        startAmazonHome();
        PurchasingManager.setPurchase("com.thebestyou.bestyou.sub.1month");
        // no plans popup: the first plan is bought straight away, on Amazon's screen over the home
        assertNull(subscribe());
        controller.pause().resume();
        awaitRecorded("subscription", "subscriptionId", "9001");
    }
}
