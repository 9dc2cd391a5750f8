/*
 * Shows the photos of one LayalinaData event, read from the launching Intent's "event" extra, as
 * swipeable full pages with an "n/total" counter, previous and next arrows, tag chips for each
 * photo, share setup and an optional report dialog. onCreate reads the event, init binds the views
 * and the banner, updateReportVisibility sets up the report button, and displayPhotos attaches
 * PhotosAdapter and a page listener. That order matters because the later steps use views that
 * init looks up. Page changes go through the listener into updatePosition, which refreshes the
 * counter and the ShareLayout for the current photo. Any failure during setup leaves the screen
 * through onBackPressed, which returns RESULT_OK.
 */
package com.nordatec.apps.android.layalina;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.nordatec.apps.android.layalina.data.sharing.ShareProvider;
import com.nordatec.apps.android.layalina.ui.DeactivableViewPager;
import com.nordatec.apps.android.layalina.ui.ShareLayout;
import com.garlalin.androidsdk.banners.ZedoCustomBanner;
import com.garlalin.androidsdk.banners.ZedoStaticBanner;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewerActivity extends Activity implements View.OnClickListener {

	/**
	 * Main-thread Handler; the report dialog and the delayed tag scroll are posted through it so
	 * they run on the UI thread.
	 */
	Handler handler = new Handler();
	LinearLayout llPhotoSource, llCity, llDatePicker, llMessage, llReport;
	RelativeLayout rlDialogContainer;
	ProgressBar pbLoading;
	ImageView ivClose;
	LayalinaData event = null;
	String eventTitle = null, eventBody = null;
	ImageButton ivPrevious, ivNext;
	int initialPosition = 0;
	TextView tvPhotoCount;
	ShareLayout shareLayout;
	
	ArrayList<String> arrayPhotos, arrayTags;
	
	DeactivableViewPager vp;
	
	/**
	 * count caches the photo count for the counter text and the arrow logic; tagMargin starts as 5
	 * and init replaces it with Configuration.getPXSize's result.
	 */
	int count = 0, tagMargin = 5;
	boolean isUserAuthor = false;
	LayoutInflater inflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);
		try{
			// A missing extras bundle, an extra that is not LayalinaData or a null event all land
			// in the catch and close the screen.
			event = (LayalinaData) getIntent().getExtras().get("event");
			arrayPhotos = event.getPhotos();
			// With no photos there is nothing to page through, so the screen closes before any
			// view is bound, and return keeps init from running.
			if(arrayPhotos==null || arrayPhotos.size() == 0){
				onBackPressed();
				return;
			}
			count = arrayPhotos.size();
			arrayTags = event.getTags();
			eventTitle = event.getTitle();
			eventBody = event.getBody();
			isUserAuthor = event.isUserAuthor();
			// init must come first, because updateReportVisibility and displayPhotos both read
			// views that init looks up.
			init();
			updateReportVisibility();
			displayPhotos();
		}catch (Exception e) {
			onBackPressed();
		}
	}
	
	void init(){
		
		// The value is converted in place here, so a second call to init would convert the already
		// converted value again.
		tagMargin = Configuration.getPXSize(tagMargin);
		shareLayout = (ShareLayout) findViewById(R.id.shareLayout);
		vp = (DeactivableViewPager) findViewById(R.id.vp);
		ivPrevious = (ImageButton) findViewById(R.id.ivPrevious);
		ivNext = (ImageButton) findViewById(R.id.ivNext);
		ivClose = (ImageView) findViewById(R.id.ivClose);
		tvPhotoCount = (TextView) findViewById(R.id.tvCount);
		llReport = (LinearLayout) findViewById(R.id.llReport);
		inflater = LayoutInflater.from(getApplicationContext());
		ivClose.setOnClickListener(this);
		// The pager opens on the first photo, so there is nothing before it; the arrows get click
		// handlers only when a second photo exists.
		ivPrevious.setVisibility(View.INVISIBLE);
		if(arrayPhotos.size() > 1){
			ivNext.setVisibility(View.VISIBLE);
			ivPrevious.setOnClickListener(this);
			ivNext.setOnClickListener(this);
		}else
			ivNext.setVisibility(View.INVISIBLE);
		// Fills the counter and the share layout for the first photo before any page change
		// arrives; for example, 4 photos show "1/4".
		updatePosition(0);
		rlDialogContainer = (RelativeLayout) findViewById(R.id.rlDialogContainer);
		llCity = (LinearLayout) findViewById(R.id.llCity);
		llDatePicker = (LinearLayout) findViewById(R.id.llDatePicker);
		llPhotoSource = (LinearLayout) findViewById(R.id.llPhotoSource);
		llMessage = (LinearLayout) findViewById(R.id.llMessage);
		// The dialog container stays hidden until showReportDialog reveals it, and its click
		// listener closes it when tapped.
		rlDialogContainer.setVisibility(View.INVISIBLE);
		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		
		rlDialogContainer.setOnClickListener(this);
		
		// The banner refreshes every 15 seconds and hides itself when its listener reports that no
		// ads are available.
		final ZedoCustomBanner zedoBanner = (ZedoCustomBanner) findViewById(R.id.zedoBanner);
		zedoBanner.setBackgroundColor(0);
		zedoBanner.setAutoRefreshIntervalInSeconds(15);
		zedoBanner.setZedoBannerListener(new ZedoStaticBanner.ZedoBannerListener() {
			
			@Override
			public void onNoAdsAvailable() {
				zedoBanner.hide();
			}
		});

		zedoBanner.displayAd("banner");
	}
	
	public void updateReportVisibility(){
		try{
			// The button is first reset to hidden with no listener, so it becomes tappable only
			// when the condition below holds.
			llReport.setVisibility(View.INVISIBLE);
			llReport.setOnClickListener(null);
			// Reporting is offered only for user-generated content that someone else posted.
			if(!event.isUserAuthor() && event.isUGC()){
				llReport.setVisibility(View.VISIBLE);
				llReport.setOnClickListener(this);
			}
		}catch (Exception e) {
			
		}
	}
	
	public void displayPhotos(){
		try{
			if(arrayPhotos!=null && arrayPhotos.size() > 0){
				PhotosAdapter adapter = new PhotosAdapter();
	    		vp.setAdapter(adapter);
	    		// Subclasses DetailOnPageChangeListener, and the call to super keeps its
	    		// currentPage in step before the arrows and counter are updated.
	    		vp.setOnPageChangeListener(new DetailOnPageChangeListener(){
	    			@Override
	    			public void onPageSelected(int position) {
	    				super.onPageSelected(position);
	    				// Position 0 is checked first. With count 3, position 0 hides previous,
	    				// position 2 hides next, and position 1 shows both.
	    				if(position==0){
	    					ivPrevious.setVisibility(View.INVISIBLE);
	    					ivNext.setVisibility(View.VISIBLE);
	    				}else if(position == count-1){
	    					ivNext.setVisibility(View.INVISIBLE);
	    					ivPrevious.setVisibility(View.VISIBLE);
	    				}else{
	    					ivNext.setVisibility(View.VISIBLE);
	    					ivPrevious.setVisibility(View.VISIBLE);
	    				}
	    				updatePosition(position);
	    			}
	    		});
			}
		}catch (Exception e) {
			
		}
	}
	
	void updatePosition(int position){
		// Positions are zero-based, so position 2 of 5 shows "3/5".
		tvPhotoCount.setText(String.valueOf(position+1) + "/" + String.valueOf(count));
		try{
			// Errors from the share setup, including a position out of range, are swallowed so the
			// counter still updates.
			shareLayout.setupPhoto(arrayPhotos.get(position), eventTitle, eventBody);
		}catch (Exception e) {
			
		}
	}
	
	void displayPhotoTags(String tags, LinearLayout llTags){
		if(tags==null || tags.length() == 0)
			return;
		try{
			// Tags arrive as one comma-separated string; each piece is trimmed, and blank pieces,
			// as in "a,,b", are skipped.
			String[] tagsList = tags.split(",");
				for (int i = 0; i < tagsList.length; i++) {
					try{
					String tag = tagsList[i].trim();
					if(tag.isEmpty())
						continue;
					
					final View viewTag = inflater.inflate(R.layout.photo_tag_box, null, false);
					TextView tvTag = (TextView) viewTag.findViewById(R.id.tvTag);
					tvTag.setText(tag);
					tvTag.setTypeface(Configuration.getNormalTextTypeFace());
					// Each chip is full height, and a left margin of tagMargin pixels separates
					// neighbouring tags.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					params.leftMargin = tagMargin;
					viewTag.setLayoutParams(params);
					viewTag.setTag(tag);

					// Inserting at index 0 reverses the order: for "a,b,c" the row reads c, b, a,
					// with the first tag at the right end.
					llTags.addView(viewTag, 0);
					}catch (Exception e) {
						
					}
				}
		}catch (Exception e) {
			
		}
	}
	
	void showReportDialog(){
		// Posted through handler so the dialog views are changed on the UI thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				int titleId = R.string.report_photo;
				try {
					// The URL is captured when the dialog opens, so the report names that photo
					// even if the pager moves before the user answers.
					final String photoUrl = arrayPhotos.get(vp.getCurrentItem());
					((TextView)llMessage.findViewById(R.id.tvTitle)).setText(titleId);
					((Button)llMessage.findViewById(R.id.btnRetry)).setText(R.string.yes);
					((Button)llMessage.findViewById(R.id.btnHome)).setText(R.string.no);
					((TextView)llMessage.findViewById(R.id.tvTitle)).setTypeface(Configuration.getBoldTextTypeFace());
					((Button)llMessage.findViewById(R.id.btnRetry)).setTypeface(Configuration.getNormalTextTypeFace());
					((Button)llMessage.findViewById(R.id.btnHome)).setTypeface(Configuration.getNormalTextTypeFace());
					// The shared message panel's retry and home buttons are relabelled as yes and
					// no for this dialog.
					llMessage.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The report call runs on its own thread and its errors are ignored;
							// the dialog closes at once without waiting for it.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try{
										DataAccess.getInstance().report(event.getId(), true, photoUrl);
									}catch (Exception e) {
										
									}
								}
							}).start();
							closeDialog();
						}
					});
					llMessage.findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeDialog();
						}
					});

					// The container holds several panels, so the others are hidden and only the
					// message panel shows.
					llPhotoSource.setVisibility(View.INVISIBLE);
					llCity.setVisibility(View.INVISIBLE);
					llDatePicker.setVisibility(View.INVISIBLE);
					pbLoading.setVisibility(View.INVISIBLE);
					llMessage.setVisibility(View.VISIBLE);
					rlDialogContainer.setVisibility(View.VISIBLE);
					rlDialogContainer.requestFocus();
					// The listener is attached again because closeDialog clears it; tapping
					// outside the panel then dismisses the dialog.
					rlDialogContainer.setOnClickListener(PhotoViewerActivity.this);
				} catch (Exception e) {

				}
			}
		});
	}
	
	void closeDialog(){
		// Acts only on a visible dialog, so repeated calls do nothing.
		if(rlDialogContainer.getVisibility() == View.VISIBLE){
			rlDialogContainer.setVisibility(View.INVISIBLE);
			rlDialogContainer.setOnClickListener(null);
		}
	}
	
	@Override
	public void onClick(View v) {
		try{
			// Handles clicks from the close button, the arrows, the report button and the dialog
			// background; any exception in a handler is swallowed.
			switch (v.getId()) {
			case R.id.rlDialogContainer:
				closeDialog();
				break;
			case R.id.llReport:
				showReportDialog();
				break;

			case R.id.ivPrevious:
				// Each arrow moves one page with animation, and the page listener then updates the
				// arrows and the counter.
				vp.setCurrentItem(vp.getCurrentItem()-1, true);
				break;
			case R.id.ivNext:
				vp.setCurrentItem(vp.getCurrentItem()+1, true);
				break;
			case R.id.ivClose:
				onBackPressed();
				break;
			default:
				break;
			}
		}catch (Exception e) {
			
		}
	}
	
	@Override
	public void onBackPressed() {
		// The result is OK whether the user closed the screen or setup failed.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * Builds one page per photo: the photo loaded at BIG size into a zoomable PhotoView, plus its
	 * tags when present.
	 */
	class PhotosAdapter extends PagerAdapter{
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View imageLayout = inflater.inflate(R.layout.image_viewer_photo, null);
			
			PhotoView ivPhoto = (PhotoView) imageLayout.findViewById(R.id.ivPhoto);
			final LinearLayout llTags = (LinearLayout) imageLayout.findViewById(R.id.llTags);
			final HorizontalScrollView svTags = (HorizontalScrollView) imageLayout.findViewById(R.id.svTags);
			
			try{
				String currentPhotoUrl = arrayPhotos.get(position);
				DataAccess.getInstance().displayPhoto(currentPhotoUrl, Configuration.PHOTO_SIZE.BIG, ivPhoto);
				// Tags are matched to photos by index, so with 2 tag strings the photos at
				// position 2 and beyond show no tags.
				if(arrayTags!=null && arrayTags.size()>=position+1){
					String tags = arrayTags.get(position);
					displayPhotoTags(tags, llTags);
					
					// The scroll waits 300 ms so the tag row is laid out before it jumps to the
					// right end, where the first tag sits.
					handler.postDelayed(new Runnable() {						
						@Override
						public void run() {
							svTags.fullScroll(View.FOCUS_RIGHT);
						}
					}, 300);
					
					AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(600);
					svTags.startAnimation(anim);
				}

				container.addView(imageLayout, 0);
			}catch (Exception e) {
				
			}
		
			// The page view itself serves as the key object, which isViewFromObject compares and
			// destroyItem removes.
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		
		@Override
		public int getCount() {
			return arrayPhotos==null ? 0 : arrayPhotos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public float getPageWidth(int position) {
			return super.getPageWidth(position);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Share flows started from this screen receive their results through ShareProvider before
		// the normal handling runs.
		ShareProvider.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Remembers the last selected page so getCurrentPage can return it.
	 */
	public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		private int currentPage;

		// This is called when a new page becomes selected
		@Override
		public void onPageSelected(int position) {
			currentPage = position;
		}

		public final int getCurrentPage() {
			return currentPage;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reports screen start to EasyTracker analytics, paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
