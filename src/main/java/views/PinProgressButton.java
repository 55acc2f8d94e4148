/*
 * A checkable round button that draws a pie-style progress indicator: a full circle in one colour,
 * a wedge in another sized by progress over max, then a pinned or unpinned icon chosen by the
 * checked state, and a shadow on top. Colours, limits and icons come from XML attributes with
 * resource defaults, and the view measures itself as a square the width of the shadow image.
 * Progress and max are saved and restored through a parcelled saved state wrapped around the base
 * class's own state.
 */
package views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.dorvavo.res.LibraryR;
import com.thebestyou.bestyou.R;

public class PinProgressButton extends CompoundButton
{
	private Rect bounds = new Rect();
	private RectF circleRect = new RectF();
	private int shadowWidth;
	private int innerSize;
	private Drawable pinnedDrawable;
	private Drawable unpinnedDrawable;
	private Drawable shadowDrawable;
	private Paint circlePaint;
	private Paint progressPaint;
	private int max;
	private int progress;
	private int extraValue;
	private Handler handler;

	public PinProgressButton(Context context)
	{
		super(context);
		init(context, null, 0);
	}

	public PinProgressButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	public PinProgressButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		// In the layout editor nothing below runs, so the drawables and paints stay null and
		// onDraw returns early.
		if (isInEditMode()) return;

		max = 100;
		progress = 0;

		Resources res = getResources();
		int circleColor = res.getColor(R.color.pin_progress_default_circle_color);
		int progressColor = res.getColor(R.color.pin_progress_default_progress_color);

		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, LibraryR.styleable.PinProgressButton, defStyle, 0);
			max = a.getInteger(R.styleable.PinProgressButton_max, max);
			progress = a.getInteger(R.styleable.PinProgressButton_progress, progress);
			circleColor = a.getColor(R.styleable.PinProgressButton_circleColor, circleColor);
			progressColor = a.getColor(R.styleable.PinProgressButton_progressColor, progressColor);
			pinnedDrawable = a.getDrawable(R.styleable.PinProgressButton_pinnedDrawable);
			unpinnedDrawable = a.getDrawable(R.styleable.PinProgressButton_unpinnedDrawable);
			a.recycle();
		}

		if (pinnedDrawable == null) pinnedDrawable = res.getDrawable(R.drawable.pin_progress_pinned);
		// Registering the view as callback lets the drawables ask it to redraw themselves.
		pinnedDrawable.setCallback(this);

		if (unpinnedDrawable == null) unpinnedDrawable = res.getDrawable(R.drawable.pin_progress_unpinned);
		unpinnedDrawable.setCallback(this);

		shadowDrawable = res.getDrawable(R.drawable.pin_progress_shadow);
		shadowDrawable.setCallback(this);

		shadowWidth = shadowDrawable.getIntrinsicWidth();
		innerSize = res.getDimensionPixelSize(R.dimen.pin_progress_inner_size);

		circlePaint = new Paint();
		circlePaint.setColor(circleColor);
		circlePaint.setAntiAlias(true);

		progressPaint = new Paint();
		progressPaint.setColor(progressColor);
		progressPaint.setAntiAlias(true);
	}

	public int getMax()
	{
		return max;
	}

	public void setMax(int max)
	{
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress)
	{
		// Positive values are raised by one and capped at max, so with max 100 a value of 50
		// stores 51 and 100 stores 100; zero and negatives are stored unchanged.
		if(progress > 0) {
			this.progress = Math.min(progress + 1, max);
		}else
			this.progress  = progress;
		invalidate();
	}

	public int getProgress()
	{
		return progress;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// A square of the shadow's intrinsic width, adjusted by resolveSize to what the parent
		// allows.
		setMeasuredDimension(
			resolveSize(shadowWidth, widthMeasureSpec),
			resolveSize(shadowWidth, heightMeasureSpec)
		);
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// The drawables are null until init assigns them and stay null in edit mode, so state
		// changes are only forwarded once all three exist.
		if (pinnedDrawable != null && unpinnedDrawable != null && shadowDrawable != null)
		{
			if (pinnedDrawable.isStateful()) pinnedDrawable.setState(getDrawableState());
			if (unpinnedDrawable.isStateful()) unpinnedDrawable.setState(getDrawableState());
			if (shadowDrawable.isStateful()) shadowDrawable.setState(getDrawableState());
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (isInEditMode()) return;

		bounds.set(0, 0, shadowWidth, shadowWidth);
		// Centres the shadow-sized square, e.g. a 60-pixel view with a 40-pixel shadow gets bounds
		// from 10 to 50 on each axis.
		bounds.offset((getWidth() - shadowWidth) / 2, (getHeight() - shadowWidth) / 2);

		// The circle is widened by half a pixel on each side of the inner size, then centred the
		// same way.
		circleRect.set(-0.5f, -0.5f, innerSize + 0.5f, innerSize + 0.5f);
		circleRect.offset((getWidth() - innerSize) / 2, (getHeight() - innerSize) / 2);

		canvas.drawArc(circleRect, 0, 360, true, circlePaint);
		// Starts at the top and sweeps clockwise by whole degrees, so progress 51 of 100 gives
		// 51*360/100 = 183 degrees.
		canvas.drawArc(circleRect, -90, progress * 360 / max, true, progressPaint);

		Drawable drawable = isChecked() ? pinnedDrawable : unpinnedDrawable;
		drawable.setBounds(bounds);
		drawable.draw(canvas);

		shadowDrawable.setBounds(bounds);
		shadowDrawable.draw(canvas);
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		if (isSaveEnabled())
		{
			SavedState state = new SavedState(superState);
			state.max = max;
			state.progress = progress;
			superState = state;
		}
		return superState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// Any other state type is passed straight to the base class, leaving max and progress as
		// they are.
		if (!(state instanceof SavedState))
		{
			super.onRestoreInstanceState(state);
		}
		else
		{
			SavedState ss = (SavedState) state;
			super.onRestoreInstanceState(ss.getSuperState());
			max = ss.max;
			progress = ss.progress;
		}
	}

	public static class SavedState extends BaseSavedState
	{
		private int max;
		private int progress;

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		private SavedState(Parcel in)
		{
			super(in);
			// Read in the same order writeToParcel writes, progress then max; changing one side
			// alone would swap the values.
			progress = in.readInt();
			max = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(progress);
			out.writeInt(max);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>()
			{
				public SavedState createFromParcel(Parcel in)
				{
					return new SavedState(in);
				}

				public SavedState[] newArray(int size)
				{
					return new SavedState[size];
				}
			};
	}
}
