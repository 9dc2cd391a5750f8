package com.nordatec.apps.android.layalina.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.ref.WeakReference;

/**
 * 
 * ListView that automatically scrolls its content
 * 
 * 
 */
public class ScrollingListView extends ListView implements AbsListView.OnScrollListener {

	public ScrollingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setOnScrollListener(this);
	}

	public ScrollingListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnScrollListener(this);
	}

	public ScrollingListView(Context context) {
		super(context);

		setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private Marquee marquee = null;

	private double scrollMultiplier = 1;

	/**
	 * Scrolls ListView by some pixels
	 * 
	 * @param pixels
	 *            > 0 will scroll ListView up<br>
	 *            < 0 will scroll ListView down
	 */
	public void scrollListBy(double pixels) {

		// Scrolls by re-anchoring the first visible item with its top shifted; with no children
		// nothing happens.
		int position = getFirstVisiblePosition();

		View v = getChildAt(0);

		if (v != null) {
			int y = v.getTop();

			// The compound assignment truncates toward zero, e.g. top -10 plus 0.5 × -3 gives
			// -11.5, stored as -11.
			y += (scrollMultiplier * pixels);

			setSelectionFromTop(position, y);

			invalidate();
		}

	}

	/**
	 * Default is set to <b>1</b> <br>
	 * to <b>reverse </b> it use <b>"-"</b> or<br>
	 * to make the scrolling <b>faster </b> and <b>less responsive</b> use
	 * <b>bigger</b> value<br>
	 * to make the scrolling <b>slower </b> and <b>more responsive</b> use
	 * <b>smaller</b> value
	 * 
	 * @param multiplier
	 */
	public void setScrollMultiplier(double multiplier) {
		// Zero is ignored, so the multiplier can never stop the scrolling.
		if (multiplier != 0) {

			scrollMultiplier = multiplier;
		}
	}

	/**
	 * Starts automatic scrolling of the ListView
	 */
	public void startAutoScroll() {

		if (marquee == null) {
			// The Handler binds to the looper of the thread that first calls this, so start on the
			// UI thread.
			marquee = new Marquee();
		}

		marquee.start();

	}

	/**
	 * Stops automatic scrolling of the ListView
	 */
	public void stopAutoScroll() {
		if (marquee != null) {
			marquee.stop();
			// Dropping the handler resets the carried remainder for the next start.
			marquee = null;
		}
	}

	final class Marquee extends Handler {

		private int messageId = 0;

		/**
		 * Fraction of a pixel carried over to the next tick.
		 */
		private float mRemainder = 0.0f;

		/**
		 * Scroll distance per 33ms tick.
		 */
		private final float mScrollUnit = (20.0f * getContext().getResources()
				.getDisplayMetrics().density) / 33.0f;

		private final WeakReference<ScrollingListView> mView;

		Marquee() {
			mView = new WeakReference<ScrollingListView>(ScrollingListView.this);
			// Ticks are matched by this view's id in handleMessage.
			messageId = mView.get().getId();
		}

		final void start() {
			// A start while running replaces the pending tick, so only one loop runs.
			removeMessages(messageId);
			sendEmptyMessageDelayed(messageId, 0L);
		}

		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == messageId) {
				tick();
			}
		}

		final void stop() {
			removeMessages(messageId);
		}

		final void tick() {
			// At density 2.0 the unit is about 1.21 px: the list moves 1 px per tick, and the 0.21
			// carries until it adds an extra pixel.
			float distance = mScrollUnit + mRemainder;
			int pixels = (int) distance;
			mRemainder = (distance - pixels);

			scrollListBy(-pixels);

			// Reschedules itself every 33 ms until stop() removes the pending message.
			sendEmptyMessageDelayed(messageId, 33L);
		}
	}

}
