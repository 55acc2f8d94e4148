/*
 * Tests how pushes are shown. receive sends a broadcast with the GCM receive action to the app
 * itself, idles the main looper and reads notification 1 through shown. The tests cover four
 * cases. The caption and message become the title and text, and the tap opens ActivityBrandedHome
 * with force-refresh set and the platform id. A missing caption falls back to the app name. An
 * opted-out user gets nothing. An image URL delays the notification until the image is set as its
 * large icon.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorvavo.magclonerreader.util.AppPrefs;
import com.thebestyou.bestyou.R;

import org.junit.Test;

import storeserver.WithStoreServer;
import ui.activities.ActivityBrandedHome;

public class PushNotificationHandlerTest extends WithStoreServer {

    /** Delivers a GCM message to the app's receiver; the notification it leaves, if any. */
    private Notification receive(Intent push) {
        // setPackage limits the broadcast to this app's own receiver.
        context.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName()));
        // The receiver's work runs on the main looper, so the looper is idled before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    private Notification shown() {
        // Only notification id 1 is looked up. The shadow gives null when nothing was posted under
        // that id, which the opt-out case relies on.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void aPushShowsANotificationThatOpensTheBrandedHomeWithItsExtras() {
        // The platform id goes in as the string "7" and is read back below as the int 7.
        Notification shown = receive(new Intent().putExtra("Caption", "Best You").putExtra("Message", "The winter issue is out")
                .putExtra(PushNotificationHandler.EXTRA_PLATFORM_ID, "7"));
        assertEquals("Best You", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The winter issue is out", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // getSavedIntent gives the intent wrapped by the notification's PendingIntent.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ActivityBrandedHome.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra(PushNotificationHandler.EXTRA_FORCE_REFRESH, false));
        assertEquals(7, opens.getIntExtra(PushNotificationHandler.EXTRA_PLATFORM_ID, 0));
    }

    @Test
    public void withoutACaptionTheAppNameIsTheTitleAndAnOptedOutUserGetsNothing() {
        Notification shown = receive(new Intent().putExtra("Message", "Sale on"));
        assertEquals(context.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With no platform id in the push, the extra is present as 0, not missing, since the -1
        // default is not returned.
        assertEquals(0, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra(PushNotificationHandler.EXTRA_PLATFORM_ID, -1));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // cancelAll removes the first notification, so a null below can only mean the second push
        // posted nothing.
        AppPrefs.setOptIn(context, false, true);
        assertNull(receive(new Intent().putExtra("Message", "Sale on")));
    }

    @Test
    public void aPushWithAnImageIsShownOnceTheImageIsInAsItsLargeIcon() {
        receive(new Intent().putExtra("Message", "Cover reveal").putExtra(PushNotificationHandler.EXTRA_IMAGE_URL,
                server.url() + "content/2001/200108/low/1.jpg"));
        // receive may return null here, because the notification is posted only once the image is
        // in. await keeps running the looper until it appears.
        await(() -> shown() != null);
        assertNotNull(shown().getLargeIcon());
    }

    @Test
    public void theTestPushIsShownLikeAReceivedOne() {
        // shown is read without idling the looper, so sendTestPush has to post its notification
        // directly.
        new PushNotificationHandler(context).sendTestPush();
        assertEquals("Push test", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
