/*
 * Shows a single event: title, author, body and main photo come from the event passed to
 * setupEvent, and an ad banner is added to its container. A background thread then loads the full
 * event and posts the result through the handler, which merges photos, tags and a missing body
 * into the same event object. The hosting activity must implement OnFragmentEventListener, because
 * photo viewing and report dialogs are handed to it. HTML bodies are shown with clickable links
 * that are not underlined.
 */
package com.nordatec.apps.android.layalina.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.base.BaseFragment;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.nordatec.apps.android.layalina.ui.ShareLayout;
import com.garlalin.androidsdk.banners.ZedoCustomBanner;
import com.garlalin.androidsdk.banners.ZedoStaticBanner;

import java.io.InputStream;
import java.net.URL;

public class FragmentEvent extends BaseFragment implements Html.ImageGetter {


	/**
	 * Created when the fragment is constructed, so it is bound to that thread's looper. The posts
	 * from the fetch thread and the delayed photo reload both run through it.
	 */
	Handler handler = new Handler();
	OnFragmentEventListener listener;

	TextView tvTitle;
	TextView tvAuthor;
	TextView tvBody;
	ImageView ivPhoto;
	ImageView ivExpandedPhoto;
	LinearLayout llExpandedPhoto;

	ShareLayout shareLayout;

	LinearLayout llPhotoCount;
	TextView tvPhotoCount;
	RelativeLayout rlPhoto;
	LinearLayout llBanner;
	
	LinearLayout llReport;
	
	/**
	 * Must be set through setupEvent before onViewCreated. If it is null, each step that reads it
	 * throws inside its own try block and the views stay unfilled.
	 */
	LayalinaData event = null;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_event, container, false);
		return view;
	}
	
	
	@Override
	public void onViewCreated( View view,  Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// initialize must run first because it binds every view the later steps use. If it throws,
		// the catch below skips all remaining steps without any notice.
		try {

			initialize();
			
			updateReportVisibility();
			displayEvent();
			fetchPhotos();
			

			// swallow clicks on the fragment's root view
			getView().setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View v) {
				
				}
			});
		} catch (Exception e) {
		}
	}


	/**
	 * Stores the reference, not a copy. fetchPhotos later writes photos, tags and body back into
	 * this same object.
	 */
	public void setupEvent(LayalinaData event) {
		this.event = event;
	}

	public LayalinaData getEvent() {
		return this.event;
	}


	void initialize() {

		tvTitle = (TextView) getView().findViewById(R.id.tvTitle);
		tvAuthor = (TextView) getView().findViewById(R.id.tvAuthor);
		tvBody = (TextView) getView().findViewById(R.id.tvBody);
		tvPhotoCount = (TextView) getView().findViewById(R.id.tvCount);
		ivPhoto = (ImageView) getView().findViewById(R.id.ivPhoto);
		ivExpandedPhoto = (ImageView) getView().findViewById(R.id.ivExpandedPhoto);
		llExpandedPhoto = (LinearLayout) getView().findViewById(R.id.llExpandedPhoto);
		llPhotoCount = (LinearLayout) getView().findViewById(R.id.llPhotoCount);
		rlPhoto = (RelativeLayout) getView().findViewById(R.id.rlPhoto);
		shareLayout = (ShareLayout) getView().findViewById(R.id.shareLayout);
		llReport = (LinearLayout) getView().findViewById(R.id.llReport);
		
		tvTitle.setTypeface(Configuration.getBoldTextTypeFace());
		tvBody.setTypeface(Configuration.getNormalTextTypeFace());
		
		tvAuthor.setTypeface(Configuration.getNormalTextTypeFace());

		// The count stays hidden until fetchPhotos finds at least one gallery photo.
		llPhotoCount.setVisibility(View.INVISIBLE);


		final ZedoCustomBanner zedoBanner;
		llBanner = (LinearLayout) getView().findViewById(R.id.llBanner);
		zedoBanner = new ZedoCustomBanner(getActivity());
		zedoBanner.setBackgroundColor(Color.TRANSPARENT); //transparent background
		zedoBanner.setAutoRefreshIntervalInSeconds(Configuration.ZEDO_REFRESH_INT); //set auto refresh for this ad
		// When no ad is available, the banner is hidden instead of showing an empty area.
		zedoBanner.setZedoBannerListener(new ZedoStaticBanner.ZedoBannerListener() {
						
			public void onNoAdsAvailable() {
				// When there are no ads available
				zedoBanner.hide();
			}
		});

		llBanner.addView(zedoBanner);
		zedoBanner.displayAd(Configuration.ZEDO_BANNER_TAG);
		
	}

	@Override
	public void onDestroyView() {
		try {
			// Guarded because llBanner is still null if initialize failed before finding it.
			llBanner.removeAllViews();
		} catch (Exception e) {}
		
		super.onDestroyView();
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnFragmentEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionListener");
		}
	}


	public void updateReportVisibility() {
		try {
			// The view is reset first so that repeated calls never leave an earlier click listener
			// behind. It is shown again only for user-generated events that the current user did
			// not write.
			llReport.setVisibility(View.INVISIBLE);
			llReport.setOnClickListener(null);
			
			if ( !event.isUserAuthor() && event.isUGC()) {
				llReport.setVisibility(View.VISIBLE);

				llReport.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							listener.onDisplayReportDialog(FragmentEvent.this.event.getId(), false, null);
						} catch (Exception e) {}
					}
				});
			} 
		} catch (Exception e) {}
	}

	void fetchPhotos() {
		// The data calls run on this worker thread, and all view changes are posted back through
		// the handler. A null result leaves the screen unchanged.
		Thread fetchThread = new Thread(new Runnable() {


			@Override
			public void run() {

				try {
					
					/**
					 * the author loads the event through the user event call,
					 * everyone else through the public one
					 */
					final LayalinaData fullEvent;
					if (event.isUserAuthor()) {
						fullEvent = DataAccess.getInstance().getUserEvent(event.getId());
					} else {
						fullEvent = DataAccess.getInstance().getEvent(event.getId());
					}

					handler.post(new Runnable() {

						@Override
						public void run() {
							

							try {

								if (fullEvent != null) {
									// set photos and tags
									event.setPhotos(fullEvent.getPhotos());
									event.setTags(fullEvent.getTags());

									// update body if not set
									if (event.getBodyHTML() == null || event.getBodyHTML().isEmpty()) {
										String eventBody = fullEvent.getBodyHTML();
										if (eventBody != null && !eventBody.isEmpty()) {
											event.setBodyHTML(eventBody);
											updateEventBody();
										}
									}

									// main photo
									String photoUrl = event.getPhoto();
									if (photoUrl != null && photoUrl.length() > 0)
										DataAccess.getInstance().displayPhoto(event.getPhoto(), Configuration.PHOTO_SIZE.BIG, ivExpandedPhoto);

									// photos
									int count = event.getGalleryCount();
									if(count > 0){
										tvPhotoCount.setText("1/" + String.valueOf(count));
										llPhotoCount.setVisibility(View.VISIBLE);

										ivPhoto.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												openPhotoViewer();
											}
										});
									}
								}

							} catch (Exception e) {
							}
						}
					});
				} catch (Exception e) {
				}

			}
		});
		fetchThread.start();
	}

	void displayEvent() {

		try {
			String title = event.getTitle();
			// A null title is shown as a single space instead.
			tvTitle.setText(title == null ? " " : title);

			updateEventBody();

			String author = event.getAuthor();
			if (author != null && author.length() != 0) {
				tvAuthor.setVisibility(View.VISIBLE);
				tvAuthor.setText(getString(R.string.by) + ": " + author);
			} else {
				tvAuthor.setVisibility(View.GONE);
			}

			final String photo = event.getPhoto();
			if (photo != null && photo.length() > 0) {

				// load now and once more after a short delay
				DataAccess.getInstance().displayPhoto(photo, Configuration.PHOTO_SIZE.BIG, ivPhoto);

				// The same photo is requested again 400 ms later, after the first request made
				// just above.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						DataAccess.getInstance().displayPhoto(photo, Configuration.PHOTO_SIZE.BIG, ivPhoto);
					}

				}, 400);

			}
			shareLayout.setupData(event);

		} catch (Exception e) {
		}

	}

	void updateEventBody() {
		try {

			String body = event.getBodyHTML();

			if (body != null && body.length() > 0) {
				tvBody.setVisibility(View.VISIBLE);	


				try	{
					// If the cast fails, the catch below sets the plain HTML result, and its links
					// keep their underline.
					Spannable s = (Spannable) Html.fromHtml(body);
						
					// Each link span is removed and replaced with a no-underline span that has the
					// same URL and the same start and end. For example, a link over characters 10
					// to 18 stays over 10 to 18.
					for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
						int start = s.getSpanStart(span);
						int end = s.getSpanEnd(span);
						s.removeSpan(span);
						span = new URLSpanNoUnderline(span.getURL());
						s.setSpan(span, start, end, 0);
					}

					tvBody.setText(s);
				}

				catch (Exception ex){
					tvBody.setText(Html.fromHtml(body));
				}
				// Without this movement method, the link spans are drawn but tapping them does
				// nothing.
				tvBody.setMovementMethod(LinkMovementMethod.getInstance());
			}

			else {
				tvBody.setVisibility(View.GONE);
			}

		}
		catch (Exception e) {
		}

	}

	public interface OnZoomListener {
		public void onAnimationCancel();
		public void onAnimationEnd();
	}
	
	/**
	 * Opens links exactly as URLSpan does and differs only in turning off the underline when
	 * drawn.
	 */
	private class URLSpanNoUnderline extends URLSpan {
	    public URLSpanNoUnderline(String url) {
	        super(url);
	    }

	    @Override public void updateDrawState(TextPaint ds) {
	        super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	    }
	}

	void openPhotoViewer() {
		listener.onDisplayEventPhotos(event);
	}



	@Override
	public Drawable getDrawable(String source) {
		// Level 0 holds a 50x50 placeholder. LoadImage later adds the downloaded bitmap as level 1
		// and switches to it.
		LevelListDrawable d = new LevelListDrawable();
		Drawable empty = getResources().getDrawable(R.drawable.photo_placeholder);
		d.addLevel(0, 0, empty);
		d.setBounds(0, 0, 50, 50);
		new LoadImage().execute(source, d);
		return d;
	}
	
	/**
	 * Expects params[0] to be the image URL string and params[1] to be the LevelListDrawable to
	 * fill.
	 */
	class LoadImage extends AsyncTask<Object, Void, Bitmap> {

		private LevelListDrawable mDrawable;

		@Override
		protected Bitmap doInBackground(Object... params) {
			String source = (String) params[0];
			mDrawable = (LevelListDrawable) params[1];
			Bitmap bitmap = null;
			// Any failure to open or decode leaves the bitmap null, so the drawable keeps its
			// placeholder.
			try (InputStream is = new URL(source).openStream()) {
				bitmap = BitmapFactory.decodeStream(is);

			} catch (Exception e) {
			}
			return bitmap;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {

				BitmapDrawable d = new BitmapDrawable(bitmap);
				mDrawable.addLevel(1, 1, d);
				// The bounds grow from 50x50 to the bitmap's pixel size, for example 640x480.
				mDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				mDrawable.setLevel(1);
				// Setting the same text again makes the TextView lay out and redraw, which picks
				// up the new level and bounds.
				tvBody.setText(tvBody.getText());
			}
		}
	}

}
