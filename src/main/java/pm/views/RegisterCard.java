/*
 * A sign-up prompt card that also shows covers of free issues. loadIssues asks the issue API for
 * free issues once. If there are none or the request fails, it closes the card through the
 * callback; otherwise it shows their count, shuffles them and starts downloading every cover. Each
 * download's answer goes through addBitmap, and once all have answered the progress bar is hidden
 * and as many covers as fit in one row are added. Every button, and a tap on any cover, closes the
 * card through onDismissed; register and covers also report onRegisterClicked, while remind-me and
 * dismiss record the choice in the app preferences.
 */
package pm.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.IssueApi;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;
import java.util.Collections;

public class RegisterCard extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "PMRegisterCard";

    public interface RegisterCallback {
        void onRegisterClicked();
        void onDismissed();
    }

    private static final int MAX_VISIBLE_ISSUES = 10;
    private static final int MAX_CACHED_ISSUES = 1000;

    private TextView subtext;
    private LinearLayout issuesRoot;
    private ProgressBar progressBar;
    private RegisterCallback callback;
    protected ArrayList<Issue> issues;
    private ArrayList<Bitmap> bitmaps;
    /**
     * loading stays true once set, so the card fetches issues at most once; loaded makes sure the
     * cover row is built only once.
     */
    private boolean loading, loaded;
    /**
     * Number of covers that fit in one row, computed in loadIssues.
     */
    private int columns;
    private Handler handler = new Handler();
    /**
     * Counts answered cover downloads, successful or not, against issues.size().
     */
    private int loadedCount = 0;
    private int shownIndex = 0;

    boolean enabled = true;

    public RegisterCard(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(final Context context) {
        if (isInEditMode()) {
            return;
        }
        LayoutInflater.from(context).inflate(R.layout.pm_card_register, this, true);
        issuesRoot = (LinearLayout) findViewById(R.id.pm_card_register_issues_root);
        subtext = (TextView) findViewById(R.id.pm_card_register_subtext);
        progressBar = (ProgressBar) findViewById(R.id.pm_card_register_progress_bar);
        setupButtons(context);
    }

    private void setupButtons(final Context context) {
        Button register = (Button) findViewById(R.id.pm_card_register_btn_register);
        register.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes first and then reports the register tap; hideCard also runs onDismissed,
                // so the callback sees both.
                hideCard();
                if (callback != null) {
                    callback.onRegisterClicked();
                }
            }
        });

        Button remindMe = (Button) findViewById(R.id.pm_card_register_btn_remind);
        remindMe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCard();
                AppPrefs.setRemindMePressed(context);
            }
        });

        Button dismiss = (Button) findViewById(R.id.pm_card_register_dismiss);
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCard();
                AppPrefs.dismissPmSignupScreen(context);
            }
        });
    }

    private void hideCard() {
        if (callback != null) {
            callback.onDismissed();
        }
    }


    public void setCallback(RegisterCallback callback) {
        this.callback = callback;
    }

    public void loadIssues(final Context context, int parentWidth) {
        if (! loading ) {
            loading = true;
            int cardWidth = getResources().getDimensionPixelSize(R.dimen.pm_register_notification_issue_width);
            int margins = 20;
            // Each cover takes its width plus 20 pixels, matching the 10-pixel side margins set in
            // addBitmapView. For example, a 1080-pixel parent and 150-pixel covers give 1080 / 170
            // = 6 columns, and a parent narrower than one cover gives 0.
            columns = parentWidth / (cardWidth + margins);
            IssueApi.getInstance(context).getFreeIssues(context, new Response.Listener<GetIssueMagazine>() {
                @Override
                public void onResponse(GetIssueMagazine magIssue) {
                    // Any exception while handling the answer, such as from a missing list, is
                    // printed and the card stays as it is.
                    try {
                        issues = magIssue.value;
                        if (issues.size() == 0) {
                            if (callback != null) {
                                callback.onDismissed();
                            }
                        } else {
                            subtext.setText(context.getResources().getString(R.string.pm_register_notification_no_free_issues, magIssue.value.size()));
                            // Shuffled before downloads start, so covers are requested in random
                            // order.
                            Collections.shuffle(issues);
                            loadCovers();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError apiError) {
                    if (callback != null) {
                        callback.onDismissed();
                    }
                }
            });
        }
    }

    private void loadCovers() {
        // Reset here because addBitmap compares this count with the full issue list to decide when
        // to show the row.
        loadedCount = 0;
        bitmaps = new ArrayList<Bitmap>();
        ImageLoader loader = ImageLoader.getInstance(getContext(), 1, false);
        for (final Issue issue : issues) {
            TraceLog.verbose(TAG, "Downloading bitmap for issue: " + issue.TitleName+"|"+issue.Name);
            final boolean[] requested = {false};
            loader.load(issue.getLowCoverUrl(), new ImageLoader.ImageCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    addBitmap(bitmap, issue);
                }

                @Override
                public void onFailure() {
                    // The loader's immediate answer without a bitmap only says the cover is not in
                    // memory; the download's own answer follows.
                    if (requested[0]) {
                        addBitmap(null, null);
                    }
                }
            });
            // Set after load returns, so an answer given inside load itself sees false and one
            // arriving later sees true.
            requested[0] = true;
        }
    }

    /**
     * Synchronized because image callbacks can finish in any order and all update shared state.
     * The same Bitmap instance is never added twice. Every answer counts, so a failed download
     * adds nothing but still brings the row nearer to showing.
     */
    private synchronized void addBitmap(Bitmap bitmap, Issue issue) {
        if (issue != null) {
            TraceLog.verbose(TAG, "Adding bitmap for issue: " + issue.TitleName + "|" + issue.Name);
        }
        if (bitmap != null) {
            if (! bitmaps.contains(bitmap)) {
                bitmaps.add(bitmap);
            }
        }
        loadedCount++;

        // Shows the row once every download has answered, e.g. 5 issues display after 5 answers.
        if (loadedCount >= issues.size()) {
            progressBar.setVisibility(GONE);
            addBitmapsToViews();
        }
    }

    private synchronized void addBitmapsToViews() {
        // addBitmap can reach its threshold more than once; this flag keeps the row from being
        // filled twice. Covers stop at the column count, e.g. 8 bitmaps and 6 columns show 6.
        if (! loaded) {
            loaded = true;
            for (int i = 0; i < bitmaps.size(); i ++) {
                if (issuesRoot.getChildCount() < columns) {
                    addBitmapView(bitmaps.get(i));
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Round-robin index of the slot overwritten when the row is already full.
     */
    private int nextSlot = 0;
    private synchronized void addBitmapView(Bitmap bitmap) {
        ImageView image;
        if (issuesRoot.getChildCount() < columns) {
            image = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.pm_register_notification_issue_width),
                    getResources().getDimensionPixelSize(R.dimen.pm_register_notification_issue_height));
            lp.setMargins(10, 0, 10, 0);
            image.setLayoutParams(lp);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setOnClickListener(this);
            issuesRoot.addView(image);
        } else {
            // With the row full, covers replace existing images in turn, e.g. with 3 columns the
            // slots go 0, 1, 2, then 0 again.
            image = (ImageView) issuesRoot.getChildAt(nextSlot);
            nextSlot++;
            if (nextSlot == columns) {
                nextSlot = 0;
            }
        }
        if (image != null) {
            image.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on any cover acts like the register button.
        hideCard();
        if (callback != null) {
            callback.onRegisterClicked();
        }
    }
}
