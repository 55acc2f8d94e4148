/*
 * Watches a RecyclerView laid out by a LinearLayoutManager and calls onLoadMore when the user
 * nears the end of the loaded items. It tracks the last seen item count and a loading flag: a load
 * is requested once, and no further request is made until the item count grows.
 */
package pm.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

	private int visibleThreshold = 5;

	private final LinearLayoutManager layoutManager;

	private int currentPage = 0;

	private int previousTotal = 0;

	private boolean loading = true;

	private int startingPage = 0;

	public EndlessScrollListener(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	private int visibleItemCount;
	private int totalItemCount;
	private int firstVisibleItem;

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

		visibleItemCount = layoutManager.getChildCount();
		totalItemCount = layoutManager.getItemCount();
		firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

		// A shrinking count means the data was replaced, so paging restarts from startingPage. An
		// empty list re-arms loading, so the first growth counts as page one.
		if (totalItemCount < previousTotal) {
			this.currentPage = this.startingPage;
			this.previousTotal = totalItemCount;
			if (totalItemCount == 0) {
				this.loading = true;
			}
		}

		if (loading) {
			if (totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
				currentPage++;
			}
		}

		// Example: with 20 items, 6 visible and the first visible at 10, the test is 14 <= 15, so
		// with page 1 loaded onLoadMore(2, 20) fires.
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			onLoadMore(currentPage + 1, totalItemCount);
			loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

	}
}
