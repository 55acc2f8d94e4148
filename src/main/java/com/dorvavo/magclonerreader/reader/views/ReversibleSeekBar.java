package com.dorvavo.magclonerreader.reader.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar that can run from right to left, for right-to-left issues: it is drawn mirrored and
 * touches are mirrored back, so progress 0 sits at the right end.
 */
public class ReversibleSeekBar extends SeekBar {

    private boolean reversed;

    public ReversibleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (reversed) {
            canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (reversed) {
            event.setLocation(getWidth() - event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }
}
