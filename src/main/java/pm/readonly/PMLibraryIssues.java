package pm.readonly;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.Capabilities;

/**
 * Hosts a single LibraryIssuesFragment in the content area. The fragment reads its arguments
 * straight from this activity's intent extras, so the extra keys here must match the keys it
 * reads.
 */
public class PMLibraryIssues extends BaseActivity {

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
}
