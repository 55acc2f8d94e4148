package pm.ui.activities;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.thebestyou.bestyou.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import storeserver.WithStoreServer;

/**
 * The multi-title store as the device runs it, against the replacement store server. The licence stand-in refuses, so the store is reached the way a licence pass
 * goes on: through loadIssues.
 */
@Config(qualifiers = "w360dp-h640dp")
public abstract class PmApp extends WithStoreServer {

    protected ActivityPmHome home;

    @Before
    public void hostTheApp() {
        hostDownloadService();
        resetBilling();
    }

    /** Starts the store's home and loads it the way onLicenseResult(true) does. */
    protected void startHome() {
        home = Robolectric.buildActivity(ActivityPmHome.class).setup().get();
        home.loadIssues(false, true);
        content();
    }

    protected Fragment content() {
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The texts shown in a view and its children, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
