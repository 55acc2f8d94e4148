package api;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;

import org.junit.Before;
import org.junit.Test;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import storeserver.WithStoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store clients against the replacement store server. */
public class IssueApiTest extends WithStoreServer {

    private static final Magazine BEST_YOU = new Magazine("5b2f1c7e-2001-4d3a-9e61-b3a1f0c0e2d1", "Best You", "", "", 2001, "", "", "", "", "");

    private IssueApi api;

    @Before
    public void getApi() {
        api = IssueApi.getInstance(context);
    }

    @Test
    public void issuesOfATitleCarryTheAccountsOwnership() {
        assertTrue(login("reader@example.com", "bestyou123").success);

        GetIssues issues = await((ok, failed) -> HyperlinkFetcher.getInstance(context).getIssues(context, BEST_YOU, ok, failed, true));

        assertEquals("February 2025", issues.value.get(0).Name);
        // Bought: October and November; covered by the subscription from January: the regular issues since
        assertEquals("[200108, 200107, 200102, 200101]", owned(issues).toString());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        GetLogin login = login("reader@example.com", "not-the-password");

        assertFalse(login.success);
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString(StoreRequests.PREF_USER_TOKEN, null));
        assertEquals("false", server.received("login").get(0).get("success"));
    }

    @Test
    public void aVoucherIsRedeemedOnceOnly() {
        login("reader@example.com", "bestyou123");

        BaseJsonResponse first = await((ok, failed) -> api.redeemVoucher(context, "GIFT-BESTYOU-DEC", BEST_YOU, ok, failed));
        BaseJsonResponse second = await((ok, failed) -> api.redeemVoucher(context, "GIFT-BESTYOU-DEC", BEST_YOU, ok, failed));

        assertTrue(first.success);
        assertFalse(second.success);
        assertEquals("That gift code has already been used", second.message);
        GetIssues issues = await((ok, failed) -> HyperlinkFetcher.getInstance(context).getIssues(context, BEST_YOU, ok, failed, false));
        assertTrue(owned(issues).contains(200103));
    }

    private GetLogin login(String email, String password) {
        return await((ok, failed) -> api.login(context, email, password, ok, failed));
    }

    private static List<Integer> owned(GetIssues issues) {
        List<Integer> owned = new ArrayList<>();
        for (Issue issue : issues.value) {
            if (issue.isOwned()) {
                owned.add(issue.Id);
            }
        }
        return owned;
    }

    private interface Call<T> {
        void start(Response.Listener<T> listener, Response.ErrorListener errorListener);
    }

    /** Starts the call and idles the main looper, where Volley answers, until the answer is in (10 s at most). */
    private static <T> T await(Call<T> call) {
        AtomicReference<T> answer = new AtomicReference<>();
        AtomicReference<VolleyError> error = new AtomicReference<>();
        call.start(answer::set, error::set);
        Instant deadline = Instant.now().plusSeconds(10);
        while (answer.get() == null && error.get() == null && Instant.now().isBefore(deadline)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        if (error.get() != null) {
            throw new AssertionError("Request failed", error.get());
        }
        assertNotNull("No answer within 10 s", answer.get());
        return answer.get();
    }
}
