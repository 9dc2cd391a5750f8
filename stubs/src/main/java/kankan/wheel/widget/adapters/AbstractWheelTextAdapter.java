/*
 * Stand-in for the kankan wheel widget library, which no registry serves: the base of its text
 * adapters. Each item is a TextView that subclasses may style in configureTextView.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

	protected Context context;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	/** Number of items of the wheel. */
	public abstract int getItemsCount();

	/** Text shown for the item at index. */
	protected abstract CharSequence getItemText(int index);

	/**
	 * Returns the view of the item at index, reusing cachedView when it is a TextView.
	 */
	public View getItem(int index, View cachedView, ViewGroup parent) {
		TextView view = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
		view.setText(getItemText(index));
		configureTextView(view);
		return view;
	}

	/**
	 * Default look of an item: one centred line of dark text.
	 */
	protected void configureTextView(TextView view) {
		int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
		view.setTextColor(Color.DKGRAY);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		view.setGravity(Gravity.CENTER);
		view.setSingleLine(true);
		view.setPadding(0, padding, 0, padding);
	}
}
