/*
 * Draws one or two page bitmaps into rectangles that layoutPages recomputes from the view size and
 * the bitmaps' aspect ratio, then applies a single pan offset and zoom factor through the canvas.
 * Touches go to a scale detector and a gesture detector. Pinch and double tap change the zoom
 * through zoomAround, drags pan only while zoomed, and confirmed single taps are mapped back to
 * unzoomed coordinates to hit-test picker hotspots. Callers bind the pages first and then supply
 * bitmaps and pickers, because setPickers filters against the bound page numbers.
 */
package com.dorvavo.magclonerreader.reader.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.reader.listeners.ReaderEventListener;
import com.dorvavo.magclonerreader.util.AppPrefs;

import java.util.ArrayList;

/**
 * One pager item of the reader: a single page, or a spread of a left and a right page. It shows the
 * low-resolution bitmaps until the high-resolution ones arrive, zooms by pinch or double tap, pans
 * while zoomed, and turns taps into picker (hotspot) taps or reader taps.
 */
public class MagPageView extends View {

    /**
     * Each side keeps a low and a high bitmap; drawing prefers the high one and falls back to the
     * low one, and a side with neither draws nothing.
     */
    private Bitmap leftLow, rightLow, leftHigh, rightHigh;
    /**
     * -1 marks an empty side; setPickers matches picker page numbers against these two.
     */
    private int leftPage = -1, rightPage = -1;
    private boolean spread;
    private ReaderEventListener listener;
    private final ArrayList<Picker> pickers = new ArrayList<>();

    /**
     * zoom stays between 1 and the preference maximum. panX and panY are the screen offset of the
     * zoomed content and stay between size*(1-zoom) and 0, so the content always covers the view's
     * edges.
     */
    private float zoom = 1f, panX, panY;
    private final RectF leftRect = new RectF(), rightRect = new RectF();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint hotspotPaint = new Paint();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;

    public MagPageView(Context context) {
        super(context);
        hotspotPaint.setColor(Color.argb(60, 0, 120, 255));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed taps wait out the double-tap window, so a double tap never also fires
                // a picker tap or a reader tap.
                onTap(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles the zoom: any zoom above 1 returns to 1, otherwise it zooms to 2 around
                // the tap; zoomAround still caps 2 at the maximum zoom.
                zoomAround(zoom > 1f ? 1f : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom > 1f) {
                    // The scroll distances are the old position minus the new one, so they are
                    // negated to move the content with the finger; at zoom 1 the drag is left
                    // unconsumed.
                    panBy(-dx, -dy);
                }
                return zoom > 1f;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies rather than sets, so each pinch step scales the current zoom around
                // the fingers' focus point.
                zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /** Which pages this view shows (-1 for an empty side), and whether it lays out a spread. */
    public void bind(int leftPage, int rightPage, boolean spread, ReaderEventListener listener) {
        this.leftPage = leftPage;
        this.rightPage = rightPage;
        this.spread = spread;
        this.listener = listener;
    }

    public void setLowBitmaps(Bitmap left, Bitmap right) {
        leftLow = left;
        rightLow = right;
        invalidate();
    }

    public void setHighBitmaps(Bitmap left, Bitmap right) {
        leftHigh = left;
        rightHigh = right;
        invalidate();
    }

    public boolean isLoaded() {
        // Loaded means at least one low-resolution bitmap is present; high-resolution bitmaps
        // alone don't count.
        return leftLow != null || rightLow != null;
    }

    /** Keeps the pickers that sit on the shown pages; their hotspots show until tapped away. */
    public void setPickers(ArrayList<Picker> all) {
        pickers.clear();
        if (all != null) {
            for (Picker p : all) {
                // Pickers on neither bound page are dropped, so bind must come first. Each kept
                // picker's hotspot visibility is reset from its IsHotSpot flag on the same Picker
                // object the caller passed in.
                if (p.PageNumber == leftPage || p.PageNumber == rightPage) {
                    p.isHotSpotVisible = p.IsHotSpot;
                    pickers.add(p);
                }
            }
        }
        invalidate();
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        // Zooms around the view's centre.
        zoomAround(zoom, getWidth() / 2f, getHeight() / 2f);
    }

    /** Drops the high-resolution bitmaps and the zoom; the low-resolution page stays. */
    public void release() {
        leftHigh = null;
        rightHigh = null;
        // Going back to zoom 1 also pulls the pan back to 0, 0 through the clamp in panBy.
        setZoom(1f);
    }

    /** Ends any touch in progress, as when the reader goes to the background. */
    public void pause() {
        cancelLongPress();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (getParent() != null) {
            // Keeps the parent pager from taking the gesture while zoomed or while more than one
            // finger is down, so pans and pinches are not read as page swipes; at zoom 1 with one
            // finger, the pager may intercept again.
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
        }
        return true;
    }

    private void onTap(MotionEvent e) {
        if (listener == null) {
            return;
        }
        // The rectangles are recomputed so hit-testing uses the current size and bitmaps, just as
        // onDraw does.
        layoutPages();
        // Undoes the draw transform of translate then scale: at zoom 2 with panX -100, a tap at x
        // 300 maps to (300 + 100) / 2 = 200 in layout space.
        float x = (e.getX() - panX) / zoom;
        float y = (e.getY() - panY) / zoom;
        for (Picker p : pickers) {
            if (hotspotRect(p).contains(x, y)) {
                // The first picker in list order whose rectangle holds the point wins; the
                // listener gets this view, and the view is redrawn afterwards.
                listener.onPickerClicked(p, p.PageNumber, this);
                invalidate();
                return;
            }
        }
        // A tap outside every hotspot goes to the reader with the raw event and the view size.
        listener.onReaderTap(e, getWidth(), getHeight());
    }

    private void zoomAround(float newZoom, float fx, float fy) {
        float max = AppPrefs.getMaxZoom(getContext());
        // Clamps the requested zoom to the range 1 to max before the pan is adjusted.
        newZoom = Math.max(1f, Math.min(max, newZoom));
        float factor = newZoom / zoom;
        zoom = newZoom;
        // Shifts the pan so the focus point stays put on screen: from zoom 1 at pan 0 to zoom 2
        // around x 200, the factor is 2 and dx = 200 * (1 - 2) = -200, so the page point at 200 is
        // drawn at -200 + 400 = 200 again. Near an edge, the clamp in panBy can move it.
        panBy((fx - panX) * (1 - factor), (fy - panY) * (1 - factor));
    }

    private void panBy(float dx, float dy) {
        // At width 1000 and zoom 2, panX is kept between -1000 and 0.
        panX = Math.min(0, Math.max(getWidth() * (1 - zoom), panX + dx));
        panY = Math.min(0, Math.max(getHeight() * (1 - zoom), panY + dy));
        invalidate();
    }

    private RectF hotspotRect(Picker p) {
        // A picker on the left page uses leftRect and any other page uses rightRect; for a single
        // page both rectangles are the same.
        RectF page = p.PageNumber == leftPage ? leftRect : rightRect;
        // The picker's Left, Top, Width and Height are fractions of the page rectangle: Left 0.25
        // on a page 400 wide that starts at x 100 gives a left edge at 200.
        return new RectF(page.left + p.Left * page.width(), page.top + p.Top * page.height(),
                page.left + (p.Left + p.Width) * page.width(), page.top + (p.Top + p.Height) * page.height());
    }

    /** Fits the page (or both halves of a spread) into the view, centred. */
    private void layoutPages() {
        // Takes the aspect ratio from the first bitmap that is present, checking low before high
        // and left before right.
        Bitmap sample = leftLow != null ? leftLow : rightLow != null ? rightLow : leftHigh != null ? leftHigh : rightHigh;
        float w = getWidth(), h = getHeight();
        float slotW = spread ? w / 2 : w;
        // With no bitmap at all, an aspect ratio of 0.75 is assumed.
        float aspect = sample == null ? 0.75f : (float) sample.getWidth() / sample.getHeight();
        // The page width is the smaller of the slot width and what the height allows: in a
        // 1000x800 spread with aspect 0.75, 500 against 600 gives 500 wide and about 667 tall.
        float pw = Math.min(slotW, h * aspect), ph = pw / aspect;
        float top = (h - ph) / 2;
        if (spread) {
            // In a spread, the two pages meet at the view's centre line.
            leftRect.set(w / 2 - pw, top, w / 2, top + ph);
            rightRect.set(w / 2, top, w / 2 + pw, top + ph);
        } else {
            leftRect.set((w - pw) / 2, top, (w + pw) / 2, top + ph);
            // A single page uses the same rectangle for both sides, so a picker on either bound
            // page lands on it.
            rightRect.set(leftRect);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        layoutPages();
        canvas.save();
        canvas.translate(panX, panY);
        canvas.scale(zoom, zoom);
        drawPage(canvas, leftHigh != null ? leftHigh : leftLow, leftRect);
        drawPage(canvas, rightHigh != null ? rightHigh : rightLow, rightRect);
        // Hotspots are drawn inside the same transform, so they zoom and pan with the page.
        for (Picker p : pickers) {
            if (p.isHotSpotVisible) {
                canvas.drawRect(hotspotRect(p), hotspotPaint);
            }
        }
        canvas.restore();
    }

    private void drawPage(Canvas canvas, Bitmap bitmap, RectF rect) {
        // Recycled bitmaps are skipped, since drawing one throws.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, rect, paint);
        }
    }
}
