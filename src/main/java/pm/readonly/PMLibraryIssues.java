package pm.readonly;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.DownloadManager;
import com.dorvavo.magclonerreader.downloaders.callbacks.CallbackHandler;
import com.dorvavo.magclonerreader.downloaders.callbacks.DownloadCallback;
import com.dorvavo.magclonerreader.downloaders.callbacks.ThreadListener;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.Capabilities;

import host.DownloadServiceHost;
import pm.ui.activities.ActivityPmHome;

/**
 * Hosts a single LibraryIssuesFragment in the content area. The fragment reads its arguments
 * straight from this activity's intent extras, so the extra keys here must match the keys it
 * reads. It is the fragment's download service host, and opens its store menu item.
 */
public class PMLibraryIssues extends BaseActivity implements DownloadServiceHost {

    /** Bound to the download service while in front; the issue cards follow its progress. */
    private final DownloadManager downloadManager = new DownloadManager(new DownloadManager.HandlerProvider() {
        @Override
        public Handler createHandler() {
            return new CallbackHandler(new DownloadCallback() {
                @Override
                public void onIssueChanged(int issueId) {
                    Fragment issues = getSupportFragmentManager().findFragmentById(android.R.id.content);
                    if (issues != null) {
                        ((ThreadListener) issues).onThreadChanged(issueId);
                    }
                }
            });
        }

        @Override
        public Handler createFallbackHandler() {
            return null;
        }

        @Override
        public void onReady() {
        }
    });

    /**
     * Latest-issues mode sets no "magobj" extra, so the fragment must not read a magazine in this
     * mode.
     */
    public static void launchLatestIssues(Context c) {
        Intent i = new Intent(c, PMLibraryIssues.class);
        i.putExtra("keyislatestissues", true);
        c.startActivity(i);
    }

    public static void launchIssues(Context c, Magazine magazine, View v) {
        Intent i = new Intent(c, PMLibraryIssues.class);
        i.putExtra("magobj", magazine);

        if (Capabilities.supportsActivityOptions()) {
            c.startActivity(i, AppUtils.getScaleUpOptions(v));
        } else {
            c.startActivity(i);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the fragment only on first creation. On recreation the fragment manager restores
        // the existing one, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            LibraryIssuesFragment libraryIssuesFragment = new LibraryIssuesFragment();
            libraryIssuesFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, libraryIssuesFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        downloadManager.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        downloadManager.pause(this);
    }

    @Override
    public DownloadManager getServiceHolder() {
        return downloadManager;
    }

    /** The title's page in the multi-title store, with its subscriptions open when showSubs is set. */
    public void openStore(Magazine magazine, boolean showSubs) {
        startActivity(new Intent(this, ActivityPmHome.class).putExtra("magobj", magazine).putExtra("showsubs", showSubs));
    }
}
