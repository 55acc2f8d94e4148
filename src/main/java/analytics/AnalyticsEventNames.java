/*
 * Lowercase, underscore-separated event categories and actions that AnalyticsTracker passes to
 * sendEvent. Each track method pairs one category with one action, e.g. trackSearch sends
 * ui_search with search_query and the query text as the label.
 */
package analytics;

public class AnalyticsEventNames {
    // Main Categories
    public static final String EVENT_UI_NAVIGATION = "ui_navigation";
    public static final String EVENT_UI_SEARCH = "ui_search";
    public static final String EVENT_ACCOUNTS = "accounts";
    public static final String EVENT_PUSH_NOTIFICATION = "push_notification";
    public static final String EVENT_MISC = "misc";

    // Events
    public static final String ACTION_VIEW_TITLE_PREFIX = "view_title_";
    public static final String ACTION_VIEW_TITLE = "view_title";
    public static final String ACTION_READ_ISSUE = "read_issue";
    public static final String ACTION_VIEW_MY_MAGAZINES = "view_my_magazines";
    public static final String ACTION_SEARCH_QUERY = "search_query";
    public static final String ACTION_REGISTER = "register";
    public static final String ACTION_MERGE_ACCOUNTS = "merge_accounts";
    public static final String ACTION_RATE_APP = "rate_app";
}
