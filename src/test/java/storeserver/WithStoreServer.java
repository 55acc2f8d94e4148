package storeserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingService;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import api.IssueApi;
import billing2.GooglePurchasing;
import billing2.GooglePurchasingPricing;

/** A test against the replacement store server, started here on a free port as the app's server. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStoreServer {

    protected StoreServer server;
    /** The server of answerWithoutValue, when a test started one. */
    private HttpServer withoutValue;
    protected Application context;

    @Before
    public void startServer() throws Exception {
        server = StoreServer.start(0);
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StoreRequests.PREF_SERVER_URL, server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
        if (withoutValue != null) {
            withoutValue.stop(0);
        }
    }

    /** The host's part: the download service runs, and binding it hands over its binder. */
    protected IssueDownloadService2 hostDownloadService() {
        IssueDownloadService2 service = Robolectric.setupService(IssueDownloadService2.class);
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, IssueDownloadService2.class), service.onBind(null));
        return service;
    }

    /**
     * The billing singletons keep the first activity they are given, and the stores keep what was
     * paid and owned: each test starts its own.
     */
    protected static void resetBilling() {
        ReflectionHelpers.setStaticField(GooglePurchasing.class, "instance", null);
        ReflectionHelpers.setStaticField(GooglePurchasingPricing.class, "instance", null);
        ReflectionHelpers.setStaticField(InAppBillingService.class, "instance", null);
        ReflectionHelpers.<Set<?>>getStaticField(PurchasingManager.class, "paid").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(PurchasingManager.class, "owned").clear();
    }

    /** Signs in on the server, as the login popup does, and waits for its answer. */
    protected void logIn(String email, String password) {
        Object[] answer = {null};
        IssueApi.getInstance(context).login(context, email, password, r -> answer[0] = r, e -> answer[0] = e);
        await(() -> answer[0] != null);
    }

    /** The bitmap shown, once faded in. */
    protected static Bitmap shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Points the app at a server that answers the operation with success and no value, and passes the rest on to the store server. */
    protected void answerWithoutValue(String operation) throws IOException {
        withoutValue = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        withoutValue.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/api/" + operation) ? "{\"success\":true}".getBytes(StandardCharsets.UTF_8)
                    : new URL(server.url() + exchange.getRequestURI().toString().substring(1)).openStream().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        withoutValue.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StoreRequests.PREF_SERVER_URL,
                "http://" + withoutValue.getAddress().getAddress().getHostAddress() + ":" + withoutValue.getAddress().getPort() + "/").commit();
    }

    /** Runs the main looper, where Volley and the screens answer, until the condition holds (30 s at most). */
    protected static void await(BooleanSupplier condition) {
        Instant deadline = Instant.now().plusSeconds(30);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", Instant.now().isBefore(deadline));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
