/*
 * Reports its vertical scroll offset to one registered listener every time the scroll position
 * changes.
 */
package pm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    private ScrollListener scrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener gets the absolute offset from getScrollY, not the change, and is called
        // before the superclass handles the scroll; with no listener nothing is reported.
        if(scrollListener!=null){
            scrollListener.onScrolled(getScrollY());
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setScrollListener(ScrollListener callback){
        // Replaces any previous listener; passing null stops the callbacks.
        this.scrollListener = callback;
    }

    public interface ScrollListener{
        void onScrolled(int scrollY);
    }

}
