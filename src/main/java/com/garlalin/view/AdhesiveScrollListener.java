package com.garlalin.view;

import android.view.View;
import android.widget.AbsListView;

/**
 * Moves the sticky banner out of the way of the list it adheres to: it hides while the list
 * scrolls and shows again, if it holds an ad, once the list is idle.
 */
final class AdhesiveScrollListener implements AbsListView.OnScrollListener {
	private ZedoStickyBanner banner;

	AdhesiveScrollListener(ZedoStickyBanner banner) {
		this.banner = banner;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != SCROLL_STATE_IDLE) {
			banner.setVisibility(View.INVISIBLE);
		} else if (banner.getChildCount() > 0) {
			banner.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
