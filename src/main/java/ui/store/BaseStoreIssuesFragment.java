/*
 * Runs a store home screen: a header for the newest issue with its buy, subscribe and download
 * controls, a grid of the remaining issues, and on phones a sliding panel for special issues.
 * reloadData starts the issue and subscription requests side by side. The issue reply goes,
 * sometimes through LoadCustomIssuesTask, to handleIssuesLoaded and onIssuesLoaded, which build
 * the grid, apply store prices and bind the header. Both replies end in onDataReady, which acts
 * only once dataLoaded and subsLoaded are both set, then hides the loading overlay and opens any
 * pending popup. Subclasses supply the actual buying and subscribing, and download progress
 * reaches the pins through onThreadChanged.
 */
package ui.store;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.billing.EventTracker;
import com.dorvavo.magclonerreader.data.IssueDataLoader;
import com.dorvavo.magclonerreader.network.images.ImageRequester.ImageResponse;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.downloaders.callbacks.ThreadListener;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.ui.BaseFragment;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.Capabilities;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.IssueLauncher;
import com.dorvavo.magclonerreader.util.ShareUtils;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.thebestyou.bestyou.R;

import billing2.PriceFormatter;
import billing.PurchaseHelper;
import billing.SubscriptionSaving;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

import analytics.AnalyticsTracker;
import api.IssueApi;
import config.FeatureFlags;
import host.DownloadServiceHost;
import pm.cache.IssueCache;
import specials.SpecialIssueTracker;
import ui.activities.ActivityBrandedHome;
import ui.activities.ActivityGiftActivation;
import ui.activities.ActivityWebView;
import ui.adapters.IssueListAdapter;
import ui.callbacks.CardClickListener;
import ui.dialogs.RestoreDialogFragment;
import ui.issuemenu.IssueMenus;
import ui.popups.PopupIssue;
import ui.popups.PopupLoginRegister;
import ui.popups.PopupStartUp;
import ui.popups.PopupSubscriptions;

import views.PinProgressButton;

/**
 * Needs bindViews to run with the inflated layout, and needs context and magazine set, before any
 * load starts, since every load path writes into the bound views and reads those fields.
 */
public abstract class BaseStoreIssuesFragment extends BaseFragment implements
        ThreadListener, PurchaseHelper.Callbacks, CardClickListener {

    private final static String TAG = "BaseStoreIssues";

    /**
     * Request code that, returned to onActivityResult, reloads issues and subscriptions from the
     * server without an error dialog.
     */
    public static final int REQUEST_REFRESH = 100;

    /**
     * Full issue list in server order; index 0 is the header issue and the rest feed the grid. It
     * is replaced on each reply and saved across recreation in onSaveInstanceState.
     */
    protected ArrayList<Issue> issues;
    /**
     * Set from issues.get(0) in bindLatestIssue and null until the first list is bound, which
     * onThreadChanged and openSubscriptions check for.
     */
    protected Issue latestIssue;
    private GridView issuesGrid;
    private IssueListAdapter issuesAdapter;

    private FrameLayout latestIssueRoot;
    private RelativeLayout latestIssueLayout;
    private ImageView latestCoverImage;
    /** The header's cover load, cancelled when the header shows another issue. */
    private ImageResponse latestCoverLoad;
    private TextView latestTitle;
    private TextView latestSynopsis;
    private TextView tapForDetailsLabel;
    private Button buyButton;
    private TextView customLabel;
    private PinProgressButton customPinButton;
    private TextView subscribeLabel;
    private TextView buyIssueLabel;
    private Button subscribeButton;
    private View subsDivider;
    private TextView specialsSubtitle;
    private PinProgressButton printPinButton;

    private GridView specialsGrid;

    private SlidingUpPanelLayout slidingPanel;
    private IssueListAdapter specialsAdapter;
    private ImageView specialCover1;
    private ImageView specialCover2;
    private ImageView specialCover3;
    private View specialsFadingView;
    private View specialsDragView;
    private View specialsLayout;
    private Drawable specialsImagesBackground;
    private Drawable specialsTextBackground;

    /**
     * Issues shown in the main grid: every issue but the first, minus the special issues when the
     * phone panel is built. Its indexes match the grid adapter's positions, which onThreadChanged
     * relies on.
     */
    private ArrayList<Issue> regularIssues;

    /**
     * Height of everything above the grid, recomputed by padIssuesGrid.
     */
    private int topPadding;

    /**
     * Created on the first peek to delay it; onPause clears its queue.
     */
    private Handler handler;
    /**
     * Set when a peek is scheduled and cleared in onPause, so a peek posted before the pause does
     * nothing if it still runs.
     */
    private boolean peekPending;

    /**
     * Set once the specials panel has been built; onDataReady then collapses the panel on each
     * ready pass.
     */
    private boolean specialsPanelOpen;
    /**
     * Limits the new-issue count and the cover loads to the first panel setup, even when
     * setupIssueGrid runs again from the issue menu.
     */
    private boolean specialsLoaded;
    /**
     * Number of unseen special issues. While it is above zero the subtitle keeps its new-issues
     * text and the expand and collapse handlers leave it alone.
     */
    private int specialsNewCount;
    /**
     * Special issues picked from the whole list, the header issue included when it is special.
     */
    private ArrayList<Issue> specialIssues;

    /**
     * The host activity seen as a DownloadServiceHost; the download service used to open, download
     * and archive issues comes from it.
     */
    private DownloadServiceHost activityListener;

    /**
     * Last subscription reply, possibly null; its value holds the offers, the active-subscription
     * flag and the count of issues left to claim.
     */
    protected GetSubscriptions subscriptions;

    /**
     * Cleared by each reloadData and set once the issue list is bound; onDataReady waits for it.
     */
    protected boolean dataLoaded;
    /**
     * When set, the first ready pass on a newsstand build posts the subscriptions popup, then
     * clears it.
     */
    protected boolean pendingStartUp;
    /**
     * Unboxed in onDataReady, so it must hold a value before both loads have finished.
     */
    protected Boolean showWelcome;

    /**
     * Issue to open in a popup once data is ready on a newsstand build, matched against the list
     * by Id; cleared after the first try whether or not it matched.
     */
    protected Issue pendingIssue;
    protected Magazine magazine;
    protected Context context;
    /**
     * Saved and restored with the instance state and handed to the restore dialog.
     */
    private boolean subscribedElsewhere;
    /**
     * Set by onDataReady; until then onOptionsItemSelected swallows every menu tap.
     */
    protected boolean loadingComplete = false;
    /**
     * Set by the subscriptions reply or its error; onDataReady waits for it.
     */
    private boolean subsLoaded = false;
    /**
     * Covers the screen while loading: refreshIfStale shows it, onDataReady and the failure path
     * of handleIssuesLoaded hide it.
     */
    protected FrameLayout loadingOverlay;

    /**
     * Largest top of the grid's first child seen so far, the reference getScrollOffset measures
     * from; hideSubscriptions resets it to zero.
     */
    private int lastScrollTop;
    /**
     * Height of the header layout, measured after the first layout pass; the header never slides
     * up further than this.
     */
    private int headerHeight;

    protected ActionBar actionBar;

    private static final String KEY_LOADING_COMPLETE = "isloadingcomplete";
    private static final String KEY_SUBSCRIBED_ELSEWHERE = "subscribedelsewhere";
    /**
     * Null until the options menu is created, so each use checks it first.
     */
    private MenuItem refreshMenuItem;

    /**
     * Fast scrolling is turned on only when the adapter has more than this many sections: nine
     * sections enable it, eight do not.
     */
    private static final int FAST_SCROLL_SECTION_THRESHOLD = 8;

    /**
     * Delay in milliseconds before the specials tab peeks in, three seconds.
     */
    private static final long PEEK_DELAY_MS = 3000;

    /**
     * Host activity kept from onAttach; the exit dialog in onIssuesLoaded sends it a back press.
     */
    private Activity activity;

    /**
     * Keeps the host activity and casts it to DownloadServiceHost; a host that does not implement
     * that interface makes attaching fail with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            activityListener = (DownloadServiceHost) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Looks up every view and wires their listeners and the header scrolling, and turns on the
     * options menu and standard action bar navigation. Must run before any load, since the loading
     * paths write into these fields.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bindViews(View view) {
        setHasOptionsMenu(true);
        actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        issuesGrid = view.findViewById(R.id.homepage_gridView);
        latestIssueRoot = view.findViewById(R.id.home_latest_issue_linearlayout_root);
        latestIssueLayout = view.findViewById(R.id.home_latest_issue_relativelayout_issue);
        // The header has no height until it is laid out, so its height is read in the first layout
        // pass; the listener then removes itself so it runs once, using the removal call each
        // platform level provides.
        latestIssueRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        TraceLog.verbose("test", "Setting top padding");
                        headerHeight = view.findViewById(R.id.home_latest_issue_relativelayout_issue)
                                .getHeight();

                        if (Capabilities.isJellyBeanOrLater()) {
                            latestIssueRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            latestIssueRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                    }
                });
        subsLayout = view.findViewById(R.id.home_latest_issue_relativelayout_subs);
        issuesGrid.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Slides the header up with the grid, clamped so it stops once fully hidden. With
            // headerHeight 300, an offset of 120 sets Y to -120, and an offset of 500 gives
            // max(-300, -500) = -300.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                int newScroll = getScrollOffset();
                if (latestIssueRoot.getTop() == -headerHeight && newScroll < 0) {
                    TraceLog.verbose("LatestIssue", "Not moving because off screen already");
                    return; // Already off top of screen
                }
                TraceLog.verbose("LatestIssue", "MaxHeaderScroll: " + headerHeight);
                newScroll = Math.max(-headerHeight, -newScroll);
                latestIssueRoot.setY(newScroll);
            }
        });
        // Both grids share one click listener, which reads the Issue from whichever adapter was
        // tapped.
        issuesGrid.setOnItemClickListener(itemClickListener);

        specialsGrid = view.findViewById(R.id.homepage_gridview_specials);
        specialsGrid.setOnItemClickListener(itemClickListener);
        specialCover1 = view.findViewById(R.id.homepage_imageview_special_issue1);
        specialCover2 = view.findViewById(R.id.homepage_imageview_special_issue2);
        specialCover3 = view.findViewById(R.id.homepage_imageview_special_issue3);
        slidingPanel = view.findViewById(R.id.homepage_sliding_up_panel);
        specialsFadingView = view.findViewById(R.id.homepage_specials_fading_view);

        specialsDragView = view.findViewById(R.id.homepage_specials_dragview);
        specialsLayout = view.findViewById(R.id.homepage_linearlayout_specials);

        // The two backgrounds are kept so the panel slide can fade them.
        specialsTextBackground = view.findViewById(R.id.homepage_specials_text_layout)
                .getBackground();
        specialsImagesBackground = view.findViewById(R.id.homepage_specials_images_layout)
                .getBackground();
        specialsSubtitle = view
                .findViewById(R.id.homepage_textview_specials_subtitle);

        latestCoverImage = view.findViewById(R.id.home_latest_issue_imageview);
        latestTitle = view.findViewById(R.id.home_latest_issue_textview_title);
        latestSynopsis = view.findViewById(R.id.home_latest_issue_textview_synopsis);
        tapForDetailsLabel = view.findViewById(R.id.home_latest_issue_tap_for_details);
        subscribeLabel = view.findViewById(R.id.home_latest_issue_textview_subscribe);
        buyIssueLabel = view.findViewById(R.id.home_latest_issue_textview_buy_issue);
        buyButton = view.findViewById(R.id.home_latest_issue_button_buy);
        subscribeButton = view.findViewById(R.id.home_latest_issue_button_subscribe);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSubscriptions();
            }
        });
        subsDivider = view.findViewById(R.id.home_latest_issue_view_subs_divider);
        customLabel = view.findViewById(R.id.home_latest_issue_textview_custom);
        printPinButton = view.findViewById(R.id.home_latest_issue_pin_print);
        customPinButton = view.findViewById(R.id.home_latest_issue_pin_custom);

        // Both pin buttons ask to download the header issue; neither tells the dialog which pin
        // was tapped.
        printPinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmCustomDownload();
            }
        });
        customPinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmCustomDownload();
            }
        });

        // Tapping the header cover opens the owned issue or its details popup, as a grid tap does.
        FrameLayout fl = view.findViewById(R.id.home_latest_issue_framelayout_cover);
        fl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openIssueDetails(latestIssue, latestCoverImage);
            }
        });

        loadingOverlay = view.findViewById(R.id.storePurchaseLoadingScreen);

        if (Capabilities.isJellyBeanOrLater()) {
        }
    }

    /** Pads the top of the issues grid so that it starts below the latest issue header and subscriptions block */
    private void padIssuesGrid() {
        // Pads the grid so its first row starts under the header. The padding is the header
        // layout's height or, when the subscriptions block is visible, that block's bottom edge:
        // with the block at top 400, height 120 and a default padding of 16, the grid's top
        // padding is 536. Needs the fragment attached for getResources, and scrolls the grid back
        // to the start.
        if (isAdded()) {
            int padding = getResources().getDimensionPixelSize(R.dimen.default_padding);
            // This pads the top of the grid view with the height of the latest issue view
            topPadding = latestIssueLayout.getHeight();
            if (subsLayout != null && subsLayout.getVisibility() == View.VISIBLE) {
                topPadding = subsLayout.getTop() + subsLayout.getHeight();
            }
            issuesGrid.setPadding(padding, topPadding + padding, padding, padding);
            issuesGrid.requestLayout();
            issuesGrid.smoothScrollToPosition(0);

            TraceLog.verbose("test", "mheaderheight = " + topPadding);
        }
    }

    /**
     * Logs a back-issue details event, then opens the tapped issue the way the header does.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            EventTracker.sendEvent(context, "Homepage",
                    "ViewIssueDetails", "BackIssue");

            Issue issue = (Issue) parent.getItemAtPosition(position);
            openIssueDetails(issue, view);

        }
    };

    private RelativeLayout subsLayout;

    /**
     * Returns how far the first visible child has moved up from the highest top seen so far, never
     * below zero; a top above the reference moves the reference and returns 0. Example: a first
     * top of 40 becomes the reference and gives 0; a later top of -60 gives 40 - (-60) = 100. An
     * empty grid gives 0.
     */
    private int getScrollOffset() {
        View child = issuesGrid.getChildAt(0);
        if (child == null) {
            return 0;
        }

        int top = child.getTop();
        if (lastScrollTop == -1 || top > lastScrollTop) {
            lastScrollTop = top;
            return 0;
        }

        return lastScrollTop - top;
    }

    /**
     * Created once for every issue request, so it reads the error-dialog choice from
     * showLoadError, which fetchIssuesFromServer sets just before each request.
     */
    private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            handleIssuesLoaded(false, showLoadError);
        }
    };

    /** The showErrorIfFailed of the issues request last made, for volleyErrorListener. */
    private boolean showLoadError;

    /**
     * User id at the last reloadData; onResume refreshes when the current id differs.
     */
    private String userId;

    /**
     * This method sets up a call to the server for issue metadata and sets
     * private variables accordingly.
     * Set showErrorIfFailed to false unless the user can directly cause a reload request.
     * @param showErrorIfFailed Set this to false if this method can run without direct user input.
     */
    protected void reloadData(Boolean serverRefresh, Boolean showErrorIfFailed) {
        // Spins the refresh icon only when the server is asked. Clearing dataLoaded holds back
        // onDataReady until the new issue list is bound; the two requests then run side by side
        // and may answer in either order.
        if (serverRefresh) {
            startRefreshAnimation();
        }
        dataLoaded = false;
        userId = DeviceDetails.getInstance(context).getUserId();
        fetchIssuesFromServer(serverRefresh, showErrorIfFailed);
        fetchSubscriptions(serverRefresh);
    }

    /**
     * Refreshes data if forced or if the server has not already been contacted for that data today.
     */
    protected void refreshIfStale(boolean forceRefresh) {
        // If we've not been to the server today, refresh
        loadingOverlay.setVisibility(View.VISIBLE);
        // The day number is the date's milliseconds divided by 86400000, the milliseconds in a
        // day, computed the same way handleIssuesLoaded stores it. A day number later than the one
        // saved for this title, or a forced call, goes to the server; the error dialog stays off
        // since no user tapped anything.
        Calendar today = Calendar.getInstance();
        Date date = new Date(today.get(Calendar.YEAR),today.get(Calendar.MONTH),today.get(Calendar.DATE));
        long millis = date.getTime();
        long days = millis / 86400000;

        boolean refreshFromServer = days > AppPrefs.getLastUpdate(context, magazine.getTitleId()) || forceRefresh;

        reloadData(refreshFromServer, false);
    }

    /**
     * Goes to the network only when the device is online and a refresh was asked; otherwise the
     * request is made with its network flag off. Failures and empty replies end in
     * handleIssuesLoaded with false.
     */
    private void fetchIssuesFromServer(boolean serverRefresh, final boolean showErrorIfFailed){
        // Make sure we are online before making a request to the server.
        boolean shouldGoToNetwork = AppUtils.isOnline(context) && serverRefresh;

        final long startTime = System.currentTimeMillis();
        final HyperlinkFetcher serverVolley = HyperlinkFetcher.getInstance(context);
        showLoadError = showErrorIfFailed;
        serverVolley.getIssues(context, magazine, new Response.Listener<GetIssues>() {

            @Override
            public void onResponse(GetIssues response) {

                // A reply with no value counts as a failure.
                if(response != null && response.value != null){

                    // Time from sending the request to the reply, sent as a timing under the
                    // magazine name.
                    long timeTaken = System.currentTimeMillis() - startTime;

                    AnalyticsTracker.getInstance(context).sendTiming(timeTaken, "GetIssues", magazine.getName());

                    TraceLog.verbose(TAG, "Getting mIssues from server");

                    issues = response.getIssuesArray(magazine);
                    // The first custom issue found hands completion to LoadCustomIssuesTask, which
                    // calls handleIssuesLoaded itself; returning here keeps that from running
                    // twice.
                    if (issues != null && issues.size() > 0) {
                        for (Issue issue : issues) {
                            if (issue.Custom) {
                               // Custom found, now async load the custom issue objects
                                new LoadCustomIssuesTask(showErrorIfFailed).execute();
                                return;
                            }
                        }
                    }
                    // A null list fails, and so does an empty one, since handleIssuesLoaded needs
                    // at least one issue.
                    handleIssuesLoaded(issues != null, showErrorIfFailed);
                } else {
                    handleIssuesLoaded(false, showErrorIfFailed);
                }
            }

        }, volleyErrorListener, shouldGoToNetwork);
    }

    private void handleIssuesLoaded(boolean issuesUpdated, boolean showErrorIfFailed) {
        // On success, saves today's day number for this title so refreshIfStale skips the server
        // until the next day, then binds the list. On failure the overlay and spinner go and the
        // error dialog appears only when asked. Any exception is printed and swallowed, leaving
        // the screen as it is.
        try {
            if (issuesUpdated && issues != null && issues.size() > 0) {
                Calendar today = Calendar.getInstance();
                Date date = new Date(today.get(Calendar.YEAR),today.get(Calendar.MONTH),today.get(Calendar.DATE));
                long millis = date.getTime();
                long days = millis / 86400000;
                AppPrefs.setLastUpdate(context, days, magazine.getTitleId());
                onIssuesLoaded(); // Tell app to show issues
            } else {
                // Nothing more is coming: the overlay and the refresh spinner go, as in onDataReady
                loadingOverlay.setVisibility(View.GONE);
                if (refreshMenuItem != null && MenuItemCompat.getActionView(refreshMenuItem) != null) {
                    MenuItemCompat.getActionView(refreshMenuItem).clearAnimation();
                    MenuItemCompat.setActionView(refreshMenuItem, null);
                }
                if (showErrorIfFailed) {
                    DialogHelper.showErrorDialog(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onThreadChanged(int issueId) {
        // The header issue has its own pin buttons. Other issues are searched in the regular grid
        // first, then in the specials grid. Their index is the position in the list each adapter
        // was built from. Before the issues have loaded there is nothing to update.
        if (latestIssue == null) {
            return;
        }
        // latestIssue is bound after setupIssueGrid, so once it is set both regularIssues and
        // specialIssues exist. When the panel was not built, special issues remain in
        // regularIssues and the first loop finds them.
        if (latestIssue.Id != issueId) {
            // header issue has not changed

            //loop in normal issues to see if it's there
            for (int i = 0; i < regularIssues.size(); ++i) {
                if (regularIssues.get(i).Id == issueId) {
                    updateGridPinButtons(issuesGrid, issuesAdapter, i);
                    return;
                }
            }

            // If not found yet, loop in Specials
            for (int i = 0; i < specialIssues.size(); ++i) {
                if (specialIssues.get(i).Id == issueId) {
                    updateGridPinButtons(specialsGrid, specialsAdapter, i);
                    return;
                }
            }
        } else {
            updatePinButtons();
        }
    }

    private void updateGridPinButtons(GridView gridView, IssueListAdapter adapter, int issuePositionInArray) {
        // The grid only holds views for rows on screen, so the list index becomes a child index by
        // subtracting the first visible position: index 12 with position 9 first on screen is
        // child 3. An issue off screen has no child; the exception that follows is caught and
        // printed, and no pin changes.
        try {
            //get the first visible position
            int firstView = gridView.getFirstVisiblePosition();
            int fixedPosition = issuePositionInArray - firstView;
            View child = gridView.getChildAt(fixedPosition);
            TraceLog.verbose("BaseLibraryIssues", "fixedPosition = " + fixedPosition);
            PinProgressButton pinBtn = child.findViewById(R.id.card_pinprogressbtn_print);
            PinProgressButton pinBtnCustom = child.findViewById(R.id.card_pinprogressbtn_custom);
            adapter.updatePinButtons(issuePositionInArray, pinBtn, pinBtnCustom);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized and called many times: by the custom task, the issue path and both subscription
     * paths. Each pass after both flags are set hides the overlay, stops the spinner and collapses
     * an open specials panel; on newsstand builds the pending issue or pending startup flag is
     * cleared on the first pass, so those popups happen once.
     */
    protected synchronized void onDataReady() {
        // Runs once both issues and subscription data have loaded
        if (dataLoaded && subsLoaded) {
            // Hide the loading overlay
            loadingOverlay.setVisibility(View.GONE);

            if (specialsPanelOpen) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            if (refreshMenuItem != null) {
                // Stop the refresh animation
                if (MenuItemCompat.getActionView(refreshMenuItem) != null) {
                    MenuItemCompat.getActionView(refreshMenuItem).clearAnimation();
                }

                MenuItemCompat.setActionView(refreshMenuItem, null);
            }

            loadingComplete = true;

            // The welcome popup is limited by the preference showWelcomeIfNeeded stores.
            if (showWelcome) {
                showWelcomeIfNeeded();
            }

            if (AppStoreHelper.isNewsstandStoreApp(context)) {
                if (pendingIssue != null) {
                    // The header issue is skipped, being on screen already; every list issue with
                    // the same Id gets a popup.
                    if (!pendingIssue.equals(latestIssue)) {
                        for (Issue i : issues) {
                            if (pendingIssue.Id == i.Id) {
                                PopupIssue.show(this, i, null);
                            }
                        }
                    }
                    pendingIssue = null; // Only try this once
                } else if (pendingStartUp) {
                    // Try starting subscription popup if there's a subscription object from the API
                    if (subscriptions != null && subscriptions.value != null) {
                        // Posted with a 500 ms delay; the popup reads latestIssue.humanPrice,
                        // which onIssuesLoaded applies before dataLoaded is set.
                        Handler handler = new Handler();
                        final BaseStoreIssuesFragment fragment = this;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PopupSubscriptions.start(fragment, subscriptions.value, latestIssue.humanPrice, latestIssue);
                            }
                        }, 500);
                    }
                    pendingStartUp = false;
                }
            }

        }
    }

    /**
     * Reads the subscription offers. A reply showing an active subscription, or issues left to
     * claim, hides the block at once. Otherwise, when not on a tablet, offers are named by period
     * or issue count, and if any auto-renewing offer exists the others are dropped: monthly auto,
     * annual auto and a 6-issue pack leave only the monthly and annual offers. A null reply or
     * list throws into the catch, which hides the block.
     */
    protected void fetchSubscriptions(boolean serverRefresh) {
        IssueApi serverVolley = IssueApi.getInstance(context);
        serverVolley.getSubscriptions(context, magazine, new Response.Listener<GetSubscriptions>() {

            @Override
            public void onResponse(GetSubscriptions response) {
                // Marked loaded before parsing, so onDataReady is not held back even if the steps
                // below fail.
                subsLoaded = true;
                subscriptions = response;

                try {
                    if (subscriptions.value.isHasActiveSubscription() || subscriptions.value.getSubsRemaining() > 0) {
                        hideSubscriptions();
                        onDataReady();
                        return;
                    }

                    // Name subscriptions by renewal period or issue count
                    if (!AppUtils.isTablet(context)) {
                        boolean autorenewExists = false;
                        for (SubsInfoAppData s : subscriptions.value.getListSubsInfoAppData()) {
                            // if not autorenewable, show xx issues
                            // if NumberOfMonths == 1, show monthly
                            // if NumberOfMonths == 12, show anually
                            if (s.IsAutorenewable) {
                               autorenewExists = true;
                                if (s.NumberOfMonths == 1) {
                                    s.name = getString(R.string.monthly);
                                } else if (s.NumberOfMonths == 12) {
                                    s.name = getString(R.string.annually);
                                }
                            } else {
                                s.name = s.NumberOfIssues + " issues";
                            }
                        }
                        if (autorenewExists) {
                            // Removals are gathered first and applied after the loop, since
                            // removing from the list while iterating it would throw
                            // ConcurrentModificationException.
                            ArrayList<SubsInfoAppData> remove = new ArrayList<>();
                            for (SubsInfoAppData s : subscriptions.value.getListSubsInfoAppData()) {
                                if (!s.IsAutorenewable) {
                                    remove.add(s);
                                }
                            }
                            subscriptions.value.getListSubsInfoAppData().removeAll(remove);
                        }
                  }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideSubscriptions(); // Hide subscriptions if we don't have any data
                }

                // The popup onDataReady may post runs only after this handler returns, by which
                // time the offer prices below are in place.
                onDataReady();

                // The block is shown only for a non-empty offer list with no active subscription
                // and no issues left; applySubscriptionPrices also ends with updateSubscriptionUi.
                if (subscriptions != null && subscriptions.value != null
                        && subscriptions.value.getListSubsInfoAppData() != null
                        && subscriptions.value.getListSubsInfoAppData().size() > 0
                        && !subscriptions.value.isHasActiveSubscription()
                        && subscriptions.value.getSubsRemaining() == 0) {
                    applySubscriptionPrices(); // Looks up prices using the subscription SKUs
                    updateSubscriptionUi();
                } else {
                    hideSubscriptions(); // Hide subscriptions if we don't have any data
                }
            }

        }, new Response.ErrorListener() {

            // An error still marks subscriptions as loaded, so the issue side alone can complete
            // the ready pass.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                TraceLog.verbose(TAG, "getSubscriptions volley error:");
                volleyError.printStackTrace();
                hideSubscriptions();
                subsLoaded = true;
                onDataReady();
            }
        }, serverRefresh);
    }

    /**
     * Acts only while attached. A null reply or an empty offer list hides the block; otherwise it
     * is shown unless the user subscribes or has issues left. With a free trial the saving text
     * wins when it can be shown and the trial text is the fallback; without one only the saving
     * text is tried and the label otherwise keeps its text.
     */
    protected void updateSubscriptionUi() {
        if (isAdded()) {
            if (subscriptions == null) {
                TraceLog.verbose(TAG, "Subscriptionsdata was null");
                hideSubscriptions();
            } else if (subscriptions.value.getListSubsInfoAppData().size() == 0) {

                TraceLog.verbose(TAG, "no subs");
                hideSubscriptions();

            } else {

                if (!subscriptions.value.isHasActiveSubscription()
                        && subscriptions.value.getSubsRemaining() == 0) {
                    showSubscriptions();
                }

                if (subscriptions.value.hasFreeTrial()) {
                        if (!showBestSavingPrice()) {
                            showFreeTrialText();
                        }
                } else {
                    showBestSavingPrice();
                }
                subscribeButton.setText(subscriptions.value.getSubButtonText());
            }
        }
    }

    /** Shows the best saving a subscription offers over the latest issue's price. Returns true if it was shown */
    private boolean showBestSavingPrice() {
        // Picks the offer with the largest saving over buying the latest issue and shows it only
        // above 5 percent. Any unpriced offer, an unpriced latest issue or any exception returns
        // false.
        try {
            if (!isAdded()) return false;
            // Don't show this if any subscription has no price
            for (SubsInfoAppData s : subscriptions.value.getListSubsInfoAppData()) {
                if (s.priceMicros < 1) {
                    return false;
                }
            }

            if (latestIssue == null || latestIssue.priceMicros < 1) {
                return false;
            }

            SubsInfoAppData bestSubscription = null;
            // Only a strictly larger saving replaces the pick, so ties keep the earlier offer:
            // savings of 12, 20 and 20 choose the second offer.
            long bestDifference = 0;
            for (SubsInfoAppData s : subscriptions.value.getListSubsInfoAppData()) {
               SubscriptionSaving savingModule = new SubscriptionSaving(s, latestIssue, subscriptions.value.getFrequency());
                if (bestSubscription != null && savingModule.getSavingPercent() <= bestDifference) {
                    continue;
                } else {
                    bestSubscription = s;
                    bestDifference = savingModule.getSavingPercent();
                }
            }

            SubscriptionSaving savingModule = new SubscriptionSaving(bestSubscription, latestIssue, subscriptions.value.getFrequency());
            if (savingModule != null && savingModule.getSavingPercent() > 5) {
                String percentage = savingModule.getSavingPercent() + "%";
                String pricePerIssue = savingModule.getPricePerIssue();
                // Both phrases use plurals chosen by the number of offers, not by the saving.
                String saveWithString = String.format(getResources().getQuantityString(R.plurals.subscriptions_save_with_sub, subscriptions.value.getListSubsInfoAppData().size()), percentage);
                String issuesFromString = String.format(getResources().getQuantityString(R.plurals.subscriptions_issues_from, subscriptions.value.getListSubsInfoAppData().size()), pricePerIssue);
                String possiblyLongString = saveWithString + " " + issuesFromString;
                String separator = " ";
                try {
                    Rect bounds = new Rect();
                    Paint textPaint = subscribeLabel.getPaint();
                    textPaint.getTextBounds(possiblyLongString, 0, possiblyLongString.length(), bounds);
                    int width = bounds.width();
                    // Break the line between the two parts if the text needs two lines
                    if (width > subscribeLabel.getWidth()  && width < subscribeLabel.getWidth() * 2)
                    {
                        separator = "\n";
                    } else {
                        separator = " ";
                    }
                } catch (Exception x) { x.printStackTrace(); }

                String subscribeLabelText = saveWithString + separator + issuesFromString;
                SpannableString styledLabel = new SpannableString(subscribeLabelText);
                // Colours the first occurrence of the percentage and of the per-issue price in the
                // brand colour.
                styledLabel.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_brand_colour)), subscribeLabelText.indexOf(percentage),subscribeLabelText.indexOf(percentage)+percentage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styledLabel.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_brand_colour)), subscribeLabelText.indexOf(pricePerIssue),subscribeLabelText.indexOf(pricePerIssue)+pricePerIssue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                subscribeLabel.setText(styledLabel);

                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
        }

        return false;
    }

    /** Shows the free trial offer in the subscriptions label */
    private void showFreeTrialText() {
        // The text comes from plurals keyed by the longest trial length; four characters are
        // coloured from where the localized free word starts, found case-insensitively. Exceptions
        // are printed and leave the label unchanged.
        try {
            if (isAdded()) {
                subscriptions.value.getFreeIssueForTrial();
                int freeTriallength = (int) subscriptions.value.getMaxFreeTrialLength();
                String subText = getResources().getQuantityString(R.plurals.home_subs_get_latest_issue_with_free_trial, freeTriallength, freeTriallength);
                SpannableString styledLabel = new SpannableString(subText);
                int start = subText.toLowerCase().indexOf(getString(R.string.home_subs_free).toLowerCase());
                styledLabel.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_brand_colour)),start, start+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                subscribeLabel.setText(styledLabel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the scroll reference, hides the block and divider, then repads the grid after the
     * next layout, when the header's new height is known; the listener removes itself after one
     * run.
     */
    protected void hideSubscriptions() {
        TraceLog.verbose(TAG, "Hiding subscriptions");
        lastScrollTop = 0;

        subsLayout.setVisibility(View.GONE);
        subsDivider.setVisibility(View.GONE);

        subsLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        padIssuesGrid();
                        if (Capabilities.isJellyBeanOrLater()) {
                            subsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            subsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Mirrors hideSubscriptions but keeps the scroll reference; padIssuesGrid then measures to the
     * block's bottom edge.
     */
    protected void showSubscriptions() {
        // show subscriptions block
        TraceLog.verbose(TAG, "Showing subscriptions");

        subsLayout.setVisibility(View.VISIBLE);
        subsDivider.setVisibility(View.VISIBLE);

        subsLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        padIssuesGrid();
                        if (Capabilities.isJellyBeanOrLater()) {
                            subsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            subsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Called from onActivityResult with the offer chosen in the subscriptions popup.
     */
    public abstract void onSubscriptionSelected(SubsInfoAppData s);

    /**
     * Final step of a purchase, reached from startBuyIssue or from the choice dialogs when the
     * user chooses to buy.
     */
    public abstract void buyIssue(Issue i);

    /**
     * Reached when the user takes the positive button of the use-subscription-or-buy dialog.
     */
    protected abstract void subscribeToIssue(Issue latestIssue);

    public abstract void onStoreRefresh();

    /**
     * A retry comes from the user, so the reload asks the server and shows the error dialog on
     * failure.
     */
    @Override
    public void onRetryRequested() {
        reloadData(true, true);
    }

    /**
     * Re-reads only the subscription offers, asking the network.
     */
    @Override
    public void onRefreshRequested() {
        fetchSubscriptions(true);
    }

    /**
     * Builds the specials panel only on phones with more than one special issue; otherwise the
     * specials stay in the main grid. A panel already expanded gets the expanded setup again.
     */
    private void setupSpecialsPanel() {
        if (specialIssues.size() > 1 && AppUtils.isPhone(context)) {
            specialsPanelOpen = true;
            slidingPanel.setEnableDragViewTouchEvents(true);
            if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                expandSpecialsPanel();
            }

            slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                // The slide offset v runs from 0 collapsed to 1 expanded: the fading view follows
                // it and the two backgrounds take the reverse, so v = 0.25 gives alpha (1 - 0.25)
                // * 255 = 191.
                @Override
                public void onPanelSlide(View view, float v) {
                    specialsFadingView.setAlpha(v);
                    float reverseFade = ((1.0f - v) * 255);
                    specialsImagesBackground.setAlpha((int) reverseFade);
                    specialsTextBackground.setAlpha((int) reverseFade);
                }

                @Override
                public void onPanelCollapsed(View view) {
                    // Show the drag view at the bottom
                    slidingPanel.setDragView(specialsDragView);
                    specialsLayout.setClickable(false);
                    specialsFadingView.setAlpha(0f);
                    specialsImagesBackground.setAlpha(255);
                    specialsTextBackground.setAlpha(255);
                    if (specialsNewCount == 0) {
                        specialsSubtitle.setText(R.string.special_issues_panel_subtitle_show);
                    }
                }

                @Override
                public void onPanelExpanded(View view) {
                    expandSpecialsPanel();
                }

                @Override
                public void onPanelAnchored(View view) {
                }

                @Override
                public void onPanelHidden(View view) {

                }
            });

            // Remove all special mIssues from regular mIssues
            regularIssues.removeAll(specialIssues);
            // Special issues leave the main grid, matched by equality, before the specials adapter
            // is built, so no issue appears in both.
            specialsAdapter = new IssueListAdapter(context, specialIssues, this);
            specialsGrid.setAdapter(specialsAdapter);

            // The new count is asked for only while it is zero, passing the title id only on
            // newsstand builds. The subtitle then starts with two asterisks and is drawn in the
            // brand colour.
            if (!specialsLoaded) {
                if (specialsNewCount == 0) {
                    specialsNewCount = SpecialIssueTracker.countNewIssues(context, specialIssues,
                            AppStoreHelper.isNewsstandStoreApp(context) ? String.valueOf(magazine.getTitleId()) : "");
                }
                if (specialsNewCount > 0) {
                    String newIssuesText = "**" + specialsNewCount + " " + getResources().getQuantityString(R.plurals.special_issues_new_issues, specialsNewCount);
                    specialsSubtitle.setText(newIssuesText);
                    specialsSubtitle.setTextColor(getResources().getColor(R.color.app_brand_colour));
                }
                // Load up to three special issue covers
                ImageLoader il = ImageLoader.getInstance(context, 1, false);
                // The first cover always loads; the second and third views are made visible only
                // when those issues exist.
                il.load(specialIssues.get(0).getLowCoverUrl() , specialCover1, false, 0, 0);
                if (specialIssues.size() > 1) {
                    il.load(specialIssues.get(1).getLowCoverUrl() , specialCover2, false, 0, 0);
                    specialCover2.setVisibility(View.VISIBLE);
                    if (specialIssues.size() > 2) {
                        il.load(specialIssues.get(2).getLowCoverUrl() , specialCover3, false, 0 ,0);
                        specialCover3.setVisibility(View.VISIBLE);
                    }
                }
                specialsLoaded = true;
                showSpecialsHint();
            }
        }
    }

    /**
     * Makes the tab the drag handle and lets it take touches.
     */
    private void enableSpecialsDrag() {
        slidingPanel.setDragView(specialsDragView);
        specialsDragView.setClickable(true);
    }

    /** Make the special issues folder visible and clickable */
    public void showSpecialsHint() {
        if (specialsDragView.getVisibility() != View.VISIBLE) {
            if (FeatureFlags.isSpecialsPeekEnabled(context)) {
                schedulePeekAnimation();
            } else {
                specialsDragView.setVisibility(View.VISIBLE);
                enableSpecialsDrag();
            }
        }
    }

    /** Shows the special issues tab with a peek animation after a delay */
    private void schedulePeekAnimation() {
        // Several peeks can be queued; only the first to run shows the tab, since runPeekAnimation
        // returns once it is visible. The handler uses the calling thread's looper.
        peekPending = true;
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runPeekAnimation();
            }
        }, PEEK_DELAY_MS);
    }

    /**
     * Drag is enabled only when the animation ends, so the tab cannot be dragged mid-peek.
     */
    private void runPeekAnimation() {
        if (!peekPending) return;
        if (specialsDragView.getVisibility() == View.VISIBLE) {
            return;
        }
        specialsDragView.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.specials_peek);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                enableSpecialsDrag();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        specialsDragView.startAnimation(anim);
    }

    /**
     * The whole panel becomes the drag handle so it can be pulled closed, the backgrounds turn
     * fully transparent, and the open event is sent on every expansion.
     */
    private void expandSpecialsPanel() {
        // Show the entire sliding panel
        slidingPanel.setDragView(specialsLayout);
        specialsDragView.setClickable(false);
        specialsFadingView.setAlpha(1f);
        if (specialsNewCount == 0) {
            specialsSubtitle.setText(R.string.special_issues_panel_subtitle_hide);
        }
        specialsImagesBackground.setAlpha(0);
        specialsTextBackground.setAlpha(0);
        // Log analytics event
        EventTracker.sendEvent(context, "Homepage", "SpecialsPane", "Opened");
    }

    /**
     * An empty list can arrive from restoreState with an empty saved list, and triggers a server
     * reload with no error dialog. On display tier NONE the cache is updated first and the list
     * checked again; if it is empty then, an exit dialog sends a back press to the host.
     */
    protected void onIssuesLoaded() {
        if (issues.size() == 0) {
            reloadData(true, false);
        } else {
            if (AppUtils.getDisplayTier(context) == AppUtils.DisplayTier.NONE) {
                IssueCache.update(context, issues);

                // Leave the store if no issues are left
                if (issues.size() == 0) {
                    DialogHelper.showExitDialog(context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.onBackPressed();
                        }
                    });
                    return;
                }
            }

            // The grid is built before the header, which shows the prices applied just before it.
            // dataLoaded is set before onDataReady, so popups opened there see latestIssue.humanPrice.
            setupIssueGrid();
            applyIssuePrices();
            bindLatestIssue();
            dataLoaded = true;
            onDataReady();

        }
    }

    /**
     * Requires at least one issue, as subList(1, size) throws on an empty list. With ten issues
     * the grid gets nine, while the special list is drawn from all ten and may include the header
     * issue. The issue menu's init reruns it, rebuilding both lists and adapters.
     */
    protected void setupIssueGrid() {
        regularIssues = new ArrayList<>(issues.subList(1, issues.size()));
        specialIssues = new ArrayList<>();
        for (Issue i : issues) {
            if (i.IsSpecial) {
                specialIssues.add(i);
            }
        }

        setupSpecialsPanel();

        issuesAdapter = new IssueListAdapter(context, regularIssues, this);
        issuesGrid.setAdapter(issuesAdapter);

        if (shouldEnableFastScroll()) {
            enableFastScroll();
        }
    }

    /**
     * No adapter or no sections means no fast scroll.
     */
    private boolean shouldEnableFastScroll(){
        return issuesAdapter != null
                && issuesAdapter.getSections() != null
                && issuesAdapter.getSections().length > FAST_SCROLL_SECTION_THRESHOLD;
    }

    /**
     * Also keeps the fast-scroll thumb shown at all times.
     */
    private void enableFastScroll(){
        if(issuesGrid != null){
            issuesGrid.setFastScrollEnabled(true);
            issuesGrid.setFastScrollAlwaysVisible(true);
        }
    }

    /**
     * Binds issues.get(0) into the header; with no issues it forces a reload instead. Phones load
     * the mid-size cover, others the low one. Button text goes in order: owned (custom-only shows
     * download until its custom download reaches 99 percent, else read), free, a fixed text when
     * the store feature is on, the generic buy label when there is no price, else the price.
     */
    protected void bindLatestIssue() {
        if (issues != null && issues.size() != 0) {
            latestIssue = issues.get(0);
            String url = latestIssue.getLowCoverUrl();
            if (AppUtils.isPhone(context)) {
                url = latestIssue.getMidCoverUrl();
            }

            // Cancels the earlier cover load so a late reply for a previous issue cannot overwrite
            // this cover.
            if (latestCoverLoad != null) {
                latestCoverLoad.cancel();
            }
            latestCoverLoad = ImageLoader.getInstance(context, 1, false).load(url, latestCoverImage);

            latestTitle.setText(latestIssue.Name);
            latestSynopsis.setText(latestIssue.IssueSynopsis.replace("\n", " "));

            // Check if owned
            if(latestIssue.isOwned()){
                if (latestIssue.CustomOnly) {
                    // customIssues runs parallel to issues, so index 0 holds this header issue's
                    // custom data.
                    if(IssueFiles.getCustomDownloadPercent(context, customIssues.get(0)) < 99 ) {
                        buyButton.setText(R.string.download);
                    } else {
                        buyButton.setText(R.string.read);
                    }
                } else {
                    buyButton.setText(R.string.read);
                    tapForDetailsLabel.setVisibility(View.GONE);
                }
            } else if (latestIssue.isFree()) {
                buyButton.setText(R.string.store_free);
            } else if (AppStoreHelper.isFeatureEnabled(context)) {
                buyButton.setText("Get this issue");
            } else if (latestIssue.humanPrice == null) {
                buyButton.setText(R.string.store_buy);
            } else {
                buyButton.setText(latestIssue.humanPrice);
            }
            // Reads latestIssue when tapped, not when bound, so a later rebind is followed;
            // exceptions are printed.
            buyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        if (latestIssue.isOwned()) {
                            openOwnedIssue(latestIssue, latestCoverImage);
                        } else {
                            if (AppStoreHelper.isFeatureEnabled(context)) {
                                openSubscriptions();
                            } else {
                                startBuyIssue(latestIssue);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // The custom label shows only for unowned custom issues outside display tier NONE; the
            // pins show only for owned issues, the custom pin outside tier NONE and the print pin
            // unless the issue is custom-only.
            if (latestIssue.Custom && AppUtils.getDisplayTier(context) != AppUtils.DisplayTier.NONE && !latestIssue.isOwned()) {
                customLabel.setVisibility(View.VISIBLE);
                if (latestIssue.CustomOnly) {
                    customLabel.setText(R.string.issue_popup_custom_only);
                } else {
                    customLabel.setText(R.string.issue_popup_custom);
                }
            } else {
                customLabel.setVisibility(View.GONE);
            }

            if (latestIssue.isOwned()) {
                if (latestIssue.Custom && AppUtils.getDisplayTier(context) != AppUtils.DisplayTier.NONE) {
                    customPinButton.setVisibility(View.VISIBLE);
                } else {
                    customPinButton.setVisibility(View.GONE);
                }
                if (latestIssue.CustomOnly) {
                    printPinButton.setVisibility(View.GONE);
                } else {
                    printPinButton.setVisibility(View.VISIBLE);
                }
            } else {
                printPinButton.setVisibility(View.GONE);
                customPinButton.setVisibility(View.GONE);
            }

            updatePinButtons();

        } else {
            // No issues available, so reload them
            refreshIfStale(true);
        }
    }

    /**
     * Refreshes the header pins from the files on disk; a pin shows as checked once any progress
     * exists. For an owned custom header the button reads download below 99 percent when
     * custom-only, else read. Runs from onResume even before any issue is bound; the outer catch
     * absorbs that and any other failure.
     */
    private void updatePinButtons() {
        try {
            try {
                printPinButton.setProgress(IssueFiles.getDownloadPercent(context, latestIssue));
                printPinButton.setChecked(printPinButton.getProgress() > 0);
            } catch (Exception x) {}

            if (latestIssue.isOwned() && latestIssue.Custom) {
                if (IssueFiles.getCustomDownloadPercent(context, customIssues.get(0)) < 99 && latestIssue.CustomOnly) {
                    buyButton.setText(R.string.download);
                } else {
                    buyButton.setText(R.string.read);
                }
                customPinButton.setProgress(IssueFiles.getCustomDownloadPercent(context, customIssues.get(0)));
                customPinButton.setChecked(customPinButton.getProgress() > 0);
            }
        } catch (Exception x) { }
    }


    public void openGiftActivation() {
        ActivityGiftActivation.start(this);
    }

    /**
     * Shows the login popup only for anonymous users and logs otherwise.
     */
    public void showLoginIfNeeded() {
        if (DeviceDetails.isAnonymous(context)) {
            PopupLoginRegister.show(this);
        } else {
            TraceLog.error("BaseStoreIssues", "User is already logged in");
        }
    }

    /**
     * Puts a spinning image in place of the refresh item, only while the item has no action view,
     * so repeated reloads do not stack spinners. onDataReady and the failure path of
     * handleIssuesLoaded take it off. A NullPointerException here is ignored.
     */
    private void startRefreshAnimation() {
        if (isAdded()) {
            try {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ImageView iv = (ImageView) inflater.inflate(R.layout.refresh_action_view, null);

                Animation rotation = AnimationUtils.loadAnimation(context, R.anim.clockwise_refresh);
                rotation.setRepeatCount(Animation.INFINITE);
                iv.startAnimation(rotation);

                if (refreshMenuItem != null && MenuItemCompat.getActionView(refreshMenuItem) == null) {
                    MenuItemCompat.setActionView(refreshMenuItem, iv);
                }
            } catch (NullPointerException npe) {
                // Allow this.
            }
        }
    }

    /**
     * Keeps the refresh item so the spinner can be attached and removed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.sa_home_menu, menu);

        refreshMenuItem = menu.findItem(R.id.menu_refresh);
    }

    /**
     * Login appears only for anonymous users; the menu must contain that item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuLogin = menu.findItem(R.id.menu_login);
        menuLogin.setVisible(DeviceDetails.isAnonymous(context));
    }

    /**
     * Until loadingComplete, every item is reported handled without acting, so taps are ignored
     * while loading; afterwards refresh reloads from the server with the error dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (loadingComplete) {
            if (item.getItemId() == R.id.menu_refresh) {
                reloadData(true, true);
            } else if (item.getItemId() == R.id.menu_share_single) {
                shareLatestCover();
            } else if (item.getItemId() == R.id.menu_login) {
                showLoginIfNeeded();
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    private void shareLatestCover() {
        Bitmap bitmap = null;
        try {
            // A loaded cover has faded in: it is the top layer of the transition. The share
            // still goes ahead with a null bitmap while no cover is shown.
            Drawable cover = latestCoverImage.getDrawable();
            if (cover instanceof TransitionDrawable) {
                cover = ((TransitionDrawable) cover).getDrawable(1);
            }
            // A cover that is neither a bitmap nor a transition fails the cast, and the catch
            // leaves the bitmap null.
            bitmap = ((BitmapDrawable) cover).getBitmap();
        } catch (Exception e) {} // Allow this bitmap to not exist

        ShareUtils.shareIssueWithBitmap(getActivity(), latestIssue, bitmap);
    }

    /**
     * The position refers to the main grid's adapter. init rebuilds the grid; an archive refreshes
     * the pins of the tapped issue, found by Id through onThreadChanged.
     */
    @Override
    public void onPopupMenuClick(View view, int position) {
        final Issue issue = (Issue)issuesGrid.getItemAtPosition(position);
        IssueMenus.showIssueMenu(context, issue, view, activityListener.getServiceHolder().getService(), new  IssueMenus.IssueActionListener()
        {
            @Override
            public void init() {
                setupIssueGrid();
            }
            @Override
            public void onIssueArchived(Issue archived) {
                onThreadChanged(issue.Id);
            }
        });
    }

    @Override
    public void onIssueClick(View v, Issue i) {
        // Not yet implemented
    }

    @Override
    public void onMagazineClick(View view, Magazine magazine) {
        // Not required here but must exist to implement CardClickListener
    }

    /** Looks up the price of each subscription by its SKU */
    protected void applySubscriptionPrices() {
        // For each offer reads the display price, the price in micro-units and the currency locale
        // by its SKU, then redraws the block; exceptions are printed.
        if (subscriptions != null) {
            try {
                for (SubsInfoAppData subsObject : subscriptions.value.getListSubsInfoAppData()) {
                    // Look up product price
                    subsObject.humanPrice = PriceFormatter.getHumanPrice(context, subsObject.SubscriptionId);
                    subsObject.priceMicros = PriceFormatter.getPriceMicros(context, subsObject.SubscriptionId);
                    subsObject.currencyLocale = PriceFormatter.getCurrencyLocale(context, subsObject.SubscriptionId);
                }

                updateSubscriptionUi();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the price of each issue by its in-app purchase id
     */
    protected void applyIssuePrices() {
        // Prices are keyed by each issue's in-app purchase id; bindLatestIssue reads humanPrice,
        // so this runs before it.
        for (Issue issue : issues) {
            // Look up price
            issue.humanPrice = PriceFormatter.getHumanPrice(context, issue.AndroidInAppPurchaseString);
            issue.priceMicros = PriceFormatter.getPriceMicros(context, issue.AndroidInAppPurchaseString);
            issue.currencyLocale = PriceFormatter.getCurrencyLocale(context, issue.AndroidInAppPurchaseString);
        }
    }

    /**
     * Null issues are logged, offline shows a dialog, owned issues stop. Then: issues left on a
     * subscription plus a paid, non-special issue asks whether to use the subscription or buy; the
     * latest issue with offers on sale, paid and non-special, asks whether to subscribe or buy;
     * anything else buys at once. With two issues left, a paid back issue goes to the first
     * dialog.
     */
    protected void startBuyIssue(Issue startedPurchase) {
        if (startedPurchase == null) {
            Log.e("BaseStoreIssueFragment", "Start buy issue: Issue is null");
            return;
        } else {
            Log.v("BaseStoreIssueFragment", "Start buy issue: " + startedPurchase.Name);
        }
        if (!AppUtils.isOnline(context)) {
            DialogHelper.showOfflineDialog(context);
            return;
        } else if (startedPurchase.isOwned()) {
            return;
        } // Fall through

        if (subscriptions != null && subscriptions.value != null && subscriptions.value.getSubsRemaining() > 0 && !startedPurchase.IsSpecial && !startedPurchase.isFree()) {
            promptPurchaseDialog(startedPurchase);
        } else if (startedPurchase.Id == latestIssue.Id && subscriptions != null && subscriptions.getSubsInfoAppData() != null && subscriptions.getSubsInfoAppData().size() > 0 && !startedPurchase.IsSpecial && !startedPurchase.isFree()) {
            promptSubscribeDialog(startedPurchase);
        } else {
            buyIssue(startedPurchase);
        }
    }

    /**
     * Positive opens the subscriptions popup, negative buys; any other button does nothing.
     */
    private void promptSubscribeDialog(final Issue issue) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        openSubscriptions();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        buyIssue(issue);
                        break;
                }
            }
        };
        // Show my custom dialog window

        DialogHelper.showSubscribeOrBuy(context, dialogClickListener);

    }

    /**
     * Positive redeems through subscribeToIssue, neutral buys; any other button does nothing.
     */
    private void promptPurchaseDialog(final Issue issue) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        subscribeToIssue(issue);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        buyIssue(issue);
                        break;
                }
            }
        };
        // Show my custom dialog window

        DialogHelper.showUseSubscriptionOrBuy(context, dialogClickListener);

    }

    /**
     * Needs both the offers and a bound latest issue; otherwise does nothing and sends no event.
     */
    protected void openSubscriptions() {
        // Forward subscriptions
        if (subscriptions != null && subscriptions.value != null && latestIssue != null) {
            PopupSubscriptions.start(this, subscriptions.value, latestIssue.humanPrice, latestIssue);
            EventTracker.sendEvent(context, "Homepage", "Subscriptions", "OpenSubscriptions");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePinButtons();
        // the grids' pins show what the files hold too: downloads may have gone on while paused
        if (issuesAdapter != null) {
            issuesAdapter.notifyDataSetChanged();
        }
        if (specialsAdapter != null) {
            specialsAdapter.notifyDataSetChanged();
        }

        // If no reload has stored a user id yet, or another user is signed in, the data is
        // refreshed from the server.
        String id = DeviceDetails.getInstance(context).getUserId();
        if (!id.equals(userId)) {
            // Refresh if user changed
            refreshIfStale(true);
        }
    }

    /**
     * Clears peekPending and every queued handler message, so no peek runs while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        peekPending = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Handles popup results: under request code 1001 a result may carry an issue to buy or a
     * chosen offer, reload from the server or open subscriptions; under 1002 it may open
     * subscriptions, buy the latest issue or show the restore dialog. Other request codes go to
     * the superclass. Most results then show the specials hint, unless the branded home activity
     * reports it dismissed a promo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BaseStoreIssuesFragment", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        boolean showSpecials = false;
        if (requestCode == 1001) {
            switch (resultCode) {
                case 3001:
                    Issue purchasedIssue = data.getParcelableExtra("issue");
                    if (purchasedIssue != null) {
                        startBuyIssue(purchasedIssue);
                    }
                    showSpecials = true;
                    break;
                case 3002:
                    SubsInfoAppData selectedSub = data.getParcelableExtra("selectedsub");
                    if (selectedSub != null) {
                        onSubscriptionSelected(selectedSub);
                    }
                    showSpecials = true;
                    break;
                case 3003:
                case 3008:
                    reloadData(true, false);
                    break;
                case 3004:
                    openSubscriptions();
                    break;
                default:
                    showSpecials = true;
                    break;
            }
        } else if (requestCode == 1002) {
            switch (resultCode) {
                case 3004:
                    openSubscriptions();
                    break;
                case 3005:
                    startBuyIssue(latestIssue);
                    showSpecials = true;
                    break;
                case 3006:
                    showRestoreDialog();
                    break;
                default:
                    showSpecials = true;
                    break;
            }
        } else if (requestCode == REQUEST_REFRESH) {
            // Refresh data
            reloadData(true, false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            showSpecials = true;
        }
        if (showSpecials) {
            if (getActivity() instanceof ActivityBrandedHome) {
                if (((ActivityBrandedHome) getActivity()).dismissPromoIfShown()) {
                    showSpecials = false;
                }
            }
        }
        if (showSpecials) {
            showSpecialsHint();
        }
    }

    /**
     * Saves the issue list and two flags; subscriptions are not saved, and restoreState fetches
     * them again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("issueobject", issues);
        outState.putBoolean(KEY_LOADING_COMPLETE,loadingComplete);
        outState.putBoolean(KEY_SUBSCRIBED_ELSEWHERE, subscribedElsewhere);
    }

    public void restoreState(Bundle savedInstanceState) {
        TraceLog.verbose("BaseStoreIssues", "Getting issues from savedInstanceState");
        issues = savedInstanceState.getParcelableArrayList("issueobject");
        loadingComplete = savedInstanceState.getBoolean(KEY_LOADING_COMPLETE);
        // Without saved issues, data is loaded without forcing the server. With saved issues, the
        // UI is rebuilt at once, or once a custom latest issue's edition is read. Subscriptions are
        // always fetched again, without forcing the network.
        if (issues == null) {
            reloadData(false, false);
        } else if (issues.size() > 0 && issues.get(0).Custom) {
            new LoadCustomIssuesTask(false).execute();
        } else {
            onIssuesLoaded();
        }

        subscribedElsewhere = savedInstanceState.getBoolean(KEY_SUBSCRIBED_ELSEWHERE);

        //restore mSubscriptions
        fetchSubscriptions(false);

    }

    /**
     * Needs a non-newsstand build, the welcome not yet seen, and either a non-partner build or
     * welcome enabled, plus an unowned latest issue. The seen flag is saved even when
     * showStartUpPopup shows nothing because no offer qualifies.
     */
    private void showWelcomeIfNeeded() {

            if (!AppStoreHelper.isNewsstandStoreApp(context) && !AppPrefs.isSettingSet(context, "prefsseenwelcomescreen")
                    && (!AppStoreHelper.isPartnerPublisherBuild(context) || AppPrefs.isWelcomeEnabled(context))) {

                if (issues != null && issues.size() != 0) {
                    if (!latestIssue.isOwned()) {
                        showStartUpPopup();
                        AppPrefs.setSetting(context, "prefsseenwelcomescreen", true);
                    }
                }
            }
    }

    /**
     * Uses the same test that shows the subscriptions block: offers present, no active
     * subscription, no issues left.
     */
    protected void showStartUpPopup() {
        if (latestIssue != null && subscriptions != null && subscriptions.value != null
                && subscriptions.value.getListSubsInfoAppData() != null
                && subscriptions.value.getListSubsInfoAppData().size() > 0 && !subscriptions.value.isHasActiveSubscription()
                && subscriptions.value.getSubsRemaining() == 0) {

            PopupStartUp.show(this, latestIssue, subscriptions.value);

        }
    }

    /**
     * Passes subscribedElsewhere to the dialog.
     */
    public void showRestoreDialog() {
        DialogFragment f = RestoreDialogFragment.newInstance(subscribedElsewhere);
        f.show(getActivity().getSupportFragmentManager(), "restoredialog");
    }

    /**
     * Shows a toast when the print-subscription page cannot be opened.
     */
    public void openPrintSubscriptionWebView() {
        if (!ActivityWebView.openPrintSubscription(context, this, magazine)) {
            Toast.makeText(context, getString(R.string.print_sub_error_loading), Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Null is logged. Owned issues open in the reader; the latest unowned issue gets the popup
     * with subscription offers, others a popup without.
     */
    private void openIssueDetails(Issue issue, View view) {

        if (issue == null) {
            TraceLog.error("BaseStoreIssueFragment", "Issue is null");
        } else if (issue.isOwned()) {
            openOwnedIssue(issue, view);
        } else {
            if (issue.Id == latestIssue.Id) {
                PopupIssue.show(this, issue, subscriptions != null ? subscriptions.value : null, view);
            } else {
                PopupIssue.show(this, issue, view);

            }
        }
    }

    /**
     * Opens through the host's download service, tagged with a fixed source label.
     */
    private void openOwnedIssue(Issue issue, View view) {

        IssueLauncher.openIssue(context, issue, activityListener.getServiceHolder()
                .getService(), view, "HomePageLatestIssue");

    }

    /**
     * Both header pins lead here and it downloads latestIssue; any button but positive closes the
     * dialog.
     */
    public void confirmCustomDownload() {

        DialogHelper.showDownloadDialog(context, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Yes
                    IssueMenus.downloadIssue(latestIssue, activityListener.getServiceHolder()
                            .getService());
                } else {
                    // No
                    dialog.dismiss();
                }
            }
        });

    }

    public IssueDownloadService2 getDownloadService() {
        return activityListener.getServiceHolder().getService();
    }

    /** Loads the custom issue data for owned custom issues in the background */
    private class LoadCustomIssuesTask extends AsyncTask<Void, Void, ArrayList<CustomIssue>> {

        /**
         * The task builds, off the main thread, a list parallel to issues: slot k holds the custom
         * data for issue k when that issue is owned, custom and the display tier is not NONE, and
         * null otherwise or when loading fails. It iterates a copy, so the shared list can change
         * meanwhile.
         */
        private boolean showError;

        public LoadCustomIssuesTask(boolean showErrorIfFailed) {
            this.showError = showErrorIfFailed;
        }

        @Override
        protected ArrayList<CustomIssue> doInBackground(Void... params) {
            ArrayList<CustomIssue> customIssuesTemp = new ArrayList<>();
            IssueDataLoader data = new IssueDataLoader(context);
            ArrayList<Issue> issuesCopy = new ArrayList<Issue>(issues);
            for (Issue i : issuesCopy) {
                try {
                    if (i.isOwned() && AppUtils.getDisplayTier(context) != AppUtils.DisplayTier.NONE && i.Custom) {
                        CustomIssue customIssue = data.loadCustomIssue(i);
                        customIssuesTemp.add(customIssue);
                    } else {
                        customIssuesTemp.add(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    customIssuesTemp.add(null);
                }
            }
            return customIssuesTemp;
        }

        /**
         * Acts only when results exist and the fragment is still attached; with no issues the
         * result is empty and nothing follows. onDataReady runs before the list is rebound, then
         * handleIssuesLoaded binds it.
         */
        @Override
        protected void onPostExecute(ArrayList<CustomIssue> result) {
            super.onPostExecute(result);
            if (result != null && result.size() > 0) {
                if (isAdded()) {
                    customIssues = result;

                    onDataReady();
                    handleIssuesLoaded(issues != null, showError);
                }
            }

        }

    }

    /**
     * Null until the custom task finishes; index 0 is read for the header's custom download
     * percent.
     */
    private ArrayList<CustomIssue> customIssues;

}
