package com.nordatec.apps.android.layalina.base;

import android.support.v4.app.Fragment;

/**
 * Parent of the application's fragments.
 */
public class BaseFragment extends Fragment {

	/**
	 * Reloads the fragment's content. Nothing to reload by default; fragments with content
	 * override it.
	 */
	public void updateContent() {
	}
}
