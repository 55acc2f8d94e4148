/*
 * Runs an Android reader screen for a magazine issue. It shows a page pager, a thumbnail strip
 * with a seek bar, an audio bar and the action bar, and shows or hides these controls together
 * with the system bars. It sends taps on interactive page areas (pickers) to the browser, email,
 * dialer, video, audio or popup handlers by link type, and reports reading time and page events to
 * a stats tracker. onCreate runs first; subclasses then set the content view, set issue or
 * customIssue, and call initViews. A visibility flag is shared with the system UI listener and is
 * cleared from onPause until one second after onResume.
 */
package com.dorvavo.magclonerreader.reader.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.stats.StatsTracker;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.reader.controller.ReaderController;
import com.dorvavo.magclonerreader.reader.listeners.ReaderEventListener;
import com.dorvavo.magclonerreader.reader.layout.LayoutModeHelper;
import com.dorvavo.magclonerreader.reader.picker.AudioPlayerView;
import com.dorvavo.magclonerreader.reader.picker.PickerActivity;
import com.dorvavo.magclonerreader.reader.picker.activities.VideoPlayer;
import com.dorvavo.magclonerreader.reader.views.CustomViewPager;
import com.dorvavo.magclonerreader.reader.views.ReversibleSeekBar;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.Capabilities;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

/**
 * Subclasses must assign issue before initViews runs whenever customIssue is null, because seek
 * bar and thumbnail setup call issue.getIsRtl(). showControls and the tracking calls read issue in
 * every case.
 */
public class BaseReader extends BaseActivity implements ReaderEventListener {
    private static final String logTag = "BaseReader";

    protected LinearLayout audioBar;
    protected LinearLayout thumbnailsBar;

    protected ReversibleSeekBar pageSeekBar;
    protected UnderlinePageIndicator pageIndicator;
    protected RecyclerView thumbnailList;

    protected Issue issue;
    /**
     * A non-null customIssue selects the custom-build path: no right-to-left reversal, no
     * double-page mapping, a page-link offset of 0, a separate how-to flag, and true as the custom
     * flag in every tracker call.
     */
    protected CustomIssue customIssue;

    protected StatsTracker tracker;
    protected Context context;
    private View decorView;
    /**
     * Checked by the system UI listener so that bar visibility changes do not show or hide
     * controls while the activity is paused or during the first second after resuming.
     */
    private boolean uiListenerEnabled = true;
    private ShareActionProvider shareProvider;
    private Animation audioFadeIn;
    private Animation audioFadeOut;
    private Animation panelShowAnim;
    private Animation panelHideAnim;
    protected ReaderController readerController;
    private ActionBar actionBar;
    private LinearLayoutManager thumbnailLayoutManager;

    private AudioPlayerView audioPlayer;
    private FrameLayout audioContainer;
    /**
     * Set only in onCreate, so the read time reported in onPause counts from creation, not from
     * the latest resume.
     */
    private long startTime;
    private long pageStartTime;
    protected int currentPage;
    protected MenuItem downloadMenuItem;
    private MenuItem audioMenuItem;
    protected CustomViewPager viewPager;
    /**
     * Set only by setupAudioPlayer when at least one audio picker exists; it controls the audio
     * menu item and whether toggleAudio does anything.
     */
    protected boolean hasAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // With feature C the system UI flags below hide the bars, so the window fullscreen flag is
        // used only on tablets without it.
        if (AppUtils.isTablet(context) && !Capabilities.isFeatureC()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        tracker = AppUtils.createTracker(context);

        startTime = System.currentTimeMillis();
        pageStartTime = startTime;

        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // With the flag down or without feature C, system bar changes are ignored here.
                if (uiListenerEnabled && Capabilities.isFeatureC()) {
                    // Example: a visibility value with the HIDE_NAVIGATION bit set gives visible
                    // false, so the controls are hidden to match the bars.
                    boolean visible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                    if (!visible && thumbnailsBar.getVisibility() == View.VISIBLE) {
                        visible = ((visibility & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0);
                    }
                    TraceLog.verbose(logTag, "SystemUi: " + visible);
                    if (visible) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }
            }
        });
    }


    /**
     * Needs the reader layout already set as content view. It ends by hiding the controls, so the
     * reader opens with the bars and thumbnail strip hidden.
     */
    protected void initViews() {
        setupActionBar();

        audioContainer = (FrameLayout) findViewById(R.id.layout_audio_container);

        viewPager = (CustomViewPager) findViewById(R.id.pager_reader);
        // Calls onLayoutReady once, after the pager's first layout pass, then unregisters itself.
        // Platforms without the newer removal method use the older one.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onLayoutReady();
                if (Capabilities.canRemoveOnGlobalLayoutListener()) {
                    viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        pageIndicator = (UnderlinePageIndicator) findViewById(R.id.view_page_indicator);
        thumbnailsBar = (LinearLayout) findViewById(R.id.layout_thumbnails_bar);
        // A tap on the backdrop behind the thumbnail strip closes the controls and the system bars
        // together.
        findViewById(R.id.view_thumbnails_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideControls();
                hideSystemUi();
            }
        });
        thumbnailList = (RecyclerView) findViewById(R.id.recycler_thumbnails);

        setupThumbnails();

        panelShowAnim = AnimationUtils.loadAnimation(context, R.anim.panel_show);
        panelHideAnim = AnimationUtils.loadAnimation(context, R.anim.panel_hide);
        // The strip stays VISIBLE while the hide animation plays and becomes GONE only when it
        // ends. Checks of its visibility during that time still see it as shown.
        panelHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // ignore
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                thumbnailsBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // ignore
            }
        });

        audioFadeIn = AnimationUtils.loadAnimation(this, R.anim.audio_fade_in);
        audioFadeOut = AnimationUtils.loadAnimation(this, R.anim.audio_fade_out);

        pageSeekBar = (ReversibleSeekBar) findViewById(R.id.seek_bar_page_location);
        // Reversal applies only to right-to-left regular issues. The short-circuit means issue is
        // not read when customIssue is set.
        pageSeekBar.setReversed(customIssue == null && issue.getIsRtl());
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags scroll the list. Programmatic setProgress from the scroll
                // listener arrives with fromUser false, so the two listeners do not loop.
                if (fromUser) {
                    thumbnailList.scrollToPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        audioBar = (LinearLayout) findViewById(R.id.audio_bar);
        hideControls();
    }

    /**
     * Sets up the horizontal thumbnail list and keeps the seek bar in sync with its scrolling
     */
    private void setupThumbnails() {
        // Thumbnail positions and seek bar progress use the same index, so one can drive the
        // other. The scroll listener reads pageSeekBar only when scrolling happens, and initViews
        // assigns it after this method returns.
        thumbnailList.setHasFixedSize(true);

        thumbnailLayoutManager
                = new LinearLayoutManager(this);
        thumbnailLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Reverses the list under the same condition as the seek bar, so position 0 sits at the
        // same end of both.
        thumbnailLayoutManager.setReverseLayout(customIssue == null && issue.getIsRtl());
        thumbnailList.setLayoutManager(thumbnailLayoutManager);

        thumbnailList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Starts at 0, so a scroll that leaves item 0 first does not touch the seek bar. Later
            // updates happen only when the first visible item changes.
            public int lastFirstVisible;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int pos = thumbnailLayoutManager.findFirstVisibleItemPosition();
                if (pos != lastFirstVisible) {
                    pageSeekBar.setProgress(pos);
                    lastFirstVisible = pos;
                }
            }
        });
    }

    /* Configures the action bar background, title and icon */
    public void setupActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.rect_bar_trans_black));
        if (issue != null) {
            // When the app name string equals this value and TitleName is present, the title joins
            // both parts. For example, TitleName "X" and Name "May" give "X | May".
            if (getString(R.string.app_name).equals("Pocketmags") && issue.TitleName != null) {
                actionBar.setTitle(issue.TitleName + " | " + issue.Name);
            } else {
                actionBar.setTitle(issue.Name);
            }
        }

        // With large icons enabled, the title is cleared even if it was set above.
        if (context.getResources().getBoolean(R.bool.use_large_action_bar_icons)) {
            actionBar.setIcon(R.drawable.ic_action_bar_icon_large);
            actionBar.setTitle("");
        }
    }

    /**
     * Hook for subclasses, called once after the pager's first layout.
     */
    protected void onLayoutReady() {
    }

    /**
     * toggle visibility of controls
     */
    protected void toggleControls() {
        // The thumbnail strip's visibility is the only state used for the toggle. The hide branch
        // needs no separate system UI call because hideControls already makes one.
        if (thumbnailsBar.getVisibility() == View.GONE) {
            showControls();
            showSystemUi();
        } else {
            hideControls();
        }
    }

    /**
     * With feature C, only the layout flags are kept. This clears the hide flags so the bars
     * reappear while content stays laid out behind them. Otherwise it clears low-profile mode on
     * the pager.
     */
    private void showSystemUi() {
        if (Capabilities.isFeatureC()) {
            if (decorView != null) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        } else if (viewPager != null) {
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * With feature C, immersive mode hides both the status and navigation bars. Otherwise the
     * pager only dims them with low-profile mode.
     */
    protected void hideSystemUi() {
        if (Capabilities.isFeatureC()) {
            if (decorView != null) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                );
            }
        } else if (viewPager != null) {
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    private void showControls() {
        if (!actionBar.isShowing()) {
            actionBar.show();
        }

        if (thumbnailsBar.getVisibility() != View.VISIBLE) {
            thumbnailsBar.setVisibility(View.VISIBLE);
            thumbnailsBar.startAnimation(panelShowAnim);

            // In double-page landscape each pager item holds two pages. Example: item 3 becomes 5,
            // and item 0 becomes -1, which the clamp below raises to 0.
            int gotoPage = viewPager.getCurrentItem();
            if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE && customIssue == null) {
                gotoPage = (gotoPage * 2) - 1;
            }

            if (gotoPage < 0) {
                gotoPage = 0;
            }

            // The item index is mapped through issue.getPageNumber before it positions both the
            // list and the seek bar, so they start on the page being read.
            thumbnailList.scrollToPosition(issue.getPageNumber(gotoPage));
            pageSeekBar.setProgress(issue.getPageNumber(gotoPage));
            // Closes the audio bar and reader controller, so only one panel is open at a time.
            hideAudioBar();

            if (readerController != null) {
                readerController.hide();
            }
        }
    }

    /**
     * The strip is hidden by animation only; the panel-hide listener sets it to GONE when the
     * animation ends.
     */
    protected void hideControls() {
        hideSystemUi();

        if (actionBar.isShowing()) {
            actionBar.hide();
        }

        if (thumbnailsBar.getVisibility() != View.GONE) {
            thumbnailsBar.startAnimation(panelHideAnim);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Lets the controller react to a context menu choice. Returning false lets normal menu
        // handling continue.
        if (readerController != null) {
            readerController.contextItemSelected();
        }

        return false;
    }

    /**
     * Starts the fade-in on every call, even when the bar is already visible.
     */
    private void showAudioBar() {
        if (audioBar != null) {
            audioBar.setVisibility(View.VISIBLE);
            audioBar.startAnimation(audioFadeIn);
        }
    }

    /**
     * Sets GONE before the fade-out starts, so visibility checks right after this call already see
     * the bar as hidden.
     */
    protected void hideAudioBar() {
        if (audioBar != null && audioBar.getVisibility() == View.VISIBLE) {
            audioBar.setVisibility(View.GONE);
            audioBar.startAnimation(audioFadeOut);
        }
    }

    protected void showHowToIfNeeded(boolean forceShow) {
        // The seen flag is stored separately for custom and regular issues. forceShow, used by the
        // menu, shows the dialog even when it was seen.
        boolean hasSeenHowTo = AppPrefs.isHowToReadSeen(context, customIssue != null);
        if (!hasSeenHowTo || forceShow) {
            if (customIssue == null) {
                DialogHelper.showNoticeDialog(this);
            } else {
                DialogHelper.showInfoDialog(this);
            }
            AppPrefs.setHowToReadSeen(context, true, customIssue != null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the audio bar first, then the reader controller, and only then leaves the
        // activity.
        if (audioBar != null && audioBar.getVisibility() == View.VISIBLE) {
            hideAudioBar();
        } else if (readerController != null && readerController.isShowing()) {
            readerController.hide();
        } else {
            super.onBackPressed();
        }
    }

    protected void setCurrentPage(int page) {
        // Any open controls are closed before the jump.
        if (thumbnailsBar.getVisibility() == View.VISIBLE) {
            toggleControls();
        }
        if (viewPager.getCurrentItem() != page) {
            TraceLog.verbose(logTag, "setCurrentItem: " + page);
            // The move goes through the page indicator, which drives the pager. It is skipped when
            // the pager is already on that item.
            pageIndicator.setCurrentItem(page);
        }
    }

    @Override
    public void onReaderTap(MotionEvent event, int width, int height) {
        // Controls toggle only when neither the audio bar nor the controller is open. Either way
        // both are then closed, so a tap over an overlay only dismisses it.
        if ((audioBar == null || audioBar.getVisibility() == View.GONE) && (readerController == null || !readerController.isShowing())) {
            toggleControls();
        }
        hideAudioBar();

        if (readerController != null) {
            readerController.hide();
        }
    }

    @Override
    public void onPickerClicked(Picker picker, int page, View view) {

        // While thumbnails are shown, a picker tap just closes the controls and does not follow
        // the link.
        if (isThumbnailsVisible()) {
            toggleControls();
        } else {
            try {
                switch (picker.LinkTypeId) {
                    case 1: // web link
                        Uri uri = Uri.parse(picker.Hyperlink);
                        Intent iWeb = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(iWeb);
                        tracker.trackLinkOpened(issue.TitleId, getResources().getConfiguration(), issue.Id, picker.Id,
                                customIssue != null);
                        break;
                    case 2: // page link
                        // Page links take the digits of the picker name. Example: "Page 12" gives
                        // 12, then 11 for a regular issue and 12 for a custom one. A name with no
                        // digits makes Integer.valueOf throw, and the catch below handles it.
                        int pageModifier = -1;
                        if (customIssue != null) {
                            pageModifier = 0;
                        }
                        int number = Integer.valueOf(picker.Name.replaceAll("\\D+", "")) + pageModifier;
                        setCurrentPage(number);
                        break;
                    case 32: // email
                        String email = picker.Hyperlink.replace("http://", "");
                        Intent iEmail = new Intent(android.content.Intent.ACTION_SEND);
                        iEmail.setType("plain/text");
                        iEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                        startActivity(Intent.createChooser(iEmail, "Send email..."));
                        tracker.trackLinkOpened(issue.TitleId, getResources().getConfiguration(), issue.Id, picker.Id,
                                customIssue != null);
                        break;
                    case 4: // video
                        VideoPlayer.start(context, issue, picker);
                        tracker.trackMediaPlayed(issue.TitleId, getResources().getConfiguration(), issue.Id, picker.Id,
                                customIssue != null);
                        break;
                    case 4096: // embed
                        PickerActivity.openEmbed(context, issue, picker, customIssue != null);
                        tracker.trackLinkOpened(issue.TitleId, getResources().getConfiguration(), issue.Id, picker.Id,
                                customIssue != null);
                        break;
                    case 128: // phone number
                        // Opens the dialer with the number filled in; it does not place the call.
                        String phoneNo = picker.Hyperlink.replace("http://", "");
                        Intent iDial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo));
                        startActivity(iDial);
                        break;
                    case 256: // audio
                        toggleAudio(picker);
                        tracker.trackMediaPlayed(issue.TitleId, getResources().getConfiguration(), issue.Id, picker.Id,
                                customIssue != null);
                        break;
                    case 8: // popup
                        // A visible hotspot with a single gallery image is hidden on tap instead
                        // of opening a popup.
                        if (picker.IsHotSpot && picker.isHotSpotVisible && picker.ListIssueGalleryImageAppData.size() == 1) {
                            picker.isHotSpotVisible = false;
                        } else {
                            if (picker.isNonExpandable()) {
                                // no popup so just handle the tap
                                onReaderTap(null, 0, 0);
                            } else {
                                PickerActivity.openPopup(context, issue, picker, page, customIssue != null, view);
                                tracker.trackPopupOpened(issue.TitleId, getResources().getConfiguration(), issue.Id, picker.Id,
                                        customIssue != null);
                            }
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onVideoPicked(Picker picker, int seekTo) {
        // Resumes the picker's video at the given seekTo position and counts it as media played.
        VideoPlayer.startAt(context, issue, picker, seekTo);
        tracker.trackMediaPlayed(issue.TitleId, getResources().getConfiguration(), issue.Id, picker.Id,
                customIssue != null);
    }

    @Override
    public boolean isThumbnailsVisible() {
        return thumbnailsBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Hook for subclasses; here no touch is ignored.
     */
    protected boolean shouldIgnoreTouch(MotionEvent event, int width, int height) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the system UI listener from reacting while paused; onResume turns it back on after
        // a delay.
        uiListenerEnabled = false;
        try {
            long endTime = System.currentTimeMillis();
            // Integer division truncates to whole seconds. For example, 95400 ms gives 95.
            long readTime = (endTime - startTime) / 1000;

            tracker.trackReadTime(issue.TitleId, getResources()
                    .getConfiguration(), issue.Id, readTime, customIssue != null);
        } catch (Exception ex) {
            // tracking failures are ignored
        }
        // Audio is paused rather than released, so it can continue after resume.
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides the system bars again on return, because other screens or dialogs may have shown
        // them.
        hideSystemUi();

        Handler handler = new Handler();
        // Re-enables the listener one second later, so visibility changes caused by the hide call
        // above do not toggle the controls.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uiListenerEnabled = true;
            }
        }, 1000);
    }

    /**
     * Call when leaving a page. It reports whole seconds on that page, then restarts the page
     * timer.
     */
    protected void trackPageRead(int page) {

        if (pageStartTime > 0) {

            long timeOnPage = (System.currentTimeMillis() - pageStartTime) / 1000;
            // Only stays longer than 5 whole seconds are reported. For example, 5.9 s truncates to
            // 5 and is skipped, while 6 s is sent. The timer restarts either way.
            if (timeOnPage > 5) {
                tracker.trackPageReadTime(issue.TitleId,
                        getResources().getConfiguration(), issue.Id, page, timeOnPage,
                        customIssue != null);
            }
            pageStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Sends one page view event for the given page.
     */
    protected void trackPageView(int page) {
        tracker.trackPageView(issue.TitleId,
                getResources().getConfiguration(), issue.Id, page,
                customIssue != null);
    }

    /**
     * Keeps only pickers with link type 256 (audio). With none, no player is built and hasAudio
     * stays false.
     */
    public void setupAudioPlayer(ArrayList<Picker> pickers) {
        ArrayList<Picker> audioPicker = new ArrayList<Picker>();
        for (Picker p : pickers) {
            // audio pickers
            if (p.LinkTypeId == 256) {
                audioPicker.add(p);
            }
        }
        if (audioPicker.size() > 0) {
            try {
                hasAudio = true;
                // Makes the menu rebuild through onPrepareOptionsMenu, so the audio item appears.
                invalidateOptionsMenu();
                audioPlayer = new AudioPlayerView(context, audioContainer);
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 17);
                audioPlayer.setLayoutParams(lp);
                audioContainer.addView(audioPlayer);
                audioPlayer.setup();
                // The player is given only the audio pickers, together with the issue.
                audioPlayer.setPickers(audioPicker, issue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A picker that is not playing starts playback. Tapping the picker that is playing pauses or
     * resumes it.
     */
    public void toggleAudio(Picker picker) {
        if (hasAudio && audioPlayer != null) {
            if (!audioPlayer.isPlaying(picker)) {
                audioPlayer.play(picker);
            } else {
                audioPlayer.togglePlayback();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        // Cached so onPrepareOptionsMenu can update its visibility after hasAudio changes.
        audioMenuItem = menu.findItem(R.id.menu_audio);
        audioMenuItem.setVisible(hasAudio);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (audioMenuItem != null) {
            audioMenuItem.setVisible(hasAudio);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_go_to) {
            setCurrentPage(0);
        } else if (id == R.id.menu_audio_bar) {
            toggleControls();
            showAudioBar();
        } else if (id == R.id.menu_customise) {
            // The controls are toggled before the controller is shown.
            toggleControls();
            if (readerController != null) {
                readerController.show();
            }
        } else if (id == R.id.menu_how_to) {
            toggleControls();
            showHowToIfNeeded(true);
        } else if (id == R.id.menu_layout) {
            // Flips the double-page landscape preference, then restarts the activity with its
            // launch intent so the pager is built again in the new layout mode.
            boolean doublepage = AppPrefs.isDoublePageLandscape(context);
            AppPrefs.setDoublePageLandscape(context, !doublepage);
            Intent intent = getIntent(); // gets the previously created intent
            finish(); // finish current activity
            startActivity(intent); // start the previously created intent
        } else if (id == R.id.menu_audio) {
            toggleControls();
            if (audioPlayer != null) {
                audioPlayer.togglePlayback();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Maps a pager item to a page number. Outside double-page landscape, and for custom issues,
     * the item is returned unchanged.
     */
    public int getPageForItem(int currentItem) {
        int currentPage;
        if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE && customIssue == null) {
            // Doubling always gives an even number, so this branch subtracts 1 except on the
            // cover. Item 3 gives 5, and item 0 gives 0.
            currentPage = currentItem * 2;
            if (currentPage % 2 == 0 && currentPage > 0)
                currentPage -= 1;
        } else {
            currentPage = currentItem;
        }
        return currentPage;
    }

}
