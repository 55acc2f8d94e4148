/*
 * Shows a custom edition in a ViewPager whose items are built on demand; each item stacks the
 * decoded images of one scroll page's custom pages inside a ScrollView. launch passes the Issue as
 * an extra, and onCreate reads it back to load the CustomIssue; if there is no custom edition, the
 * activity ends. Each page change is reported to PageChangeTracker with isCustom true, logged as
 * read, and saved as the last page read, which onCreate later uses for its start page. The options
 * menu drops the print-edition items.
 */
package com.dorvavo.magclonerreader.reader.custombuild;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.data.IssueDataLoader;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.downloaders.bitmap.BitmapDecoder;
import com.dorvavo.magclonerreader.reader.base.BaseReader;
import com.dorvavo.magclonerreader.reader.listeners.PageChangeTracker;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.Capabilities;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.File;
import java.util.ArrayList;

/**
 * The reader of an issue's custom edition: one pager item per scroll page, whose custom pages are
 * stacked and scrolled vertically. Opens at the last scroll page read.
 */
public class ReadMagazineCustom extends BaseReader {

    /**
     * The scale-up animation grows from view and is used only when a view is given and the device
     * supports it.
     */
    public static void launch(Context context, CustomIssue customIssue, View view) {
        Intent intent = new Intent(context, ReadMagazineCustom.class);
        intent.putExtra("issueobject", customIssue.getIssue());
        if (view != null && Capabilities.supportsScaleUp()) {
            context.startActivity(intent, AppUtils.getScaleUpOptions(view));
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_magazine);
        issue = getIntent().getParcelableExtra("issueobject");
        customIssue = new IssueDataLoader(this).getCustomIssue(issue);
        if (customIssue == null) {
            finish();
            return;
        }
        initViews();

        final ArrayList<CustomScrollPage> scrollPages = customIssue.getScrollPages();
        // Images come from custom/retina/ only when the issue has retina pages and the display
        // tier is HIGHRES; otherwise they come from custom/.
        final String folder = IssueFiles.getIssuePath(this, issue) + (issue.CustomRetina
                && AppUtils.getDisplayTier(this) == AppUtils.DisplayTier.HIGHRES ? "custom/retina/" : "custom/");
        // Seek bar positions match scroll pages: 5 scroll pages give 0 to 4.
        pageSeekBar.setMax(scrollPages.size() - 1);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return scrollPages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Every page of the item is decoded at factor 1 when the item is built;
                // destroyItem removes the item again.
                LinearLayout pages = new LinearLayout(context);
                pages.setOrientation(LinearLayout.VERTICAL);
                for (CustomPage page : scrollPages.get(position).getCustomPages()) {
                    ImageView image = new ImageView(context);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(new BitmapDecoder().decodeFile(new File(folder + IssueFiles.getPageFileName(page.getPage())), 1));
                    pages.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                pages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap anywhere on the stack goes to the reader as a tap with no event,
                        // the same call Controls makes to toggle the controls.
                        onReaderTap(null, 0, 0);
                    }
                });
                ScrollView scroll = new ScrollView(context);
                scroll.addView(pages);
                container.addView(scroll);
                // The ScrollView itself is the item's key object, which is why isViewFromObject
                // compares by identity.
                return scroll;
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
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // This runs before currentPage is updated, so the listeners and trackPageRead get
                // the page being left; trackPageRead counts from 1.
                PageChangeTracker.track(context, currentPage, position, issue, true);
                trackPageRead(currentPage + 1);
                currentPage = position;
                AppPrefs.setLastPageRead(context, issue, position, true);
            }
        });

        // The saved page is clamped: with 5 scroll pages, a stored 7 or -1 opens at 0.
        currentPage = AppPrefs.isReturnToLast(this) ? AppPrefs.getLastPageRead(this, issue, true) : 0;
        if (currentPage < 0 || currentPage >= scrollPages.size()) {
            currentPage = 0;
        }
        viewPager.setCurrentItem(currentPage);
    }

    /** Download, search, sharing, page modes, contents and bookmarks belong to the print edition. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // super builds the full reader menu first, so the print-only items exist to be removed.
        super.onCreateOptionsMenu(menu);
        for (int id : new int[]{R.id.menu_download, R.id.menu_search, R.id.menu_share, R.id.menu_page_mode,
                R.id.menu_contents, R.id.menu_layout, R.id.menu_customise}) {
            menu.removeItem(id);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // issue may be unset when onCreate finished early.
        if (tracker != null && issue != null) {
            tracker.trackOpen(issue.Name, issue.TitleId, getResources().getConfiguration(), issue.Id, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // customIssue is null when onCreate finished early, and then nothing is reported.
        // Otherwise the page on screen is logged one-based and the tracker is flushed.
        if (tracker != null && customIssue != null) {
            trackPageRead(currentPage + 1);
            trackPageView(currentPage + 1);
            tracker.flush();
        }
    }
}
