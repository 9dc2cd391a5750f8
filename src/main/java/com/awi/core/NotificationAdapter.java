/*
 * Shows a list of NotificationItem in a list view, one platform two-line row per item: the message
 * on top and the time it was received below. The list is kept by reference and read on each call,
 * so the caller's changes show on the next redraw.
 */
package com.awi.core;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists notifications, message over time of receipt. The item id is the notification's id.
 */
public class NotificationAdapter extends BaseAdapter {

	LayoutInflater inflater;
	ArrayList<NotificationItem> items;

	public NotificationAdapter(Context context, ArrayList<NotificationItem> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public NotificationItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id that notifications gives the item on save or read; an item never saved
		// reports 0.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled view is offered; a recycled row is reused by
			// overwriting both texts below.
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		NotificationItem item = items.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getMsg());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(
				DateFormat.getDateTimeInstance().format(new Date(item.getTimestamp())));
		return convertView;
	}
}
