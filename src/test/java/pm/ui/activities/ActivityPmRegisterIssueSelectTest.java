/*
 * Drives the free-issue choice screen under Robolectric against the test store server. It launches
 * the screen from a bare host activity and builds it from the captured intent. It waits for the
 * list to fill, checks the rows, then taps one and feeds a result back to show that the screen
 * closes.
 */
package pm.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.thebestyou.bestyou.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import storeserver.WithStoreServer;
import ui.popups.PopupLoginRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The free-issue choice against the replacement store server. */
public class ActivityPmRegisterIssueSelectTest extends WithStoreServer {

    @Test
    public void listsTheFreeIssuesAndAChoiceLeadsToTheLoginThenBackToTheHome() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPmRegisterIssueSelect.start(home);
        // start() launches the screen for a result, so the host's shadow holds the pending intent
        // and request code instead of running it.
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(0, forResult.requestCode);
        Intent started = forResult.intent;
        ActivityController<ActivityPmRegisterIssueSelect> controller = Robolectric.buildActivity(ActivityPmRegisterIssueSelect.class, started).setup();
        ActivityPmRegisterIssueSelect select = controller.get();
        ListView list = select.findViewById(R.id.pm_register_issue_select_list);
        // The adapter is set only once the server's answer arrives, so the test polls with await.
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // A ListView makes no child views until it is measured and laid out, so without these two
        // lines getChildAt(0) would be null; 2000 px is tall enough for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        TextView issueName = list.getChildAt(0).findViewById(R.id.pm_register_issue_select_card_issuename);
        // The order of the two issues is not fixed here, so either name is accepted for the first
        // row.
        assertTrue(issueName.getText().toString().matches("Starter Issue|Winter 2024"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent login = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(PopupLoginRegister.class.getName(), login.getComponent().getClassName());
        // The login screen's result is delivered by hand with code 3008 and no data, and the
        // choice screen answers it by finishing.
        shadowOf(select).receiveResult(login, 3008, null);
        assertTrue(select.isFinishing());
    }
}
