/*
 * RecyclerView holder that keeps its item view as type T, along with the parent it was created
 * for.
 */
package pm.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * T: Type of the view
 */
public class GenericViewHolder<T> extends RecyclerView.ViewHolder {

	private T itemView;

	private ViewGroup parentView;

	public GenericViewHolder(View itemView, ViewGroup parentView) {
		super(itemView);
		// The cast is unchecked, so a wrong T surfaces as a ClassCastException where getItemView's
		// result is used.
		this.itemView = (T) itemView;
		this.parentView = parentView;
	}

	public T getItemView() {
		return itemView;
	}

    public ViewGroup getParentView() {
        return parentView;
    }
}
