/*
 * Shows issues as cards with a cover, name, download-progress pin buttons, an overflow menu and a
 * click action. The constructor registers the issues with IssueStore, reads the cover size and
 * starts a background task that loads custom issue data for owned custom issues. Until that task
 * finishes, the custom pin buttons get no progress. Its onPostExecute then stores the results and
 * rebinds every card, so updatePinButtons can show custom progress. The loaded list has one entry
 * per issue and is read by the same position as the issues list.
 */
package pm.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import store.IssueStore;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.data.IssueDataLoader;
import com.dorvavo.magclonerreader.network.images.ImageRequester.ImageResponse;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.thebestyou.bestyou.R;
import pm.listeners.HomeCallback;
import ui.cards.CardViewHolder;
import ui.callbacks.CardClickListener;
import views.PinProgressButton;

import java.util.ArrayList;

public class LatestIssuesAdapter extends RecyclerView.Adapter {
    /**
     * Receives the tapped issue together with its cover view.
     */
    private final HomeCallback featureClickListener;
    private final int imageWidth;
    private final int imageHeight;
    /**
     * Optional; when null, no click handler is attached to the overflow button.
     */
    protected CardClickListener popupMenuListener;
    protected ArrayList<Issue> issues;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * Null until the load task completes; afterwards index-aligned with issues, holding null
     * wherever no custom issue was loaded.
     */
    private ArrayList<CustomIssue> customIssues;

    public LatestIssuesAdapter(Context context, ArrayList<Issue> issues, CardClickListener onPopupMenuCalled, HomeCallback onFeatureItemClick) {
        this.context = context;
        this.issues = issues;

        this.popupMenuListener = onPopupMenuCalled;
        this.featureClickListener = onFeatureItemClick;

        IssueStore.initialize(context, issues);

        imageLoader = ImageLoader.getInstance(context, 1, false);

        imageWidth = context.getResources().getDimensionPixelSize(R.dimen.pm_home_latest_issues_width);
        imageHeight = context.getResources().getDimensionPixelSize(R.dimen.pm_home_latest_issues_image_height);

        // AsyncTask needs execute to be called on the main thread, so the adapter must be built
        // there for onPostExecute to run on it.
        new CustomIssueLoadTask().execute();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CardViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_pm_latestissue_item, parent, false);
        return new CardViewHolder(view);
    }

    public void bindHolder(final CardViewHolder holder, final int position) {
        Issue issue = issues.get(position);

        // Any load still bound to this reused card is cancelled before the new cover is requested
        // at the configured width and height.
        holder.coverLoad = loadCover(issue.getLowCoverUrl(), holder.coverLoad, holder.coverImage);
        holder.primaryText.setText(issue.Name);

        //show or hide pin button
        if (issue.CustomOnly) {
            holder.printButton.setVisibility(View.GONE);
        } else {
            holder.printButton.setVisibility(View.VISIBLE);
        }

        // The custom pin button needs both a custom issue and a display tier other than NONE.
        if (issue.Custom && AppUtils.getDisplayTier(context) != AppUtils.DisplayTier.NONE) {
            holder.customButton.setVisibility(View.VISIBLE);
        } else {
            holder.customButton.setVisibility(View.GONE);
        }

        // Progress and click handlers are reset on every bind because the holder may have shown
        // another position before.
        updatePinButtons(position, holder.printButton, holder.customButton);
        setPopupMenuListener(holder.overflowButton, position);
        setItemClickListener(holder, position);
    }

    @Override
    public int getItemCount() {
        return issues == null ? 0 : issues.size();
    }

    private ImageResponse loadCover(final String coverUrl, ImageResponse coverLoad, ImageView coverImage) {
        if (coverLoad != null) {
            coverLoad.cancel();
        }

        try {
            coverLoad = imageLoader.load(coverUrl, coverImage, false, imageWidth, imageHeight);
        } catch (Exception e) {
            e.printStackTrace();
            coverLoad = null;
        }
        return coverLoad;
    }

    public void setPopupMenuListener(final ImageButton popupMenuBtn, final int position) {
        if (popupMenuListener != null) {
            // The position is captured at bind time, so the menu reports the position this card
            // was last bound to.
            popupMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenuListener.onPopupMenuClick(v, position);
                }
            });
        }
    }

    private void setItemClickListener(final CardViewHolder holder, final int position) {
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the issue in the list at click time, using the position captured at
                // bind.
                featureClickListener.loadIssueCover(issues.get(position), holder.coverImage);
            }
        });
    }

    /**
     * Update progress of a download on card
     *
     * @param position
     * @param pinBtn
     * @param pinBtnCustom
     */
    private void updatePinButtons(int position, PinProgressButton pinBtn, PinProgressButton pinBtnCustom) {
        try {
            // The size check skips positions past the end of the list. The pin is checked when
            // progress is above zero and unchecked at 0.
            if (issues != null && issues.size() > position) {
                pinBtn.setProgress(IssueFiles.getDownloadPercent(context, issues.get(position)));
                pinBtn.setChecked(pinBtn.getProgress() > 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The size check also covers the time before the load task finishes, when customIssues
            // is null. Each block catches its own errors so a failure on one button does not stop
            // the other.
            if (customIssues != null && customIssues.size() > position) {
                pinBtnCustom.setProgress(IssueFiles.getCustomDownloadPercent(context, customIssues.get(position)));
                pinBtnCustom.setChecked(pinBtnCustom.getProgress() > 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public wrapper for updatePinButtons
     *
     * @param position
     * @param pinBtn
     * @param pinBtnCustom
     */
    public void refreshPinButtons(int position, PinProgressButton pinBtn, PinProgressButton pinBtnCustom) {
        updatePinButtons(position, pinBtn, pinBtnCustom);
    }

    /**
     * Async task to load custom issues of owned issues, then notify the adapter
     */
    private class CustomIssueLoadTask extends AsyncTask<Void, Integer, Void> {

        private ArrayList<CustomIssue> loaded;

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs off the main thread and fills a list of its own; updatePinButtons reads it only
            // once it is complete.
            loaded = new ArrayList<>();
            // A fresh IssueDataLoader is created for each owned custom issue; other issues keep a
            // null entry so positions stay aligned.
            for (int i = 0; i < issues.size(); i++) {
                CustomIssue customIssue = null;
                try {
                    if (issues.get(i).Custom && issues.get(i).isOwned()) {
                        customIssue = new IssueDataLoader(context).loadCustomIssue(issues.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An issue that failed to load gets a null entry too.
                loaded.add(customIssue);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, so the list is handed over and the adapter notified here.
            customIssues = loaded;
            notifyDataSetChanged();
        }

    }
}
