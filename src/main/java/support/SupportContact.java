package support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.thebestyou.bestyou.R;

/**
 * Starts an email to the publisher's support, its subject naming the app.
 */
public class SupportContact {

    public static void open(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_email_subject, context.getString(R.string.app_name)));
        context.startActivity(intent);
    }
}
