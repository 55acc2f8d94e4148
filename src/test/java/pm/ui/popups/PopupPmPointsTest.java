/*
 * Tests the points popup against the store server of WithStoreServer. After logging in, the popup
 * shows the account's total and one child view per currency, and its spend button starts a view
 * intent. With no login, the same button starts PopupLoginRegister.
 */
package pm.ui.popups;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.thebestyou.bestyou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import storeserver.WithStoreServer;
import ui.popups.PopupLoginRegister;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The points popup against the replacement store server. */
public class PopupPmPointsTest extends WithStoreServer {

    @Test
    public void showsTheAccountsTotalWithARowPerCurrencyAndOffersToSpendThem() throws Exception {
        // The popup is built only after logIn has had its answer, so the account is in place when
        // the popup first asks for its points.
        logIn("reader@example.com", "bestyou123");
        PopupPmPoints popup = Robolectric.buildActivity(PopupPmPoints.class).setup().get();
        TextView total = popup.findViewById(R.id.pm_points_detail_total);
        // The total is filled in later, so await runs the main looper until the text reads "290".
        await(() -> total.getText().toString().equals("290"));
        LinearLayout currencies = popup.findViewById(R.id.pm_point_detail_balance_left);
        assertEquals(2, currencies.getChildCount());
        // The balance list has two children, and the second of them is the one that shows "EUR".
        assertEquals("EUR", ((TextView) currencies.getChildAt(1)).getText().toString());

        Button spend = popup.findViewById(R.id.pm_point_button_spend);
        assertEquals(popup.getString(R.string.pm_points_spend), spend.getText().toString());
        spend.performClick();
        // Only the started intent's action is checked, not the activity or address it resolves to.
        assertEquals(Intent.ACTION_VIEW, shadowOf(popup).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutAnAccountItsButtonOpensTheLogin() {
        // No logIn runs here, so the popup has no account.
        PopupPmPoints popup = Robolectric.buildActivity(PopupPmPoints.class).setup().get();
        popup.findViewById(R.id.pm_point_button_spend).performClick();
        assertEquals(PopupLoginRegister.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
    }
}
