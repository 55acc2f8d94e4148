/*
 * Event category and action labels in CamelCase, kept as shared String constants so every caller
 * uses one spelling. Categories come first, grouped by screen area and then by purchase kind, and
 * the two action labels follow.
 */
package analytics;

public class AnalyticsCategories {

    public static final String CATEGORY_NAVIGATION = "Navigation";

    public static final String CATEGORY_HOMEPAGE = "Homepage";
    public static final String CATEGORY_IN_APP_PURCHASING = "InAppPurchasing";
    public static final String CATEGORY_WELCOME_DIALOG = "WelcomeDialog";
    public static final String CATEGORY_NAVIGATION_DRAWER = "NavigationDrawer";
    public static final String CATEGORY_SPECIALS_PANE = "SpecialsPane";
    public static final String CATEGORY_VIEW_ISSUE_DETAILS = "ViewIssueDetails";

    public static final String CATEGORY_SUBSCRIPTIONS = "Subscriptions";
    public static final String CATEGORY_ISSUE = "Issue";
    public static final String CATEGORY_SUBSCRIPTION = "Subscription";

    // Actions
    public static final String ACTION_SHOWN = "Shown";
    public static final String ACTION_SELECTED_OPTION = "SelectedOption";
}
