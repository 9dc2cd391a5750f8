package com.nordatec.apps.android.layalina.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.TermsActivity;
import com.nordatec.apps.android.layalina.base.BaseFragment;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;

/**
 * Terms of use, shown from the menu as TermsActivity shows them: the stored text first, then the
 * text fetched from the server.
 */
public class FragmentTerms extends BaseFragment {

	TextView tvTerms;
	ProgressBar pbLoading;
	Handler handler;

	public FragmentTerms() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_terms, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			handler = new Handler();
			tvTerms = (TextView) view.findViewById(R.id.tvTerms);
			pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
			tvTerms.setTypeface(Configuration.getNormalTextTypeFace());
			((TextView) view.findViewById(R.id.tvHeader)).setTypeface(Configuration.getBoldTextTypeFace());

			getTerms();
		} catch (Exception e) {
		}
	}

	void getTerms() {
		pbLoading.setVisibility(View.VISIBLE);
		// Loads the terms off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The stored text comes back directly, the fetched one later through the listener.
				String terms = DataAccess.getInstance().getTerms(termsListener);
				displayTerms(terms, false);
			}
		}).start();
	}

	/**
	 * These callbacks arrive off the UI thread; displayTerms posts to the handler.
	 */
	DataAccess.TermsListener termsListener = new DataAccess.TermsListener() {

		@Override
		public void onTermsReceived(String terms) {
			displayTerms(terms, true);
		}

		@Override
		public void onTermsReceived(Spanned terms) {
			displayTerms(terms, true);
		}
	};

	void displayTerms(final CharSequence terms, final boolean removeProgress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (removeProgress) {
					pbLoading.setVisibility(View.GONE);
				}
				if (terms != null && terms.length() != 0) {
					pbLoading.setVisibility(View.GONE);
					if (terms instanceof Spanned) {
						// Styled terms keep their own links, as on TermsActivity.
						tvTerms.setText(TermsActivity.linkifyHtml(Html.toHtml((Spanned) terms), Linkify.WEB_URLS));
						tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
					} else {
						tvTerms.setText(terms);
						Linkify.addLinks(tvTerms, Linkify.WEB_URLS);
					}
				}
			}
		});
	}
}
