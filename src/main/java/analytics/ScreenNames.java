/*
 * Human-readable screen names, spaces and capitals included, that AnalyticsTracker.trackScreen and
 * trackScreenWithMagazine set verbatim as the Google Analytics screen name. Changing a value
 * splits that screen's reports between the old and the new name.
 */
package analytics;

public class ScreenNames {
    /**
     * Store home screens and the lists shown on them.
     */
    public static final String SCREEN_POCKETMAGS_HOME = "Pocketmags Home";
    public static final String SCREEN_FEATURED_ISSUES = "Featured Issues";
    public static final String SCREEN_TOP_SUBSCRIPTIONS = "Top Subscriptions";
    public static final String SCREEN_HOME_LATEST_ISSUES = "Home - Latest Issues";
    public static final String SCREEN_HOME_FEATURED_CATEGORY_LIST = "Home - Featured Category List";

    /**
     * Root of the user's own area; the screens below it cover the library, downloads,
     * subscriptions, points and store browsing.
     */
    public static final String SCREEN_MY_POCKETMAGS = "My Pocketmags";

    public static final String SCREEN_MY_MAGAZINES = "My Magazines";
    public static final String SCREEN_LIBRARY_TITLES = "Library Titles";
    public static final String SCREEN_MY_LATEST_ISSUES = "My Latest Issues";
    public static final String SCREEN_RECOMMENDED_FOR_YOU = "Recommended For You";
    public static final String SCREEN_DOWNLOADED_ISSUES = "Downloaded Issues";
    public static final String SCREEN_MY_SUBSCRIPTIONS = "My Subscriptions";
    public static final String SCREEN_LIBRARY_ISSUES = "Library Issues";
    public static final String SCREEN_MY_POCKETMAGS_POINTS = "My Pocketmags Points";
    public static final String SCREEN_STORE_TITLE = "Store Title";
    public static final String SCREEN_STORE_CATEGORY = "Store Category";

    /**
     * Magazine detail, title list, branded home, publisher and bookmark screens.
     */
    public static final String SCREEN_MAGAZINE_INFO = "Magazine Info";
    public static final String SCREEN_STORE_TITLES_LIST = "Store Titles List";
    public static final String SCREEN_MAGAZINE = "Magazine";
    public static final String SCREEN_BRANDED_HOME = "Branded Home";
    public static final String SCREEN_MORE_FROM_THIS_PUBLISHER = "More From This Publisher";
    public static final String SCREEN_BOOKMARKS = "Bookmarks";
}
