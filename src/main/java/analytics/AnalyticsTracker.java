/*
 * Sends app events, screen views, purchase items and timings to Google Analytics through one
 * shared Tracker. The public track methods fix the category, action or builder type and hand off
 * to a few private senders. A purchase goes through a wrapper that pulls the order id and SKU from
 * a Play Billing Purchase or an Amazon Receipt. Item hits carry a currency code taken from the
 * device locale, and exceptions in the purchase paths are caught and do not reach the caller.
 */
package analytics;

import android.content.Context;

import com.amazon.inapp.purchasing.Receipt;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.util.TraceLog;

import java.util.Currency;
import java.util.Locale;

import billing.Purchase;

/**
 * Wraps a Google Analytics Tracker, made for this app's tracking id. Every send first checks
 * tracker for null.
 */
public class AnalyticsTracker {

    /**
     * Used for every package except the one checked in the constructor.
     */
    private final String primaryTrackingId = "UA-XXXXXXXX-1";
    private final String secondaryTrackingId = "UA-YYYYYYYY-1";
    private Tracker tracker;

    private static AnalyticsTracker instance = null;

    /**
     * Picks the second id only when the running app's package name equals the hard-coded one, so
     * that build reports to its own property.
     */
    private AnalyticsTracker(Context context) {
        String trackingId = primaryTrackingId;
        if (context.getPackageName().equals("com.example.magazines")) {
            trackingId = secondaryTrackingId;
        }
        tracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
    }

    /**
     * Lazily creates the single instance from the first context it receives, and later contexts
     * are ignored, so the tracking id is fixed by the first caller's package.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if(instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    public void trackViewTitle(String titleName) {
        sendEvent(AnalyticsEventNames.EVENT_UI_NAVIGATION, AnalyticsEventNames.ACTION_VIEW_TITLE, titleName);
    }

    public void trackViewMyMagazines(String referer) {
        sendEvent(AnalyticsEventNames.EVENT_UI_NAVIGATION, AnalyticsEventNames.ACTION_VIEW_MY_MAGAZINES, referer);
    }

    public void trackSearch(String query) {
        sendEvent(AnalyticsEventNames.EVENT_UI_SEARCH, AnalyticsEventNames.ACTION_SEARCH_QUERY, query);
    }

    public void trackReadIssue(String referer) {
        sendEvent(AnalyticsEventNames.EVENT_UI_NAVIGATION, AnalyticsEventNames.ACTION_READ_ISSUE, referer);
    }

    public void trackRegister() {
        sendEvent(AnalyticsEventNames.EVENT_ACCOUNTS, AnalyticsEventNames.ACTION_REGISTER, "");
    }

    public void trackMergeAccounts() {
        sendEvent(AnalyticsEventNames.EVENT_ACCOUNTS, AnalyticsEventNames.ACTION_MERGE_ACCOUNTS, "");
    }

    public void trackRateApp() {
        sendEvent(AnalyticsEventNames.EVENT_MISC, AnalyticsEventNames.ACTION_RATE_APP, "");
    }

    /**
     * The title name becomes the event action and the message title the label, so each title gets
     * its own action under push_notification.
     */
    public void trackPushNotification(String titleName, String messageTitle) {
        sendEvent(AnalyticsEventNames.EVENT_PUSH_NOTIFICATION, titleName, messageTitle);
    }

    /**
     * Shared path for all event methods; register, merge and rate send an empty label.
     */
    private void sendEvent(String category, String action, String label) {
        if(tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    public void trackScreen(String screen) {
        if(tracker != null) {
            tracker.setScreenName(screen);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Custom dimension index 1 carries the magazine name; magazine must be non-null because
     * getName is called without a check and nothing here catches the exception.
     */
    public void trackScreenWithMagazine(String screen, Magazine magazine) {
        if(tracker != null) {
            tracker.setScreenName(screen);
            tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, magazine.getName()).build());
        }
    }

    public void flush() {
    }

    /**
     * Catches anything thrown while reading the purchase, e.g. a null purchase, so the billing
     * flow that calls it sees no exception.
     */
    public void trackIssuePurchase(Issue issue, Purchase purchase) {
        try {
            sendIssuePurchase(issue, purchase.getOrderId(), purchase.getSku());
        } catch (Exception ex) {
        }
    }

    /**
     * The receipt's purchase token fills the transaction id.
     */
    public void trackIssueAmazonPurchase(Issue issue, Receipt receipt) {
        try {
            sendIssuePurchase(issue, receipt.getPurchaseToken(), receipt.getSku());
        } catch (Exception ex) {
        }
    }

    private void sendIssuePurchase(Issue issue, String orderId, String productId) {
        try {
            if(tracker != null) {
                TraceLog.verbose("Analytics", "Sending purchase issue data");
                // Keeps only the digits and dots of the display price: "$3.99" becomes "3.99" and
                // then 3.99. A price with no digits leaves "", which throws NumberFormatException;
                // the catch below prints it and no hit is sent.
                Double price = Double.valueOf(issue.humanPrice.replaceAll("[^\\d.]", ""));
                tracker.send(new HitBuilders.ItemBuilder().setTransactionId(orderId).setName(issue.Name).setSku(productId)
                        .setPrice(price).setCurrencyCode(getCurrencyCode()).build());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void trackSubscriptionCreditPurchase(SubsInfoAppData subData, Purchase purchase) {
        try {
            if(tracker != null) {
                TraceLog.verbose("Analytics", "Sending purchase credit data");
                // Same price parsing as sendIssuePurchase, using the subscription's display price
                // and name.
                Double price = Double.valueOf(subData.humanPrice.replaceAll("[^\\d.]", ""));
                tracker.send(new HitBuilders.ItemBuilder().setTransactionId(purchase.getOrderId()).setName(subData.name)
                        .setSku(purchase.getSku()).setPrice(price).setCurrencyCode(getCurrencyCode()).build());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void trackSubscriptionPurchase(SubsInfoAppData subData, Purchase purchase) {
        try {
            sendAutoSubscriptionPurchase(purchase.getOrderId(), purchase.getSku(), subData.name);
        } catch (Exception ex) {
        }
    }

    /**
     * Receipts carry no product name here, so the SKU is sent as both name and SKU, and the
     * purchase token serves as the transaction id.
     */
    public void trackAutoSubscriptionPurchase(Receipt receipt) {
        try {
            sendAutoSubscriptionPurchase(receipt.getPurchaseToken(), receipt.getSku(), receipt.getSku());
        } catch (Exception ex) {
        }
    }

    private void sendAutoSubscriptionPurchase(String orderId, String productId, String productName) {
        try {
            if(tracker != null) {
                TraceLog.verbose("Analytics", "Sending purchase auto sub data");
                // No price reaches this sender, so the hit goes without one.
                tracker.send(new HitBuilders.ItemBuilder().setTransactionId(orderId).setName(productName).setSku(productId)
                        .setCurrencyCode(getCurrencyCode()).build());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Currency of the default locale's country, e.g. en_GB gives GBP. A locale without a country
     * makes Currency.getInstance throw, and the method then returns null.
     */
    private String getCurrencyCode() {
        String currencyCode = null;
        try {
            Locale usersLocale = Locale.getDefault();
            Currency currency = Currency.getInstance(usersLocale);
            currencyCode = currency.getCurrencyCode();
        } catch (Exception ex) {}

        return currencyCode;
    }

    /**
     * Sends a request timing with the centile name as the variable and no label.
     */
    public void trackTiming(long timing, String centileName) {
        String categoryName = null;
        sendTiming(timing, centileName, categoryName);
    }

    /**
     * The category is always request, matching TimingNames.TIMING_REQUEST; categoryName only
     * becomes the label.
     */
    public void sendTiming(long timing, String centileName, String categoryName) {
        if(tracker != null) {
            tracker.send(new HitBuilders.TimingBuilder().setCategory("request").setValue(timing).setVariable(centileName).setLabel(categoryName).build());
        }
    }

    /**
     * Issue download times go under issue_download, with the issue name as the timing variable and
     * no label.
     */
    public void trackIssueDownloadTiming(long timing, String issueName) {
        if(tracker != null) {
            tracker.send(new HitBuilders.TimingBuilder().setCategory("issue_download").setValue(timing).setVariable(issueName).setLabel(null).build());
        }
    }

}
