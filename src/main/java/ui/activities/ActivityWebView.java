package ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import ui.store.BaseStoreIssuesFragment;

/**
 * Shows one web page inside the app: the help pages, and the store's page where a print
 * subscriber links the print subscription to the app.
 */
public class ActivityWebView extends BaseActivity {

    private static final String EXTRA_URL = "url";

    public static void open(FragmentActivity activity, String url) {
        activity.startActivity(new Intent(activity, ActivityWebView.class).putExtra(EXTRA_URL, url));
    }

    /**
     * Opens the store's print subscription page for the magazine, on the store server the app is
     * set to, for the logged-in user. Returns false when the magazine has no title guid to ask for.
     */
    public static boolean openPrintSubscription(Context context, Fragment fragment, Magazine magazine) {
        if (magazine == null || TextUtils.isEmpty(magazine.getTitleGuid())) {
            return false;
        }
        String url = StoreRequests.getInstance(context).getServerUrl() + "printsubscription?titleGuid=" + Uri.encode(magazine.getTitleGuid());
        String token = StoreRequests.getInstance(context).getUserToken();
        if (token != null) {
            url += "&token=" + Uri.encode(token);
        }
        fragment.startActivityForResult(new Intent(context, ActivityWebView.class).putExtra(EXTRA_URL, url), BaseStoreIssuesFragment.REQUEST_REFRESH);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Links open in this view rather than in the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
