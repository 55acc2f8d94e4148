/*
 * Shows the user's owned issues for one magazine, or the user's latest issues, in a grid with an
 * action-bar spinner that filters by category, download state or specials. Loading starts in
 * checkForStaleData, which forces a refresh when the stored day is older than today. fetchIssues
 * then requests the list. For a magazine, unowned issues are dropped and CustomIssuesTask loads
 * custom editions in the background before onIssuesLoaded records the day. populateIssues either
 * shows the get-started panel for an empty library or copies issues into displayedIssues, hides
 * archived ones when needed, and rebuilds the adapter and spinner. Download progress callbacks
 * repaint single grid cells.
 */
package ui.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.data.IssueDataLoader;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetPrintSubs;
import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.downloaders.callbacks.ThreadListener;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.AppUtils.DisplayTier;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.IssueLauncher;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.thebestyou.bestyou.R;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import analytics.AnalyticsTracker;
import api.IssueApi;
import archive.IssueArchive;
import archive.IssueArchive.ArchiveMode;
import ui.activities.ActivityBrandedHome;
import ui.adapters.IssueListAdapter;
import ui.issuemenu.IssueMenus;
import ui.drawer.NavigationCallback;
import ui.drawer.NavigationDrawerBase.NavItem;

import views.PinProgressButton;

public abstract class BaseLibraryIssuesFragment extends BaseIssueListFragment<Issue>
    implements ThreadListener {
  /**
   * Negative orders identify the fixed spinner entries. filterIssues picks its filter by comparing
   * the selected item's order with these, and any other order is treated as a category.
   */
  public static final int VIEW_ALL_ORDER = -3;
  public static final int ON_DEVICE_ORDER = -2;
  public static final int SPECIALS_ORDER = -1;
  /**
   * Bundle key under which onSaveInstanceState stores showLatestIssues.
   */
  public static final String LATEST_ISSUES_KEY = "keyislatestissues";
  private ImageView titleImageView;
  private ActivityBrandedHome brandedHomeActivity;
  /**
   * Holds one entry per loaded issue, each being its custom edition or null. Set by
   * CustomIssuesTask and read by the On Device filter.
   */
  private ArrayList<CustomIssue> customIssues;
  /**
   * Spinner entries; a spinner position indexes straight into this list.
   */
  private ArrayList<NavigationItem> navigationItems;
  protected boolean showLatestIssues;
  protected Magazine magazine;
  protected int viewType;
  protected String subtitle;
  protected String description;
  /**
   * Set after a failed load of a magazine's issues, so errorListener can tell a first failure from
   * a repeated one.
   */
  private boolean hasLoadFailed;
  private View getStartedView;
  /**
   * Read by onPrepareOptionsMenu to show or hide the store item; starts false.
   */
  protected Boolean storeVisible = false;
  /**
   * Shared by the magazine request and by its own null-response path.
   */
  private Response.ErrorListener errorListener = new Response.ErrorListener() {

    @Override
    public void onErrorResponse(VolleyError error) {
      // The first failure retries without forcing a refresh; a repeated failure shows a toast and
      // ends the load with the error in place of the list.
      if (hasLoadFailed) {
        DialogHelper.showShortToast(context);
        showError();
      } else {
        fetchIssues(false);
      }
      hasLoadFailed = true;
    }
  };

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // With any other host activity the cast fails and brandedHomeActivity stays null, which
    // setupGetStartedView checks to hide the navigation buttons.
    try {
      brandedHomeActivity = (ActivityBrandedHome) activity;
    } catch (ClassCastException e) {}
  }

  @Override
  protected void bindViews(View v) {
    super.bindViews(v);
    ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setupGetStartedView(v);
  }

  @Override
  protected void onActionModeStarted(final ActionMode mode) {
    // Any button closes the action mode; only the positive one queues every issue in queuedIssues
    // for download.
    DialogHelper.showDownloadDialog(context, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          queueAllDownloads();
        } else {
          dialog.dismiss();
        }
        mode.finish();
      }
    });
  }

  /**
   * The get-started panel starts hidden and is shown only by populateIssues when the list is
   * empty. Its buttons and text are set up only outside PocketMags builds, for a screen of one
   * magazine, which must already be set here.
   */
  private void setupGetStartedView(View v) {
    // Library Get Started
    getStartedView = v.findViewById(R.id.library_get_started_root);
    getStartedView.setVisibility(View.GONE);
    if (!AppStoreHelper.isNewsstandBuild(context) && magazine != null) {
      titleImageView = (ImageView) v.findViewById(R.id.library_get_started_title_imageview);
      final TextView description =
          (TextView) v.findViewById(R.id.library_get_started_description);

      Button homepageButton = (Button) v.findViewById(R.id.library_get_started_button_home);
      homepageButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          ((NavigationCallback) getActivity())
              .onNavigationItemSelected(NavItem.HOME);
        }
      });
      Button loginButton = (Button) v.findViewById(R.id.library_get_started_button_login);
      loginButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          brandedHomeActivity.onNavigationItemSelected(NavItem.LOGIN);
        }
      });
      // Login stays hidden on devices without account support, and again below when the host is
      // not the branded home.
      if (!DeviceDetails.hasAccountSupport(context)) {
        loginButton.setVisibility(View.GONE);
      }
      Button voucherButton = (Button) v.findViewById(R.id.library_get_started_button_gift_code);
      voucherButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          brandedHomeActivity.onNavigationItemSelected(NavItem.VOUCHER);
        }
      });
      Button restoreButton = (Button) v.findViewById(R.id.library_get_started_button_restore);
      restoreButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          brandedHomeActivity.onNavigationItemSelected(NavItem.RESTORE);
        }
      });
      // Only the branded home takes these taps: the other host, the read-only library's, has no store
      if (brandedHomeActivity == null) {
        homepageButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        voucherButton.setVisibility(View.GONE);
        restoreButton.setVisibility(View.GONE);
      }
      final Button subscribedElsewhere = (Button) v.findViewById(R.id.library_get_started_button_subscribed_elswhere);
      subscribedElsewhere.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          brandedHomeActivity.onNavigationItemSelected(NavItem.PRINT_SUB);
        }
      });

      // Fetch Sub Data
      IssueApi.getInstance(context).getSubscriptions(context,
          magazine,
          new Response.Listener<GetSubscriptions>() {

            @Override
            public void onResponse(GetSubscriptions getSubscriptions) {
              // Any subscription info for the magazine switches the panel text to the
              // with-subscriptions variant, while a null reply or empty list picks the plain text.
              // Errors are ignored, leaving the text from the layout.
              if (getSubscriptions != null
                  && getSubscriptions.getSubsInfoAppData() != null
                  && getSubscriptions.getSubsInfoAppData().size() > 0) {
                description.setText(R.string.library_get_started_description_with_subs);
              } else {
                description.setText(R.string.library_get_started_description);
              }
            }
          },
          new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {}
          },
          false);

      // Asks whether the user holds a print subscription. The button becomes visible only on a
      // positive answer with the branded home as host, and failures are ignored.
      IssueApi.getInstance(context).getPrintSubscriptions(context,
          magazine.getTitleGuid(),
          new Response.Listener<GetPrintSubs>() {

            @Override
            public void onResponse(GetPrintSubs getPrintSubs) {
              if (brandedHomeActivity != null && getPrintSubs != null
                  && getPrintSubs.value != null
                  && getPrintSubs.value.HasPrintSubscription) {
                subscribedElsewhere.setVisibility(View.VISIBLE);
              }
            }
          },
          new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {}
          });
    }
  }

  @Override
  protected void checkForStaleData() {
    // Defaults to false, so if the day check throws (for example with no magazine set) the fetch
    // still runs, just without forcing a refresh.
    boolean forceRefresh = false;

    try {
      Calendar cal = Calendar.getInstance();
      Date date = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
      // Day number is the built date's milliseconds divided by 86,400,000, one day. onIssuesLoaded
      // stores a value computed the same way, so the two must stay alike. For example, a stored
      // value one less than today's sets forceRefresh.
      long today = date.getTime() / 86400000L;
      long lastUpdate = AppPrefs.getLastUpdate(context, magazine.getTitleId());

      if (today > lastUpdate) {
        forceRefresh = true;
      }
    } catch (Exception e) {}
    fetchIssues(forceRefresh);
  }

  @Override
  protected void fetchIssues(boolean forceRefresh) {
    super.fetchIssues(forceRefresh);
    // A forced refresh while offline becomes a normal request; the flag passed on is true only
    // when both conditions hold.
    boolean shouldGoToNetwork = forceRefresh && AppUtils.isOnline(context);
    // Start time for the analytics timing sent when the reply arrives.
    final long startTime = System.currentTimeMillis();
    // Latest issues use their own error listener, so they get no retry or toast, only the error in
    // place of the list. They also skip CustomIssuesTask and call onIssuesLoaded directly.
    if (showLatestIssues) {
      // Get Latest
      IssueApi.getInstance(context).getLatestIssues(context,
          new Response.Listener<GetIssueMagazine>() {

            @Override
            public void onResponse(GetIssueMagazine response) {
              // A null reply leaves issues unchanged and never reaches onIssuesLoaded: the error shows.
              if (response == null || response.value == null) {
                showError();
                return;
              }
              final long duration = (System.currentTimeMillis() - startTime);
              AnalyticsTracker.getInstance(context).trackTiming(duration, "GetUserLatestIssues");
              issues = response.value;
              onIssuesLoaded();
            }
          },
          new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
              showError();
            }
          },
          shouldGoToNetwork);
    } else {
      HyperlinkFetcher.getInstance(context).fetchIssues(context,
          magazine,
          new Response.Listener<GetIssues>() {

            @Override
            public void onResponse(GetIssues response) {
              // An answer without a list is taken as a failed request
              if (response == null || response.value == null) {
                // Passing null sends it through the same retry-then-error path as a network
                // failure.
                errorListener.onErrorResponse(null);
                return;
              }
              // Report timings event
              final long duration = (System.currentTimeMillis() - startTime);
              AnalyticsTracker.getInstance(context).sendTiming(duration,
                  "GetIssues",
                  magazine.getName());

              // The reply is turned into this magazine's issue list. If that list is null,
              // filtering is skipped and CustomIssuesTask returns null.
              issues = response.getIssuesArray(magazine);

              // Filter out unowned issues
              if (issues != null) {
                // Unowned issues are collected first and removed afterwards, because removing
                // inside the for-each would throw ConcurrentModificationException.
                ArrayList<Issue> toRemove = new ArrayList<Issue>();
                for (Issue issue : issues) {
                  if (!issue.isOwned()) {
                    toRemove.add(issue);
                  }
                }
                issues.removeAll(toRemove);
              }

              // Loads custom editions off the UI thread; its onPostExecute then calls
              // onIssuesLoaded.
              new CustomIssuesTask().execute();
            }
          },
          errorListener,
          shouldGoToNetwork);
    }
  }

  @Override
  protected void onIssuesLoaded() {
    super.onIssuesLoaded();

    // Set 'last updated' flag for forced refresh polling
    Calendar cal = Calendar.getInstance();
    Date date = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
    long today = date.getTime() / 86400000L;

    // Without a magazine there is no title id to key the day by, so nothing is stored and the next
    // check may force a refresh again.
    if (magazine != null) {
      AppPrefs.setLastUpdate(context, today, magazine.getTitleId());
    }
  }

  @Override
  protected void populateIssues() {
    // Empty library: newsstand builds fetch again with a forced refresh, while other builds show
    // the get-started panel and load a cover into it.
    if (issues.size() == 0) {
      if (AppStoreHelper.isNewsstandBuild(context)) {
        fetchIssues(true);
      } else {
        getStartedView.setVisibility(View.VISIBLE);
        loadCoverImage();
      }
    } else {
      try {
        // displayedIssues is a copy, so removing archived issues from it leaves issues, the list
        // that is saved, unchanged.
        displayedIssues = new ArrayList<Issue>(issues);
        if (archiveMode == ArchiveMode.HIDDEN) {
          IssueArchive.removeArchivedIssues(context, displayedIssues);
        }

        // A new adapter each time, so a repopulate after toggling archives or updating an issue
        // starts from the full displayed list.
        issueAdapter = new IssueListAdapter(context, displayedIssues, this);
        issueGrid.setAdapter(issueAdapter);

        updateHeader();
        // The offline selection below uses index 1, which is the On Device entry, since this
        // method puts View All at 0 and On Device at 1.
        setupNavigationList();
        // If we're using offline data, change the Spinner to On Device to show the downloads
        // (latest issues have no spinner: their action bar is in standard mode)
        if (!showLatestIssues && !AppUtils.isOnline(context)) {
          ((BaseActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(1);
        }
      } catch (NullPointerException ex) {
        // A null reference anywhere in this setup is printed and the remaining steps are skipped.
        ex.printStackTrace();
      }
    }
  }

  private void loadCoverImage() {
    // Fetches the issue list again without forcing a refresh, only to show the first issue's
    // low-resolution cover. titleImageView exists only when setupGetStartedView configured the
    // panel.
    HyperlinkFetcher.getInstance(context).fetchIssues(context,
        magazine,
        new Response.Listener<GetIssues>() {

          @Override
          public void onResponse(GetIssues getIssues) {
            if (getIssues != null
                && getIssues.getIssuesArray(magazine) != null
                && getIssues.getIssuesArray(magazine).size() > 0) {
              ImageLoader.getInstance(context, 0, false).load(getIssues.getIssuesArray(magazine).get(0).getLowCoverUrl(),
                  titleImageView);
            }
          }
        },
        new Response.ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError volleyError) {}
        },
        false);
  }

  private void setupNavigationList() {

    ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
    // Latest issues use a plain titled action bar with no spinner.
    if (showLatestIssues) {
      ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
      ab.setDisplayShowTitleEnabled(true);
      ab.setTitle(R.string.pm_feature_my_latest_issues);
    } else if (issues == null || issues.size() == 0) {
      return;
    } else {
      // Fixed entries come first, so View All is always position 0 and On Device position 1, which
      // populateIssues relies on.
      navigationItems = new ArrayList<NavigationItem>();

      // Add Categories
      navigationItems.add(new NavigationItem(VIEW_ALL_ORDER, getString(R.string.library_view_all)));
      navigationItems.add(new NavigationItem(ON_DEVICE_ORDER,
          getString(R.string.pm_drawer_on_device)));

      // A single Specials entry is added if at least one displayed issue is special.
      Iterator<Issue> iterator = displayedIssues.iterator();
      while (iterator.hasNext()) {
        Issue i = iterator.next();
        if (i.IsSpecial) {
          navigationItems.add(new NavigationItem(SPECIALS_ORDER, getString(R.string.specials)));
          break;
        }
      }

      // A category entry is added each time an issue's order differs from the one before it. For
      // example, orders 2, 2, 5 give entries 2 and 5, named after the first issue of each run.
      // lastOrder starts at -1, so the first issue opens an entry unless its own order is -1.
      int lastOrder = -1;
      iterator = displayedIssues.iterator();
      while (iterator.hasNext()) {
        Issue i = iterator.next();
        if (Integer.valueOf(i.ContentSubCategoryOrder) != lastOrder) {
          navigationItems.add(new NavigationItem(Integer.valueOf(i.ContentSubCategoryOrder),
              i.ContentSubCategoryName));
        }
        lastOrder = Integer.valueOf(i.ContentSubCategoryOrder);
      }

      // Setup ActionBar
      ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

      // ArrayAdapter labels each row with NavigationItem.toString, which returns the label.
      SpinnerAdapter adapter =
          new ArrayAdapter<NavigationItem>(ab.getThemedContext(), R.layout.spinner_item_library,
              navigationItems);

      ab.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {

        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
          // Returning false reports the selection as not handled.
          filterIssues(itemPosition);
          return false;
        }
      });
    }
  }

  private void filterIssues(int position) {
    // Hides any empty message left by an earlier On Device selection before filtering.
    emptyView.setVisibility(View.GONE);
    ArrayList<Issue> filteredArray = new ArrayList<Issue>();
    // Any exception, such as customIssues still being null when On Device is chosen with a custom
    // issue present, is swallowed and the adapter keeps its previous items.
    try {
      if (navigationItems.get(position).order == VIEW_ALL_ORDER) {
        // View All hands over the whole displayed list and skips the empty-message check.
        issueAdapter.updateFilteredItems(displayedIssues);
      } else {
        if (navigationItems.get(position).order == ON_DEVICE_ORDER) {
          for (Issue i : displayedIssues) {
            // An issue counts as on the device once its print download reaches 99 percent.
            if (IssueFiles.getDownloadPercent(context, i) >= 99) {
              filteredArray.add(i);
            }

            // Custom issue, unless its print edition has put it in already
            if (i.Custom && !filteredArray.contains(i)) {
              for (CustomIssue custom : customIssues) {
                // Custom editions are matched by issue Id; the search stops at the first match
                // whether or not that edition is downloaded.
                if (custom != null && custom.getIssue().Id == i.Id) {
                  if (IssueFiles.getCustomDownloadPercent(context, custom) >= 99) {
                    filteredArray.add(i);
                  }
                  break;
                }
              }
            }
          }
        } else if (navigationItems.get(position).order == SPECIALS_ORDER) {
          for (Issue i : displayedIssues) {
            if (i.IsSpecial) {
              filteredArray.add(i);
            }
          }
        } else {
          for (Issue i : displayedIssues) {
            // Any other entry is a category, matching issues whose order equals the entry's order.
            if (Integer.valueOf(i.ContentSubCategoryOrder) == navigationItems.get(position).order) {
              filteredArray.add(i);
            }
          }
        }
        issueAdapter.updateFilteredItems(filteredArray);

        // Empty data
        if (navigationItems.get(position).order == ON_DEVICE_ORDER && filteredArray.size() == 0) {
          emptyView.setVisibility(View.VISIBLE);
          emptyView.setErrorMessageRes(R.string.pm_no_download_issues);
          emptyView.setErrorImage(R.drawable.error_download);
        }
      }
    } catch (Exception e) {}
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.library_menu, menu);
    // Stored in the inherited refreshItem field.
    refreshItem = menu.findItem(R.id.menu_refresh);

    // The archive toggle is offered only in newsstand builds.
    if (!AppStoreHelper.isNewsstandBuild(context)) {
      menu.findItem(R.id.menu_view_archived).setVisible(false);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem store = menu.findItem(R.id.menu_store);
    if (store != null) {
      store.setVisible(storeVisible);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Returning false leaves the home item unconsumed by this fragment.
        return false;
      case R.id.menu_refresh:
        // Taps while offline or mid-refresh are absorbed without doing anything.
        if (!AppUtils.isOnline(context) || refreshing) {
          return true;
        }
        fetchIssues(true);
        return true;
      case R.id.menu_help:
        return true;
      case R.id.menu_view_archived:
        // The check state flips first, then picks SHOWN or HIDDEN. The choice is saved through
        // IssueMenus and the grid is rebuilt with archived issues kept or removed.
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
          archiveMode = ArchiveMode.SHOWN;
        } else {
          archiveMode = ArchiveMode.HIDDEN;
        }
        IssueMenus.setShowHiddenItems(getActivity(),
            item.isChecked());
        populateIssues();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResume() {
    // Refreshes existing cells before the base resume; before the first load there is no adapter.
    if (issueAdapter != null) {
      issueAdapter.notifyDataSetChanged();
    }
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * State retention for orientation change
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Put information needed to rebuild UI after configuration change
    outState.putInt("viewtype", viewType);
    // Saves the full, unfiltered issue list, not displayedIssues.
    outState.putParcelableArrayList("issueobject", issues);
    outState.putBoolean(LATEST_ISSUES_KEY, showLatestIssues);
  }

  /* Download Service Methods */
  /* Refresh the cell for the issue being downloaded */
  @Override
  public void onThreadChanged(final int issueId) {
    // Progress can arrive before the first load, when there is nothing to redraw.
    if (issueAdapter == null) return;

    // Find the index of the item that changed among those the grid shows, which a filter narrows
    int issuePositionInArray = -1;
    // Positions are searched in the adapter, so an issue outside the current filter returns early.
    for (int i = 0; i < issueAdapter.getCount(); i++) {
      if (((Issue) issueAdapter.getItem(i)).Id == issueId) {
        issuePositionInArray = i;
        break;
      }
    }
    if (issuePositionInArray == -1) return;

    try {
      int firstView = issueGrid.getFirstVisiblePosition();
      // Grid children exist only for visible cells: position 12 with first visible 9 is child 3. A
      // cell off screen yields a null child, and the resulting exception is printed and ignored.
      int fixedPosition = issuePositionInArray - firstView;

      View v = issueGrid.getChildAt(fixedPosition);
      TraceLog.verbose("BaseLibraryIssues", "fixedPosition = " + fixedPosition);

      PinProgressButton pinBtn = (PinProgressButton) v.findViewById(R.id.card_pinprogressbtn_print);
      PinProgressButton pinBtnCustom = (PinProgressButton) v.findViewById(R.id.card_pinprogressbtn_custom);

      issueAdapter.updatePinButtons(issuePositionInArray, pinBtn, pinBtnCustom);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Issue menu
  @Override
  public void onPopupMenuClick(View v, final int position) {
    // Looked up through the grid, so the position refers to the filtered items shown.
    final Issue issue = (Issue) issueGrid.getItemAtPosition(position);
    IssueMenus.showIssueMenu(context, issue, v, serviceProvider.getServiceHolder().getService(),
      issueActions);
  }

  // Open
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    ImageView image = (ImageView) view.findViewById(R.id.card_imageview_cover);
    Issue issue = (Issue) issueGrid.getItemAtPosition(position);
    // The cover view is passed to IssueLauncher along with the issue.
    if (issue != null) {
      IssueLauncher.openIssue(context, issue, serviceProvider.getServiceHolder().getService(), image, "LibraryIssues");
    }
  }

  @Override
  protected void onDataChanged() {
    if (issueAdapter != null) {
      issueAdapter.notifyDataSetChanged();
    }
  }

  private void queueAllDownloads() {
    // queuedIssues comes from the base class; this runs only from the download dialog's positive
    // button.
    for (Issue issue : queuedIssues) {
      queueDownload(issue);
    }
  }

  @Override
  protected void onIssueUpdated(Issue issue) {
    // Any issue change rebuilds the whole grid and spinner.
    populateIssues();
  }

  /**
   * Spinner entry whose order is one of the fixed negative orders or a category order.
   */
  private class NavigationItem {
    public int order;
    public String label;

    public NavigationItem(int order, String label) {
      this.order = order;
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  /**
   * Builds a list parallel to a copy of the issue list, holding for each issue its custom edition
   * or null.
   */
  private class CustomIssuesTask extends AsyncTask<Void, Void, ArrayList<CustomIssue>> {

    @Override
    protected ArrayList<CustomIssue> doInBackground(Void... params) {
      ArrayList<CustomIssue> customIssuesTemp;

      if (issues == null) {
        customIssuesTemp = null;
      } else {
        customIssuesTemp = new ArrayList<CustomIssue>();
        IssueDataLoader data = new IssueDataLoader(context);
        // Copy the issues in case they get modified while running in the background
        ArrayList<Issue> issuesCopy = new ArrayList<Issue>(issues);
        for (Issue issue : issuesCopy) {
          try {
            // A custom edition is loaded only for owned custom issues when the display tier is not
            // NONE. A failed load puts null in its slot so the list keeps one entry per issue.
            if (issue.isOwned()
                && AppUtils.getDisplayTier(context) != DisplayTier.NONE
                && issue.Custom) {
              final CustomIssue customIssue = data.loadCustomIssue(issue);
              customIssuesTemp.add(customIssue);
            } else {
              customIssuesTemp.add(null);
            }
          } catch (Exception ex) {
            ex.printStackTrace();
            customIssuesTemp.add(null);
          }
        }
      }

      return customIssuesTemp;
    }

    @Override
    protected void onPostExecute(ArrayList<CustomIssue> result) {
      super.onPostExecute(result);
      // A null or empty result keeps the previous customIssues; onIssuesLoaded runs either way.
      if (result != null && result.size() > 0) {
        customIssues = result;
      }
      BaseLibraryIssuesFragment.this.onIssuesLoaded();
    }
  }

}
