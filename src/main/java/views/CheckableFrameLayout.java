/*
 * A frame layout that acts as a Checkable, keeping a flag and showing a selected background only
 * while checked; unchecking removes the background entirely.
 */
package views;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.thebestyou.bestyou.R;

public class CheckableFrameLayout extends FrameLayout implements Checkable
{
	private boolean checked;

	public CheckableFrameLayout(Context context)
	{
		super(context);
	}

	@Override
	public void setChecked(boolean checked)
	{
		this.checked = checked;
		setBackgroundDrawable(checked ? getResources().getDrawable(R.drawable.list_selector_background_selected) : null);
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void toggle()
	{
		// Goes through setChecked so the background follows the flag.
		setChecked(!checked);
	}
}
