/*
 * Shows one featured magazine or issue as a banner with a title, a synopsis, a cover image and
 * background colours taken from the cover. Each bind method sets the texts, points the root click
 * at a callback and calls loadCover. The loaded bitmap is kept in coverBitmap, and a palette is
 * generated from it asynchronously. applyPalette then shows the image and paints the root and a
 * left-to-right gradient from the dark vibrant colour. The issue and issueWithCategory fields
 * remember the last issue binding, so repeating that binding does nothing.
 */
package pm.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.network.images.ImageRequester;
import com.thebestyou.bestyou.R;

import pm.listeners.HomeCallback;

public class PMFeaturedBanner extends FrameLayout{

    private ImageViewCropTop bannerImage;
    private TextView titleView, synopsisView;
    private View gradientView;
    private FrameLayout rootView;
    private AsyncTask<Bitmap, Void, Palette> paletteTask;
    private Bitmap coverBitmap;
    private Palette palette;
    /**
     * The last cover request started; loadCover cancels it before starting another.
     */
    private ImageRequester.ImageResponse imageRequest;
    private Issue issue;
    /**
     * True when the last issue was bound through bindIssueWithCategory; together with issue it
     * decides whether a bind call repeats the previous one.
     */
    private boolean issueWithCategory;

    public PMFeaturedBanner(Context context) {
        super(context);
        initViews();
    }

    public PMFeaturedBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PMFeaturedBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.pm_featured_banner, this, true);
        gradientView = findViewById(R.id.pm_featured_banner_gradient);
        bannerImage = (ImageViewCropTop)findViewById(R.id.pm_featured_banner_image);
        titleView = (TextView)findViewById(R.id.pm_featured_banner_text_title);
        synopsisView = (TextView)findViewById(R.id.pm_featured_banner_text_synopsis);
        rootView = (FrameLayout)findViewById(R.id.pm_featured_banner_root);
    }

    public void bindMagazineTitle(Magazine magazine, String title){
        // Clearing issue makes the next issue bind always run. This method leaves the synopsis as
        // it was and makes the root non-clickable.
        issue = null;
        loadCover(magazine.getLowCoverUrl());
        titleView.setText(title);
        rootView.setClickable(false);
    }

    public void bindMagazine(final Magazine magazine, final HomeCallback callback){
        issue = null;
        titleView.setText(magazine.getName());
        synopsisView.setText(magazine.getTitleSynopsis());
        loadCover(magazine.getLowCoverUrl());
        // Opens the magazine with no cover image view and with ranking off.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.loadMagazineCover(magazine, null, false);
            }
        });
    }

    /**
     * Rebinding the same Issue instance with the same method does nothing. The check compares
     * references, so an equal but distinct object rebinds.
     */
    public void bindIssue(final Issue issueMagazine, final HomeCallback callback){
        // Rebinds when a different instance is given or when the current binding came from
        // bindIssueWithCategory, so switching between the two variants with the same issue always
        // rebinds.
        if(issue!=issueMagazine || issueWithCategory) {
            issue = issueMagazine;
            issueWithCategory = false;
            titleView.setText(issueMagazine.TitleName);
            synopsisView.setText(issueMagazine.TitleSynopsis);
            loadCover(issueMagazine.getLowCoverUrl());
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click wraps the issue in a new Magazine and opens it as a magazine,
                    // while the category variant opens the issue itself.
                    callback.loadMagazineCover(new Magazine(issueMagazine), null, false);
                }
            });
        }
    }

    public void bindIssueWithCategory(final Issue issueMagazine, final HomeCallback callback, final StoreCategory cat){
        if(issue!=issueMagazine || !issueWithCategory) {
            issue = issueMagazine;
            issueWithCategory = true;
            titleView.setText(issueMagazine.TitleName);
            synopsisView.setText(issueMagazine.TitleSynopsis);
            loadCover(issueMagazine.getLowCoverUrl());
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.loadIssueCover(issueMagazine, null);
                }
            });
        }
    }

    private void loadCover(String imageUrl){
        // Once a first request exists, every later load cancels it and resets the root and
        // gradient to black, so colours from the previous cover do not stay while the new one
        // loads. The previous image stays until the new palette is applied.
        if(imageRequest!=null){
            imageRequest.cancel();
            rootView.setBackgroundColor(Color.BLACK);
            gradientView.setBackgroundColor(Color.BLACK);
        }
        // A null bitmap and a failure both leave the banner as it is.
        imageRequest = ImageLoader.getInstance(getContext(), 1, false).load(imageUrl, new ImageLoader.ImageCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if(bitmap!=null) {
                    coverBitmap = bitmap;
                    generatePalette();
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    private void generatePalette(){
        // Cancels any earlier palette task before starting one for the newest bitmap.
        if(paletteTask!=null) paletteTask.cancel(true);
        paletteTask = Palette.generateAsync(coverBitmap, new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                PMFeaturedBanner.this.palette = palette;
                applyPalette();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void applyPalette(){
        // The image is set here rather than on load, so it appears together with its colours.
        bannerImage.setImageBitmap(coverBitmap);
        bannerImage.invalidate();
        Palette.Swatch swatch = palette.getDarkVibrantSwatch();
        // Without a dark vibrant swatch the image still shows, but the backgrounds keep whatever
        // colours they had before.
        if(swatch!=null){
            // The same colour with zero alpha, so the gradient fades from the solid swatch on the
            // left to fully transparent on the right.
            int fadedColor = withAlpha(swatch.getRgb(), 0x00);
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, new int[]{swatch.getRgb(), fadedColor});
            rootView.setBackgroundColor(swatch.getRgb());
            gradientView.setBackgroundDrawable(gradientDrawable);
        }
    }

    /**
     * Keeps the low 24 RGB bits and replaces the top 8 bits with the alpha. Example: 0xFF336699
     * with alpha 0x80 gives 0x80336699; with alpha 0 it gives 0x00336699.
     */
    static int withAlpha(int color, int alpha){
        return (color & 0xffffff) | (alpha << 24);
    }

    /**
     * Clears the image and the gradient, then shows only the given name with an empty synopsis;
     * any exception is printed and swallowed. The root background and click handler stay as they
     * were.
     */
    public void reset(String name){
        try {
            bannerImage.setImageBitmap(null);
            gradientView.setBackgroundDrawable(null);
            titleView.setText(name);
            synopsisView.setText("");
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

}
