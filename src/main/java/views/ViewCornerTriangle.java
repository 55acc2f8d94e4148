/*
 * A view that fills a brand-coloured triangle in its top-right corner, using a path rebuilt on
 * each draw from the canvas size.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.thebestyou.bestyou.R;

public class ViewCornerTriangle extends View
{
	private Paint fillPaint;
	private TextPaint textPaint;

	public ViewCornerTriangle(Context context)
	{
		super(context);
		initPaints();
	}

	public ViewCornerTriangle(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints();
	}

	public ViewCornerTriangle(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints()
	{
		fillPaint = new Paint();
		// Solid anti-aliased fill in the brand colour resource, reused by every draw.
		fillPaint.setColor(getContext().getResources().getColor(R.color.app_brand_colour));
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);

		textPaint = new TextPaint();
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(10);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Path trianglePath = new Path();
		// Vertices (0,0), (width,0) and (width,height) cover the half above the top-left to
		// bottom-right diagonal, so a 40 by 40 canvas fills a right triangle with its right angle
		// at the top-right corner.
		trianglePath.moveTo(0, 0);
		trianglePath.lineTo(canvas.getWidth(), 0);
		trianglePath.lineTo(canvas.getWidth(), canvas.getHeight());
		trianglePath.close();
		canvas.drawPath(trianglePath, fillPaint);
	}
}
