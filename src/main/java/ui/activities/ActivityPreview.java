/*
 * Shows a swipeable preview of an issue's pages, optionally ending with a page offering purchase
 * or subscription. start sends the issue, the magazine, the subscription flag and a start page,
 * then launches for a result. onCreate reads those extras and decides whether the extra end page
 * is needed. setupPager builds the pager and jumps to the start page. Pages are built by
 * PreviewPagerAdapter, with right-to-left issues mapped through toDisplayPosition. Choices on the
 * end page finish the activity with a result code the caller receives.
 */
package ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.stats.StatsTracker;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.Capabilities;
import com.thebestyou.bestyou.R;
import com.viewpagerindicator.UnderlinePageIndicator;

import views.EndOfPreviewView;

public class ActivityPreview extends BaseActivity {
    //Intent parameters
    public static final String EXTRA_SHOW_SUBSCRIPTIONS = "keyshowsubs";
    /**
     * Holds a preview page number, not a pager position. setupPager searches PreviewPages for it.
     */
    private static final String EXTRA_START_PAGE = "keystartpage";

    private Context context;

    private Issue issue;
    public Magazine magazine;

    public Activity activity;



    private StatsTracker statsTracker;

    private boolean showSubscriptions;
    /**
     * True when the pager has one extra page, the end-of-preview view, after the preview pages.
     */
    private boolean showPricingTier;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void start(Activity activity, Issue issue, Magazine magazine, boolean showSubscriptions, int startPage, View view) {
        Intent i = new Intent(activity, ActivityPreview.class);
        Bundle b = new Bundle();
        b.putParcelable("issueobject", issue);
        b.putParcelable("magobj", magazine);
        b.putBoolean(EXTRA_SHOW_SUBSCRIPTIONS, showSubscriptions);
        b.putInt(EXTRA_START_PAGE, startPage);
        i.putExtras(b);

        // The scale-up transition is used only where supported and when a source view was given.
        // Both branches use request code 1001.
        if (Capabilities.supportsTransitions() && view != null) {
            activity.startActivityForResult(i, 1001,
                    AppUtils.getScaleUpOptions(view));
        } else {
            activity.startActivityForResult(i, 1001);
        }
    }

    int startPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        activity = this;
        context = this;

        // Extras are read once. If reading throws, the activity finishes only when no issue had
        // been read yet.
        try {
            Bundle b = getIntent().getExtras();
            if (b == null) {
                finish();
            }
            issue = b.getParcelable("issueobject");
            magazine = b.getParcelable("magobj");
            showSubscriptions = b.getBoolean(EXTRA_SHOW_SUBSCRIPTIONS);
            startPage = b.getInt(EXTRA_START_PAGE);

        } catch (Exception e) {
            if (issue == null) {
                finish();
            }
        }

        // Falls back to magazine details built for this app when none were passed.
        if (magazine == null) {
            magazine = AppStoreHelper.createMagazineInfo(context);
        }

        if (AppStoreHelper.isNewsstandBuild(context)) {
            getSupportActionBar().setTitle(issue.TitleName + " | " + issue.Name);
        }

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));

        //Work out whether we need to show subscription stuff.
        if (issue.PricingTier > 0 && !AppStoreHelper.isFeatureEnabled(this)) {
            // The end page is added only for a priced issue, meaning PricingTier above 0, when the
            // feature check is false.
            showPricingTier = true;
        } else {
            showPricingTier = false;
        }

        setupPager();

        // The tooltip is considered only on first creation, not after recreation.
        if (savedInstanceState == null) {
            showPreviewTooltip();
        }

        statsTracker = AppUtils.createTracker(context);

    }

    private void showPreviewTooltip() {
        // The dialog appears only when markTooltipPreviewShown returns false.
        if (!AppPrefs.markTooltipPreviewShown(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.tooltip_preview_message).setTitle(R.string.tooltip_preview_title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void setupPager() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        ViewPager pager = (ViewPager) findViewById(R.id.previewViewPager);

        PreviewPagerAdapter adapter = new PreviewPagerAdapter();
        pager.setAdapter(adapter);

        UnderlinePageIndicator pageIndicator = (UnderlinePageIndicator) findViewById(R.id.previewUnderlinePageIndicator);
        pageIndicator.setViewPager(pager);

        // Finds where startPage sits in PreviewPages and moves to its display position. If it is
        // not found, the pager stays on its first item.
        for (int i = 0; i < issue.PreviewPages.size(); i++) {
            if (issue.PreviewPages.get(i) == startPage) {
                pageIndicator.setCurrentItem(toDisplayPosition(i));
                break;
            }
        }

    }


    private int toDisplayPosition(int position) {
        // Right to left, the pager's positions run backwards over all its items, the end view among them.
        return issue.getIsRtl() ? (issue.PreviewPages.size() - (showPricingTier ? 0 : 1) - position) : position;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending statistics are flushed each time the preview leaves the foreground.
        statsTracker.flush();
    }

    private class PreviewPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private ImageLoader imageLoader;

        public PreviewPagerAdapter() {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context, 1, true);
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            // Both page kinds, image frames and the end view, are removed from the pager.
            if (view instanceof FrameLayout) {
                ((ViewPager) collection).removeView((FrameLayout) view);

            } else if (view instanceof EndOfPreviewView) {
                ((ViewPager) collection).removeView((EndOfPreviewView) view);
            }
        }


        @Override
        public void finishUpdate(View arg0) {
        }


        @Override
        public int getCount() {
            // One more than the number of preview pages when the end page is shown.
            return showPricingTier ? issue.PreviewPages.size() + 1 : issue.PreviewPages.size();
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            // Positions are converted first, so i is the index in PreviewPages, or the end page's
            // index, in reading order.
            int i = toDisplayPosition(position);

            View v;

            // The end page takes the last index. For example, with 3 preview pages and a count of
            // 4, i of 3 builds the end view.
            if (i >= getCount() - 1 && showPricingTier) {
                int page = 8;
                try {
                    // The end page is given the page after the last preview page. If that lookup
                    // throws, the fallback value 8 is used.
                    page = (issue.PreviewPages.get(issue.PreviewPages.size() - 1) + 1);
                } catch (Exception e) {
                }

                EndOfPreviewView endOfPreview = new EndOfPreviewView(context, null);
                v = endOfPreview;
                endOfPreview.setup(issue, magazine, activity, page, pagePreviewListener, showSubscriptions);
                ((ViewPager) collection).addView(v, 0);

            } else {
                v = inflater.inflate(R.layout.list_item_preview, null);
                ImageView iv = (ImageView) v.findViewById(R.id.previewItemImage);

                // Custom-only issues load images by preview index. Others load by the page number
                // stored at that index.
                if (issue.CustomOnly) {
                    imageLoader.load(issue.getCustomPageUrl(i), iv);

                } else {
                    imageLoader.load(issue.getMidPageUrl(issue.PreviewPages.get(i)), iv);
                }

                ((ViewPager) collection).addView(v, 0);

            }


            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so pages match by identity.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // The adapter saves no state of its own.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        //Need this to notify changes.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }


    }

    /**
     * Handles the end page's buttons. Each sets a result for the caller of start and closes the
     * preview.
     */
    private EndOfPreviewView.ActionListener pagePreviewListener = new EndOfPreviewView.ActionListener() {
        @Override
        public void onPurchaseClicked() {
            Intent i = new Intent();
            i.putExtra("issue", issue);
            // Result 3001 carries the previewed issue under "issue" so the caller knows which
            // issue to purchase.
            setResult(3001, i);
            finish();
        }

        @Override
        public void onSubscribeClicked() {
            // Result 3004 is sent with no data.
            setResult(3004);
            finish();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }
}
