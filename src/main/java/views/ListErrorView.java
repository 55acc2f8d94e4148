/*
 * An error placeholder whose image and message come either from XML attributes or from setters,
 * and are pushed into an inflated image and text view whenever they change. The message has two
 * sources, a string resource id and a plain string, and each setter clears the other so only one
 * is live.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.res.LibraryR;
import com.thebestyou.bestyou.R;

/** View showing an error image and message in place of a list */
public class ListErrorView extends LinearLayout
{
	private ImageView imageView;

	private TextView textView;

	private int imageResId;

	private int textResId;

	private String text;


	public ListErrorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		inflateView();
	}

	public ListErrorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs);
		inflateView();
	}

	public ListErrorView(Context context)
	{
		super(context);
		inflateView();
	}

	/**
	 * Set the error message text.
	 *
	 * @param text the text
	 */
	public void setErrorMessage(String text)
	{
		// Clearing the resource id matters because updateText prefers a non-zero id over the
		// string.
		textResId = 0;
		this.text = text;
		updateText();
	}

	/**
	 * Set the error message text.
	 *
	 * @param res the text resource id
	 */
	public void setErrorMessageRes(int res)
	{
		textResId = res;
		text = null;
		updateText();
	}

	/**
	 * Set the error message image.
	 *
	 * @param resId the image resource id
	 */
	public void setErrorImage(int resId)
	{
		imageResId = resId;
		updateImage();
	}

	////////////////////////////////////////////////////////////////////////
	// private methods
	////////////////////////////////////////////////////////////////////////

	private void readAttributes(Context context, AttributeSet attrs)
	{
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, LibraryR.styleable.ListErrorView, 0, 0);
		try
		{
			// Absent attributes yield 0, which the update methods treat as not set.
			imageResId = a.getResourceId(R.styleable.ListErrorView_errorImage, 0);
			textResId = a.getResourceId(R.styleable.ListErrorView_errorText, 0);
		}
		finally
		{
			a.recycle();
		}
	}

	private void inflateView()
	{
		// In the layout editor nothing is inflated, leaving both child views null so the update
		// methods do nothing.
		if (!isInEditMode())
		{
			try
			{
				LayoutInflater.from(getContext()).inflate(R.layout.view_list_error, this, true);
			}
			catch (Exception e)
			{
				// On a failed inflation the children stay null, so later setter calls become
				// no-ops rather than crashes.
				return;
			}

			imageView = (ImageView)findViewById(R.id.list_error_view_image);
			textView = (TextView)findViewById(R.id.list_error_view_text);
			updateImage();
			updateText();
		}
	}

	private void updateImage()
	{
		if (imageView != null)
		{
			// An id of 0 leaves whatever image the layout already shows.
			if (imageResId != 0)
			{
				imageView.setImageResource(imageResId);
			}
			invalidate();
			requestLayout();
		}
	}

	private void updateText()
	{
		if (textView != null)
		{
			if (textResId != 0)
			{
				textView.setText(textResId);
			}
			else if (text != null)
			{
				textView.setText(text);
			}
			invalidate();
			requestLayout();
		}
	}
}
