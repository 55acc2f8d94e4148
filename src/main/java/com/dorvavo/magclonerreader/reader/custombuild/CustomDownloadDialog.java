/*
 * Builds a plain progress layout in code and polls IssueFiles once a second, on the main thread,
 * for the custom download's percentage. The first poll runs at once from onCreate. Each later poll
 * is posted by the one before it, and onDestroy removes the pending post.
 */
package com.dorvavo.magclonerreader.reader.custombuild;

import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.data.IssueDataLoader;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.IssueFiles;

/**
 * Shows the progress of a custom edition's download (the issue comes as "mIssue") and opens the
 * custom reader once it is complete; closing it leaves the download running.
 */
public class CustomDownloadDialog extends BaseActivity {

    private CustomIssue customIssue;
    private ProgressBar progress;
    private final Handler handler = new Handler();

    /**
     * Reaching 99 percent counts as complete. The custom reader then opens without a scale-up
     * animation, since view is null, and this screen finishes without posting again.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            int percent = IssueFiles.getCustomDownloadPercent(CustomDownloadDialog.this, customIssue);
            progress.setProgress(percent);
            if (percent >= 99) {
                ReadMagazineCustom.launch(CustomDownloadDialog.this, customIssue, null);
                finish();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Issue issue = getIntent().getParcelableExtra("mIssue");
        customIssue = new IssueDataLoader(this).getCustomIssue(issue);
        // With no custom edition for this issue, the screen finishes before the layout or the poll
        // exist.
        if (customIssue == null) {
            finish();
            return;
        }
        setTitle(issue.Name);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // This padding is in raw pixels, not dp.
        layout.setPadding(32, 32, 32, 32);
        TextView message = new TextView(this);
        message.setText(R.string.custom_downloading);
        layout.addView(message);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        layout.addView(progress);
        setContentView(layout);
        poll.run();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending poll so a closed dialog never opens the reader.
        handler.removeCallbacks(poll);
    }
}
