package pm.adapters;

import android.widget.AbsListView;

/**
 * The GridView twin of EndlessScrollListener: requests the next page when the end of the grid
 * comes within visibleThreshold items. Pages count from 0 and the first is loaded by the owner:
 * once n pages have arrived, page n is asked for. loading stays true until the item count grows,
 * so each page is requested once.
 */
public abstract class EndlessScrollListener2 implements AbsListView.OnScrollListener {

	private int visibleThreshold = 5;

	private int currentPage = 0;

	private int previousTotal = 0;

	private boolean loading = true;

	private int startingPage = 0;

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A shrinking count means the list was reset, so paging restarts from startingPage.
		if (totalItemCount < previousTotal) {
			this.currentPage = this.startingPage;
			this.previousTotal = totalItemCount;
			if (totalItemCount == 0) {
				this.loading = true;
			}
		}

		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
			currentPage++;
		}

		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			onLoadMore(currentPage, totalItemCount);
			loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
