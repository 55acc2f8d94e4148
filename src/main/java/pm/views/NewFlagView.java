/*
 * Draws a corner flag: a filled right triangle along the top and right edges, with a word written
 * diagonally across it. The shapes and the text size depend on the view size, so onSizeChanged
 * rebuilds both paths and refits the text before onDraw uses them.
 */
package pm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.thebestyou.bestyou.R;

public class NewFlagView extends View {
    private Paint fillPaint;
    private Paint textPaint;
    private Path outerPath, textPath;
    private String text;
    private int width, height;
    private float textOffset;

    public NewFlagView(Context context) {
        super(context);
        initPaints(context);
    }

    public NewFlagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public NewFlagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    private void initPaints(Context context) {
        fillPaint = new Paint();
        fillPaint.setColor(context.getResources().getColor(R.color.google_pm_orange));
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        text = context.getResources().getString(R.string.new_flag).toUpperCase();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(outerPath, fillPaint);
        // The vertical offset moves the text down from the path by half its measured height, so
        // the letters sit centred across the diagonal line.
        canvas.drawTextOnPath(text, textPath, 0, textOffset, textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        initOuterPath();
        initTextPath();
        fitTextSize();
    }

    private void fitTextSize() {
        // Scales the text linearly from a measurement at size 100 so its width is 45% of the view
        // diagonal. For example, a 100×100 view has a diagonal of about 141 and a target of about
        // 64, so text 200 wide at size 100 becomes size about 32.
        double maxLength = (Math.hypot(width, height) * 0.45);

        Rect bounds = new Rect();

        textPaint.setTextSize(100);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        double scale = maxLength / bounds.right;
        textPaint.setTextSize((float)(100 * scale));
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        textOffset = Math.abs(bounds.top/2);
    }


    private void initOuterPath() {
        outerPath = new Path();
        outerPath.moveTo(0, 0);
        outerPath.lineTo(width, 0);
        outerPath.lineTo(width, height);
        outerPath.lineTo(0, 0);
    }

    private void initTextPath() {
        textPath = new Path();
        textPath.moveTo(width/3, 0);
        // Runs parallel to the triangle's long edge, from a third of the way along the top to two
        // thirds of the way down the right edge; integer division means a height of 100 ends at
        // 66.
        textPath.lineTo(width, height / 3 * 2);
    }
}
