/*
 * Runnable that lets a posted task return the host's MRAID web view to its default state.
 */
package com.garlalin.androidsdk.mraid;

import com.garlalin.androidsdk.mraid.MraidWebView.MraidWebViewHost;

final class ResetStateRunnable implements Runnable {
	private MraidWebViewHost owner;

	ResetStateRunnable(MraidWebViewHost owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.mraidWebView.resetToDefaultState();
	}
}
