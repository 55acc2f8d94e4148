/*
 * With the single-title variant, logging in on ReadOnlyHomepage finishes that screen and starts
 * PMLibraryIssues for its one title, which lists four owned issues. A second ReadOnlyHomepage,
 * started while the account is still kept, finishes during setup and starts PMLibraryIssues again
 * without a login.
 */
package pm.readonly.single;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.thebestyou.bestyou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import pm.readonly.PMLibraryIssues;
import pm.readonly.ReadOnlyHomepage;
import storeserver.WithStoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The read-only library's single-title variant (Feature Q) against the replacement store server. */
public class SingleTitleLibraryTest extends WithStoreServer {

    @Test
    public void loggingInOpensThisTitlesOwnedIssuesAndSoDoesTheNextStart() {
        // The issues screen needs the download service hosted; its return value isn't used here.
        hostDownloadService();
        ReadOnlyHomepage home = Robolectric.buildActivity(ReadOnlyHomepage.class).setup().get();
        ((EditText) home.findViewById(R.id.readOnlyLoginEmail)).setText("reader@example.com");
        ((EditText) home.findViewById(R.id.readOnlyLoginPassword)).setText("bestyou123");
        home.findViewById(R.id.readOnlyLoginButton).performClick();
        // The home finishes itself once the login is answered.
        await(home::isFinishing);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PMLibraryIssues.class.getName(), next.getComponent().getClassName());
        // Built from the intent the home started.
        PMLibraryIssues issues = Robolectric.buildActivity(PMLibraryIssues.class, next).setup().get();
        GridView grid = issues.findViewById(R.id.library_gridview);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // The action bar shows the title's name.
        assertEquals("Best You", issues.getSupportActionBar().getTitle());
        assertEquals(4, grid.getAdapter().getCount());

        ReadOnlyHomepage again = Robolectric.buildActivity(ReadOnlyHomepage.class).setup().get();
        // No wait is needed here: the second start finishes during setup.
        assertTrue(again.isFinishing());
        assertEquals(PMLibraryIssues.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
