/*
 * Opens a picker's content in one activity whose mode comes from the launching intent: the two
 * static starters build that intent, and onCreate reads it back. An intent carrying an image list
 * gets a swipeable pager of those images, filled through one image loader; any other intent gets a
 * web view that loads the address extra. These two extras are the only state passed from the
 * starters to the activity.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.Capabilities;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a picker's content over the reader: an embed (its unpacked HTML package when downloaded,
 * else its web address) or a popup gallery (its images, from the gallery cache when downloaded).
 */
public class PickerActivity extends BaseActivity {

    /**
     * Key of the address to load in web mode; it is read only when the intent has no image list.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_IMAGES = "images";

    public static void openEmbed(Context context, Issue issue, Picker picker, boolean isCustom) {
        // Path of the downloaded HTML package, under the issue folder in html/<picker
        // id>/index.html; for a picker with id 7 this is <issue path>html/7/index.html.
        File index = new File(IssueFiles.getIssuePath(context, issue) + "html/" + picker.Id + "/index.html");
        Intent intent = new Intent(context, PickerActivity.class);
        // A local package takes the place of the picker's web address, so a downloaded embed opens
        // without the network; the file URI form lets the web view load it.
        intent.putExtra(EXTRA_URL, index.exists() ? Uri.fromFile(index).toString() : picker.Hyperlink);
        context.startActivity(intent);
    }

    public static void openPopup(Context context, Issue issue, Picker picker, int page, boolean isCustom, View view) {
        // Only the original paths of the gallery images go into the intent, in the gallery's
        // order, which becomes the pager's page order.
        ArrayList<String> images = new ArrayList<>();
        for (IssueGalleryImage image : picker.ListIssueGalleryImageAppData) {
            images.add(image.getOriginalPath());
        }
        Intent intent = new Intent(context, PickerActivity.class);
        intent.putStringArrayListExtra(EXTRA_IMAGES, images);
        // The scale-up animation from the tapped view is used only when a view was passed and the
        // device supports it; otherwise the activity starts plainly.
        if (view != null && Capabilities.supportsScaleUp()) {
            context.startActivity(intent, AppUtils.getScaleUpOptions(view));
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image list decides the mode: openPopup always sets it, even when empty, and
        // openEmbed never does, so null means web mode.
        final ArrayList<String> images = getIntent().getStringArrayListExtra(EXTRA_IMAGES);
        if (images == null) {
            WebView web = new WebView(this);
            web.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link navigation inside this web view instead of handing
            // it to another app.
            web.setWebViewClient(new WebViewClient());
            web.loadUrl(getIntent().getStringExtra(EXTRA_URL));
            setContentView(web);
            return;
        }
        // A single loader serves every page, and each page asks it for its image when the pager
        // creates that page.
        final ImageLoader loader = ImageLoader.getInstance(this, 1, false, true);
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // One page per image path; an empty list gives a pager with no pages.
                return images.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(PickerActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Hands the path and the target view to the loader, which is left to put the image
                // into the view.
                loader.load(images.get(position), image);
                container.addView(image);
                // The view itself is the page key, which is why isViewFromObject compares by
                // identity and destroyItem can cast the key back to a View.
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        setContentView(pager);
    }
}
