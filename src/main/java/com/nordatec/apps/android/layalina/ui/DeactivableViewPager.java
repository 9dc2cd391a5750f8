/*
 * Wraps ViewPager so that paging by touch can be switched off. While the flag is false, both touch
 * hooks return false without calling the superclass, so swipes are neither taken from the children
 * nor used to turn pages.
 */
package com.nordatec.apps.android.layalina.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by touch can be switched off.
 */
public class DeactivableViewPager extends ViewPager {

	boolean pagingEnabled = true;

	public DeactivableViewPager(Context context) {
		super(context);
	}

	public DeactivableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With paging off, super never sees the event, and returning false leaves every touch to
		// the children.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
