/*
 * Turns an incoming push intent into one status-bar notification. handlePush reads the message,
 * caption, platform id and image URL extras and reports the push to analytics. It then either
 * builds the notification at once or first downloads the image on a background task, whose result
 * feeds the same showNotification path. Tapping the notification opens a home activity chosen by
 * build type, carrying a force-refresh flag and the platform id. Failures are printed and
 * swallowed, so a bad push shows nothing instead of throwing to the caller.
 */
package push;

import analytics.AnalyticsTracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.thebestyou.bestyou.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pm.ui.activities.ActivityPmHome;

import ui.activities.ActivityBrandedHome;

public class PushNotificationHandler {
	/**
	 * Public so the opened activity can read the platform id back; the push carries it as a
	 * string, while showNotification puts it on the activity intent as an int.
	 */
	public static final String EXTRA_PLATFORM_ID = "PushNotificationPlatformId";
	public static final String EXTRA_IMAGE_URL = "ImageUrl";
	public static final String EXTRA_FORCE_REFRESH = "forcerefresh";

	private static final String EXTRA_MESSAGE = "Message";
	private static final String EXTRA_CAPTION = "Caption";

	private Context context;
	private NotificationManager notificationManager;

	public PushNotificationHandler(Context c) {
		this.context = c;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Does nothing when the opt-in preference is off; it counts as on when never set. An intent
	 * without extras fails on the first lookup and is dropped by the outer catch.
	 */
	public void handlePush(Intent pushIntent) {
		// If push is disbaled in default settings, ignore
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean optInPublishers = prefs.getBoolean("optinpublishers", true);

			if (optInPublishers) {
				Bundle paramsBundle = pushIntent.getExtras();
				String message = paramsBundle.getString(EXTRA_MESSAGE);
				String caption = paramsBundle.getString(EXTRA_CAPTION);
				int pushNotificationPlatformId = 0;
				// A missing or non-numeric platform id, for example an absent extra or "abc",
				// leaves the value at 0.
				try {
					pushNotificationPlatformId = Integer.valueOf(paramsBundle.getString(EXTRA_PLATFORM_ID));
				} catch(Exception e){}

				String imageUrl = paramsBundle.getString(EXTRA_IMAGE_URL);

				showInAppAlert(message);

				// An empty or missing caption falls back to the app name, so the title is never
				// blank.
				if (caption == null || caption.equals("")) {
					caption = context.getString(R.string.app_name);
				}

				// With an image, the notification is posted only after the download finishes, from
				// the task's onPostExecute.
				if (imageUrl != null && !imageUrl.equals("")) {
					new ImageDownloadTask(message, caption, pushNotificationPlatformId).execute(imageUrl);
				} else {
					showNotification(message, caption, pushNotificationPlatformId, null);
				}

			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	private void showNotification(String message, String caption, int pushNotificationPlatformId, Bitmap largeIcon) {
		try {
			NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_stat_newissue)
					.setLargeIcon(largeIcon)
					.setContentTitle(caption)
					.setContentText(message)
					.setAutoCancel(true)
					.setTicker(message)
					.setDefaults(Notification.DEFAULT_SOUND)
					.setPriority(NotificationCompat.PRIORITY_LOW)
					.setLocalOnly(true)	 // don't forward this notification to wearable devices
					.setColor(context.getResources().getColor(R.color.app_brand_colour))
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setCategory(Notification.CATEGORY_PROMO)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

			Intent intent;
			if(AppStoreHelper.isNewsstandBuild(context)){
				intent = new Intent(context, ActivityPmHome.class);
			}else {
				intent = new Intent(context, ActivityBrandedHome.class);
			}
			intent.putExtra(EXTRA_FORCE_REFRESH, true);
			intent.putExtra(EXTRA_PLATFORM_ID, pushNotificationPlatformId);

			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
			// activity, so a tap delivers the extras of the newest push.
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setContentIntent(pIntent);

			int NOTIFICATION_ID = 1;    //each time a notification already exists, it should get overwritten
			notificationManager.notify(NOTIFICATION_ID, notification.build());

		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the app name and the message to analytics, prefixed with "Amazon: " on tablets and
	 * "Google: " otherwise; a tracking failure does not stop the notification.
	 */
	private void showInAppAlert(String message) {
		try{
			AnalyticsTracker.getInstance(context).trackPushNotification(context.getString(R.string.app_name), AppUtils.isTablet(context) ? "Amazon: " + message : "Google: " + message);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Runs a fixed caption and message through the full handlePush path, including the opt-in
	 * check; the platform id is a string because handlePush parses it from one.
	 */
	public void sendTestPush(){
		String caption = "Push test";
		String message = "Push test";
		String platformId = "0";

		Intent intent = new Intent();

		intent.putExtra(EXTRA_CAPTION, caption);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_PLATFORM_ID, platformId);

		handlePush(intent);
	}

	private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
		private String message;
		private String caption;
		private int pushNotificationId;

		public ImageDownloadTask(String message, String caption, int pushNotificationId){
			this.message = message;
			this.caption = caption;
			this.pushNotificationId = pushNotificationId;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bmp;
			HttpURLConnection connection = null;

			try {

				URL url = new URL(urls[0]);
				connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				try (InputStream input = connection.getInputStream()) {
					bmp = BitmapFactory.decodeStream(input);
				}

			} catch (IOException e) {
				e.printStackTrace();
				bmp = null;
			} finally {
				// The stream is closed above and the connection let go here, on success or failure.
				if (connection != null) {
					connection.disconnect();
				}
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			showNotification(message, caption, pushNotificationId, result);
		}
	}
}
