/*
 * Shows the terms text fetched through DataAccess, with a progress bar while waiting. getTerms
 * calls DataAccess.getTerms on a worker thread after a one-second pause and passes termsListener.
 * Both the returned string and any later delivery through the listener reach the TextView through
 * handler on the UI thread. Plain strings are linkified for web URLs, while Spanned terms go
 * through linkifyHtml so that existing links and bare URLs are both clickable.
 */
package com.nordatec.apps.android.layalina;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;

public class TermsActivity extends Activity {

	ImageButton btnBack;
	TextView tvTerms;
	ProgressBar pbLoading;
	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The theme must be set before super.onCreate creates the window; Gingerbread gets the
			// older theme without a title bar.
			if(Configuration.isGingerbread())
				setTheme(android.R.style.Theme_Black_NoTitleBar);
			else
				setTheme(android.R.style.Theme_Holo_NoActionBar);
		} catch (Exception e) {
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_activity);
		try {
			btnBack = (ImageButton) findViewById(R.id.btnBack);
			tvTerms = (TextView) findViewById(R.id.tvTerms);
			pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
			tvTerms.setTypeface(Configuration.getNormalTextTypeFace());
			((TextView)findViewById(R.id.tvHeader)).setTypeface(Configuration.getBoldTextTypeFace());
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			
			getTerms();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows the spinner before the worker thread starts, so it stays visible through the
	 * one-second pause and the fetch.
	 */
	void getTerms(){
		pbLoading.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					Thread.sleep(1000);
				}catch (Exception e) {
				}
				String terms = DataAccess.getInstance().getTerms(termsListener);
				// With removeProgress false, a null or empty returned string leaves the spinner
				// for the listener to clear.
				displayTerms(terms, false);
			}
		}).start();
	}
	
	DataAccess.TermsListener termsListener = new DataAccess.TermsListener() {
		
		@Override
		public void onTermsReceived(String terms) {
			// A delivery through the listener clears the spinner even when the text is empty.
			displayTerms(terms, true);
		}
		
		@Override
		public void onTermsReceived(final Spanned terms) {
			handler.post(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					pbLoading.setVisibility(View.GONE);
					if(terms!=null){
						pbLoading.setVisibility(View.GONE);
						// The Spanned is turned into HTML and parsed back so linkifyHtml can add
						// web links while keeping the original anchors.
						tvTerms.setText(linkifyHtml(Html.toHtml(terms), Linkify.WEB_URLS));
						tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
			});
		}
	};
	
	void displayTerms(final String terms, final boolean removeProgress){
		// Posting with no delay moves the update onto the UI thread, since this method is called
		// from the worker thread.
		handler.postDelayed(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				if(removeProgress){
					pbLoading.setVisibility(View.GONE);
				}
				if (terms != null && terms.length()!=0) {
					pbLoading.setVisibility(View.GONE);
					tvTerms.setText(terms);
					Linkify.addLinks(tvTerms, Linkify.WEB_URLS);
				}
			}
		}, 0);
	}
	
	public static Spannable linkifyHtml(String html, int linkifyMask) {


		Spanned text = Html.fromHtml(html);
		// The existing link spans are collected first because Linkify.addLinks removes URLSpans
		// already present on the buffer.
		URLSpan[] 
				        currentSpans = text.getSpans(0, text.length(), URLSpan.class);

		SpannableString buffer = new SpannableString(text);
		Linkify.addLinks(buffer, linkifyMask);

		for (URLSpan span : currentSpans) {
			int end = text.getSpanEnd(span);
			int start = text.getSpanStart(span);
			// Each original span is restored at its old range, and the links Linkify found stay as
			// well.
			buffer.setSpan(span, start, end, 0);
		}

		return buffer;
	}
}
