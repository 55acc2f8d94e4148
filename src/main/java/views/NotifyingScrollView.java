/*
 * Reports every scroll change of a ScrollView to one optional listener, passing the view itself
 * and the new and old offsets.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener whenever it scrolls.
 */
public class NotifyingScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);
    }

    private OnScrollListener scrollListener;

    public NotifyingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is held, and a new call replaces the earlier one; passing null turns the
     * reports off.
     */
    public void setScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, the scroll change is handled by ScrollView alone.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
