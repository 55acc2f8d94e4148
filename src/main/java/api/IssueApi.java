/*
 * Wraps each store endpoint as one call: most build a parameter map with StoreRequests.params and
 * hand it, the answer class, the cache choice and the listeners to StoreRequests.get or post. The
 * class keeps no request state of its own; the shared instance only gives callers one entry point.
 * Three calls put their own listener in between: login saves the user's token on success, and
 * redeemVoucher and completePurchase call clearCache on success, each before the caller's listener
 * runs. Several public methods only forward to a sibling, so both names send the same request.
 */
package api;

import android.content.Context;

import com.android.volley.Response;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetPMPointsData;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetPromotions;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetRecommendedTitles;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetStoreCategories;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueSearch;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.datamodel.v5.GetPrintSubs;
import com.dorvavo.magclonerreader.datamodel.v5.GetPublisherTitles;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;

import static com.dorvavo.magclonerreader.network.requests.StoreRequests.params;

/**
 * The store server's web API over Volley (see StoreRequests for the address and the user's
 * token). Each call hands the parsed answer to its listener, or the failure to its error
 * listener, on the main thread. forceRefresh goes to the network; otherwise a cached answer is
 * used while there is one.
 */
public class IssueApi {

    /**
     * Created on first use and then shared by every caller for the life of the process.
     */
    private static IssueApi instance;

    /**
     * Synchronized so that two threads calling it for the first time at once still create a single
     * instance; the context is not used here.
     */
    public static synchronized IssueApi getInstance(Context context) {
        if (instance == null) {
            instance = new IssueApi();
        }
        return instance;
    }

    /**
     * Posts the email and password to "login" and passes the parsed GetLogin on unchanged, failed
     * answers included, so the caller decides what to show.
     */
    public void login(Context context, String email, String password, final Response.Listener<GetLogin> listener,
                      Response.ErrorListener errorListener) {
        // Held final so the anonymous listener below can use the same StoreRequests to save the
        // login.
        final StoreRequests requests = StoreRequests.getInstance(context);
        requests.post("login", params("email", email, "password", password), GetLogin.class, new Response.Listener<GetLogin>() {
            @Override
            public void onResponse(GetLogin response) {
                // Success needs a non-null response, the success flag and a non-null value;
                // GiftActivationPresenter tests the same three before moving to the code step.
                if (response != null && response.success && response.value != null) {
                    // Saved before the caller's listener runs, so any request the listener starts
                    // already goes out with the new token and GUID.
                    requests.saveLogin(response.value.UserToken, response.value.UserGuid);
                }
                // A null listener is allowed; the login is still saved on success.
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }, errorListener);
    }

    /** Redeems a gift code for the title the app shows. */
    public void redeemVoucher(Context context, String code, Magazine magazine, final Response.Listener<BaseJsonResponse> listener,
                              Response.ErrorListener errorListener) {
        // Kept final for the success listener, which clears this instance's cache.
        final StoreRequests requests = StoreRequests.getInstance(context);
        // titleId is sent only when positive, otherwise null; a null magazine gives null for both
        // titleId and titleGuid. For example a title with id 0 and a GUID is named by its GUID
        // alone.
        requests.post("redeemVoucher", params("code", code, "titleId", magazine != null && magazine.getTitleId() > 0 ? magazine.getTitleId() : null,
                "titleGuid", magazine != null ? magazine.getTitleGuid() : null), BaseJsonResponse.class, new Response.Listener<BaseJsonResponse>() {
            @Override
            public void onResponse(BaseJsonResponse response) {
                // Only a successful redeem calls clearCache; a failed one leaves cached answers as
                // they are.
                if (response != null && response.success) {
                    requests.clearCache();
                }
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }, errorListener);
    }

    /** The user's titles: those with owned issues. */
    public void getMagazines(Context context, Response.Listener<GetMagazines> listener, Response.ErrorListener errorListener,
                             boolean forceRefresh) {
        // Same "userTitles" endpoint as getAllUserTitles; the two differ only by the "all"
        // parameter.
        StoreRequests.getInstance(context).get("userTitles", params(), GetMagazines.class, forceRefresh, listener, errorListener);
    }

    /** All the user's titles: those with owned issues or a subscription, with the subscription state. */
    public void getAllUserTitles(Context context, Response.Listener<GetMagazines> listener, Response.ErrorListener errorListener,
                                 boolean forceRefresh) {
        // all=true widens "userTitles" to subscribed titles as well.
        StoreRequests.getInstance(context).get("userTitles", params("all", true), GetMagazines.class, forceRefresh, listener, errorListener);
    }

    /** The user's most recent owned issues across all titles. */
    public void getLatestIssues(Context context, Response.Listener<GetIssueMagazine> listener, Response.ErrorListener errorListener,
                                boolean forceRefresh) {
        // Empty parameter map: the server works out the user from the saved login.
        StoreRequests.getInstance(context).get("latestIssues", params(), GetIssueMagazine.class, forceRefresh, listener, errorListener);
    }

    /**
     * magazine must not be null: title dereferences it.
     */
    public void getSubscriptions(Context context, Magazine magazine, Response.Listener<GetSubscriptions> listener,
                                 Response.ErrorListener errorListener, boolean forceRefresh) {
        // Sends the title by id and GUID through title; see there for the zero-id case.
        StoreRequests.getInstance(context).get("subscriptions", title(magazine), GetSubscriptions.class, forceRefresh, listener, errorListener);
    }

    /**
     * Forwards unchanged to getSubscriptions, so both names send one and the same request.
     */
    public void loadSubscriptions(Context context, Magazine magazine, Response.Listener<GetSubscriptions> listener,
                                  Response.ErrorListener errorListener, boolean forceRefresh) {
        getSubscriptions(context, magazine, listener, errorListener, forceRefresh);
    }

    /**
     * forceRefresh is fixed to true, so print subscriptions are always fetched from the network.
     */
    public void fetchPrintSubs(Context context, String titleGuid, Response.Listener<GetPrintSubs> listener,
                               Response.ErrorListener errorListener) {
        // The true here is forceRefresh: callers cannot choose the cache.
        StoreRequests.getInstance(context).get("printSubscription", params("titleGuid", titleGuid), GetPrintSubs.class, true,
                listener, errorListener);
    }

    /**
     * Forwards unchanged to fetchPrintSubs, so it never uses the cache either.
     */
    public void getPrintSubscriptions(Context context, String titleGuid, Response.Listener<GetPrintSubs> listener,
                                      Response.ErrorListener errorListener) {
        fetchPrintSubs(context, titleGuid, listener, errorListener);
    }

    /** All titles of the given title's publisher, itself included. */
    public void fetchPublisherTitles(Context context, String titleGuid, Response.Listener<GetPublisherTitles> listener,
                                     Response.ErrorListener errorListener) {
        // forceRefresh is fixed to false: a cached answer is used whenever there is one.
        StoreRequests.getInstance(context).get("publisherTitles", params("titleGuid", titleGuid), GetPublisherTitles.class, false,
                listener, errorListener);
    }

    /**
     * magazine must not be null: title dereferences it.
     */
    public void fetchSimilarMagazines(Context context, Magazine magazine, Response.Listener<GetMagazines> listener,
                                      Response.ErrorListener errorListener, boolean forceRefresh) {
        // Same parameters as getSubscriptions, sent to "similarTitles".
        StoreRequests.getInstance(context).get("similarTitles", title(magazine), GetMagazines.class, forceRefresh, listener, errorListener);
    }

    /** The store's top issues of a category, one per title: count of them from page * count; typeId is sent as given. */
    public void getCategoryIssues(Context context, int categoryId, int page, int typeId, int count,
                                  Response.Listener<GetIssueMagazine> listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        // Shares "categoryIssues" with getNewIssuesForCategory; this one sends order "top" and the
        // type, the other order "new" and no type.
        StoreRequests.getInstance(context).get("categoryIssues", params("categoryId", categoryId, "order", "top", "page", page,
                "type", typeId, "count", count), GetIssueMagazine.class, forceRefresh, listener, errorListener);
    }

    /**
     * Forwards unchanged to getCategoryIssues.
     */
    public void getTopCategoryIssues(Context context, int categoryId, int page, int typeId, int count,
                                     Response.Listener<GetIssueMagazine> listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        getCategoryIssues(context, categoryId, page, typeId, count, listener, errorListener, forceRefresh);
    }

    /** A category's issues, newest first: count of them from page * count. */
    public void getNewIssuesForCategory(Context context, int categoryId, int page, int count,
                                        Response.Listener<GetIssueMagazine> listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        // No "type" parameter is sent here, unlike the top list.
        StoreRequests.getInstance(context).get("categoryIssues", params("categoryId", categoryId, "order", "new", "page", page,
                "count", count), GetIssueMagazine.class, forceRefresh, listener, errorListener);
    }

    /**
     * No parameters; the forceRefresh flag alone decides whether the cache may answer.
     */
    public void getFeaturedIssues(Context context, Response.Listener<GetIssueMagazine> listener, Response.ErrorListener errorListener,
                                  boolean forceRefresh) {
        StoreRequests.getInstance(context).get("featuredIssues", params(), GetIssueMagazine.class, forceRefresh, listener, errorListener);
    }

    /**
     * Has no forceRefresh argument: it always passes false, so it may be answered from the cache.
     */
    public void getFreeIssues(Context context, Response.Listener<GetIssueMagazine> listener, Response.ErrorListener errorListener) {
        StoreRequests.getInstance(context).get("freeIssues", params(), GetIssueMagazine.class, false, listener, errorListener);
    }

    /**
     * No parameters; the answer is parsed as GetPromotions.
     */
    public void getPromotions(Context context, Response.Listener<GetPromotions> listener, Response.ErrorListener errorListener,
                              boolean forceRefresh) {
        StoreRequests.getInstance(context).get("promotions", params(), GetPromotions.class, forceRefresh, listener, errorListener);
    }

    /**
     * No parameters; the answer is parsed as GetRecommendedTitles.
     */
    public void getRecommendedTitles(Context context, Response.Listener<GetRecommendedTitles> listener,
                                     Response.ErrorListener errorListener, boolean forceRefresh) {
        StoreRequests.getInstance(context).get("recommendedTitles", params(), GetRecommendedTitles.class, forceRefresh, listener,
                errorListener);
    }

    /**
     * No parameters; the category tree comes back as GetStoreCategories.
     */
    public void getStoreCategories(Context context, Response.Listener<GetStoreCategories> listener, Response.ErrorListener errorListener,
                                   boolean forceRefresh) {
        StoreRequests.getInstance(context).get("storeCategories", params(), GetStoreCategories.class, forceRefresh, listener, errorListener);
    }

    /**
     * The answer is a title list, parsed as GetMagazines like the other title lists.
     */
    public void getTitlesForSubCategory(Context context, int subCategoryId, Response.Listener<GetMagazines> listener,
                                        Response.ErrorListener errorListener, boolean forceRefresh) {
        StoreRequests.getInstance(context).get("subCategoryTitles", params("subCategoryId", subCategoryId), GetMagazines.class, forceRefresh,
                listener, errorListener);
    }

    /**
     * No parameters; the answer is parsed as GetMagazines.
     */
    public void getTopSubscriptions(Context context, Response.Listener<GetMagazines> listener, Response.ErrorListener errorListener,
                                    boolean forceRefresh) {
        StoreRequests.getInstance(context).get("topSubscriptions", params(), GetMagazines.class, forceRefresh, listener, errorListener);
    }

    /**
     * forceRefresh is always false, so repeating a query may be answered from the cache.
     */
    public void searchTitles(Context context, String query, Response.Listener<GetMagazines> listener, Response.ErrorListener errorListener) {
        // The query is sent as given; no trimming or length check is done here.
        StoreRequests.getInstance(context).get("search", params("query", query), GetMagazines.class, false, listener, errorListener);
    }

    /** The pages of the issue whose text holds the query. */
    public void searchIssue(Context context, Issue issue, String query, Response.Listener<GetIssueSearch> listener,
                            Response.ErrorListener errorListener) {
        // Passes false for forceRefresh, as searchTitles does.
        StoreRequests.getInstance(context).get("searchIssue", params("issueId", issue.Id, "query", query), GetIssueSearch.class, false,
                listener, errorListener);
    }

    /**
     * Points balance of the user, parsed as GetPMPointsData.
     */
    public void getPMPoints(Context context, Response.Listener<GetPMPointsData> listener, Response.ErrorListener errorListener,
                            boolean forceRefresh) {
        StoreRequests.getInstance(context).get("points", params(), GetPMPointsData.class, forceRefresh, listener, errorListener);
    }

    /**
     * Forwards unchanged to getPMPoints.
     */
    public void getPoints(Context context, Response.Listener<GetPMPointsData> listener, Response.ErrorListener errorListener,
                          boolean forceRefresh) {
        getPMPoints(context, listener, errorListener, forceRefresh);
    }

    /**
     * Fire and forget: both listeners are null, so neither the answer nor a failure reaches the
     * caller.
     */
    public void sendPushRegistration(Context context, String pushId, boolean optInPublishers, boolean optInPartner) {
        // The platform value comes from HyperlinkFetcher and is sent along with the two opt-in
        // flags.
        StoreRequests.getInstance(context).post("pushRegistration", params("pushId", pushId, "optInPublishers", optInPublishers,
                "optInPartner", optInPartner, "platform", HyperlinkFetcher.getInstance(context).getPlatform(context)),
                BaseJsonResponse.class, null, null);
    }

    /**
     * Unlike sendPushRegistration, the caller's listeners get the result.
     */
    public void sendReferrer(Context context, String guid, String referrer, Response.Listener<BaseJsonResponse> listener,
                             Response.ErrorListener errorListener) {
        StoreRequests.getInstance(context).post("referrer", params("guid", guid, "referrer", referrer), BaseJsonResponse.class,
                listener, errorListener);
    }

    /**
     * Fire and forget, like sendPushRegistration: the outcome is not reported.
     */
    public void sendReport(Context context, String subject, String body) {
        StoreRequests.getInstance(context).post("report", params("subject", subject, "body", body), BaseJsonResponse.class, null, null);
    }

    /**
     * Tells the server what the user bought or took: type "issue" or "useCredit" (a subscription
     * issue) with issueId, "subscription" or "credit" with subscriptionId; with issueId 0 the server
     * finds the issue the (Amazon) SKU names.
     */
    public void completePurchase(Context context, String type, int issueId, int subscriptionId, String sku,
                                 final Response.Listener<BaseJsonResponse> listener, Response.ErrorListener errorListener) {
        // Kept final for the success listener, which clears this instance's cache.
        final StoreRequests requests = StoreRequests.getInstance(context);
        // Ids of 0 or below go as null, so only the id that fits the type is sent. For example
        // type "subscription", issueId 0, subscriptionId 42 sends issueId null and subscriptionId
        // 42; with issueId also 0 the sku names the item.
        requests.post("completePurchase", params("type", type, "issueId", issueId > 0 ? issueId : null,
                "subscriptionId", subscriptionId > 0 ? subscriptionId : null, "sku", sku), BaseJsonResponse.class, new Response.Listener<BaseJsonResponse>() {
            @Override
            public void onResponse(BaseJsonResponse response) {
                // As in redeemVoucher, only a successful purchase calls clearCache.
                if (response != null && response.success) {
                    requests.clearCache();
                }
                // Unlike login and redeemVoucher there is no null check, so callers must pass a
                // listener.
                listener.onResponse(response);
            }
        }, errorListener);
    }

    /**
     * magazine must not be null. titleId goes only when positive and titleGuid always, so a title
     * with id 0 and GUID g gives titleId null and titleGuid g.
     */
    private static java.util.Map<String, String> title(Magazine magazine) {
        return params("titleId", magazine.getTitleId() > 0 ? magazine.getTitleId() : null, "titleGuid", magazine.getTitleGuid());
    }
}
