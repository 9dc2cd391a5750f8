package com.nordatec.apps.android.layalina.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.nordatec.apps.android.layalina.fragments.FragmentHome;

import java.util.ArrayList;

/**
 * Adapter used to keep the events and articles in a cyclic list.
 * It reports an practically unlimited number of items and maps every
 * position back onto the wrapped adapter.
 */
public class CircularListAdapter extends BaseAdapter {

	private FragmentHome.HomeDataAdapter baseAdapter;
	private int itemsCount;
	private int middle = 0;

	public CircularListAdapter(FragmentHome.HomeDataAdapter adapterArticles) {
		if (adapterArticles == null) {
			throw new IllegalArgumentException("baseAdapter cannot be null.");
		}
		baseAdapter = adapterArticles;
		itemsCount = baseAdapter.getCount();

		// With an empty wrapped adapter, middle stays 0.
		if (itemsCount != 0) {
			// start near the middle of the range, on a position that maps to the first item
			// i.e: adapter.getView[position % itemsCount]
			middle = Integer.MAX_VALUE / 2;
			// Worked example: Integer.MAX_VALUE / 2 = 1073741823. With 5 items, 1073741823 % 5 =
			// 3, so middle becomes 1073741820, and 1073741820 % 5 == 0 maps to item 0.
			middle = middle - (middle % itemsCount);
		}
	}

	/**
	 * Update data
	 * @param arrayData
	 *            the data to be updated
	 */
	public void updateContent(ArrayList<LayalinaData> arrayData) {
		baseAdapter.updateContent(arrayData);
	}

	public int getMiddle() {
		return middle;
	}

	@Override
	public int getCount() {
		// With no items the list has no rows; otherwise the reported count never changes with the
		// data. Every position is folded back onto the real items with position % itemsCount.
		return itemsCount == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (itemsCount != 0) {
			return baseAdapter.getView(position % itemsCount, convertView, parent);
		}
		// With no items, no view is produced.
		return null;
	}

	@Override
	public Object getItem(int position) {
		return baseAdapter.getItem(position  % itemsCount);
	}

	@Override
	public long getItemId(int position) {
		return baseAdapter.getItemId(position  % itemsCount);
	}

	public int getItemHeight() {
		return baseAdapter.getItemHeight();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return baseAdapter.areAllItemsEnabled();
	}

	@Override
	public int getItemViewType(int position) {
		return baseAdapter.getItemViewType(position % itemsCount);
	}

	@Override
	public int getViewTypeCount() {
		return baseAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return baseAdapter.isEmpty();
	}

	@Override
	public boolean isEnabled(int position) {
		return baseAdapter.isEnabled(position % itemsCount);
	}

	@Override
	public void notifyDataSetChanged() {
		baseAdapter.notifyDataSetChanged();
		// The size is re-read after the wrapped adapter is notified and before our own observers
		// are. Views rebuilt on that notification then wrap by the new size.
		itemsCount = baseAdapter.getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		baseAdapter.notifyDataSetInvalidated();
		super.notifyDataSetInvalidated();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return baseAdapter.getDropDownView(position % itemsCount, convertView, parent);
	}

	@Override
	public boolean hasStableIds() {
		return baseAdapter.hasStableIds();
	}
}
