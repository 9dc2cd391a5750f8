package com.garlalin.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

/**
 * The interstitial's image ad. It takes clicks only while its dialog is showing, so a second tap
 * after the dialog closed opens nothing.
 */
final class ClickableImageView extends ImageView {
	private Dialog dialog;

	ClickableImageView(Dialog dialog, Context context) {
		super(context);
		this.dialog = dialog;
		setClickable(true);
	}

	@Override
	public boolean performClick() {
		return dialog.isShowing() && super.performClick();
	}
}
