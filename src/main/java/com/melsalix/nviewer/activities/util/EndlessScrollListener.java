package com.melsalix.nviewer.activities.util;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end. Page 0 is taken to be loading
 * when the listener is set; a page counts as loaded once the list has grown. A page that adds no
 * rows (the end of the list) keeps the listener waiting, so no further page is asked for.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	private static final int VISIBLE_THRESHOLD = 5;
	private int currentPage = 0;
	private int previousTotal = 0;
	private boolean loading = true;

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A shorter list means it was reloaded from page 0.
		if (totalItemCount < previousTotal) {
			currentPage = 0;
			previousTotal = totalItemCount;
			loading = (totalItemCount == 0);
		}
		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
		}
		if (!loading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
			loading = true;
			currentPage++;
			onLoadMore(currentPage, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
