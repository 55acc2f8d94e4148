package ui.dialogs;

import android.content.Intent;
import android.net.Uri;

import com.dorvavo.magclonerreader.ui.BaseActivity;

/**
 * Opens a web page, such as the drawer's help page, in the browser.
 */
public class WebPageLauncher {

    public static void launch(BaseActivity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
