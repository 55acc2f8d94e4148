/*
 * Receives a single selection, reported by its integer position.
 */
package ui.callbacks;

public interface PositionClickListener{
	public void onPositionSelected(int position);
}
