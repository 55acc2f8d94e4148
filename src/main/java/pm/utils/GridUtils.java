package pm.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.GridView;

import com.thebestyou.bestyou.R;

/**
 * Layout decisions for the PM store's grids and pages.
 */
public class GridUtils {

    /** Content pages open only over a host activity that is still running. */
    public static boolean canShowContent(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    /** The grid's columns once laid out; before that, how many card columns fit its (or the screen's) width. */
    public static int getColumnCount(Context context, GridView gridView) {
        if (gridView != null && gridView.getNumColumns() > 0) {
            return gridView.getNumColumns();
        }
        int width = gridView != null && gridView.getWidth() > 0 ? gridView.getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, width / context.getResources().getDimensionPixelSize(R.dimen.card_column_width));
    }

    /** Screens at least 600dp wide on their short side use the two-pane tablet layout. */
    public static boolean isTabletLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
