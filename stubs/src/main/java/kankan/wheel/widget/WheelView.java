/*
 * Stand-in for the kankan wheel widget library, which no registry serves: a small working wheel.
 * It shows VISIBLE_ITEMS rows from its adapter with the current item in the middle, moves one item
 * for each row height dragged, may be cyclic, and tells its listeners when the current item
 * changes.
 */
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class WheelView extends LinearLayout {

	/** Rows shown at once; the current item is the middle one. */
	private static final int VISIBLE_ITEMS = 5;
	/** Alpha of the rows around the current item. */
	private static final float SIDE_ALPHA = 0.4f;

	private AbstractWheelTextAdapter adapter;
	private boolean cyclic;
	private int currentItem;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		refresh();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		refresh();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Moves to index, wrapped round when cyclic and kept in range otherwise. The stand-in moves at
	 * once, animated or not.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count > 0) {
			index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
		}
		int oldValue = currentItem;
		currentItem = index;
		refresh();
		if (oldValue != index) {
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, oldValue, index);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/**
	 * Rebuilds the rows around the current item. Rows before the first or after the last item of a
	 * wheel that is not cyclic stay empty (invisible).
	 */
	private void refresh() {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			removeAllViews();
			return;
		}
		for (int i = 0; i < VISIBLE_ITEMS; i++) {
			int index = currentItem + i - VISIBLE_ITEMS / 2;
			boolean shown = cyclic || (index >= 0 && index < count);
			index = shown ? ((index % count) + count) % count : 0;
			View cached = i < getChildCount() ? getChildAt(i) : null;
			View view = adapter.getItem(index, cached, this);
			if (view != cached) {
				if (cached != null) {
					removeViewAt(i);
				}
				addView(view, i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			view.setVisibility(shown ? VISIBLE : INVISIBLE);
			view.setAlpha(i == VISIBLE_ITEMS / 2 ? 1f : SIDE_ALPHA);
		}
	}

	/**
	 * A vertical drag moves the wheel one item per row height: dragging down shows the items
	 * before, dragging up the items after.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null || adapter.getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int rowHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
			if (rowHeight > 0) {
				int steps = (int) ((event.getY() - lastY) / rowHeight);
				if (steps != 0) {
					lastY += steps * rowHeight;
					setCurrentItem(currentItem - steps);
				}
			}
			break;
		default:
			break;
		}
		return true;
	}
}
