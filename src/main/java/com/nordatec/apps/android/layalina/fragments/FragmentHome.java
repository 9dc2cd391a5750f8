/*
 * Shows a home screen with an events list and an articles list that scroll on their own, plus
 * search and notification panels that fade in over them and an ad banner that gives way to a
 * header image when no ad is available. Both lists use the inner HomeDataAdapter wrapped in
 * CircularListAdapter, and they read the fragment's two arrays, which a background thread fills
 * and the main-thread handler publishes. A self-reposting runnable on that handler moves the
 * events list upward, and the scroll listeners keep the articles list at half the events scroll
 * distance; the scrollingEvents flag picks which list leads after a touch. onViewCreated must run
 * its five steps in order, because each later step uses views, the handler or the adapters set by
 * an earlier one. The host activity must implement OnFragmentEventListener.
 */
package com.nordatec.apps.android.layalina.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.base.BaseFragment;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.nordatec.apps.android.layalina.ui.CircularListAdapter;
import com.garlalin.androidsdk.banners.ZedoCustomBanner;
import com.garlalin.androidsdk.banners.ZedoStaticBanner;

import java.util.ArrayList;

/**
 * Home screen fragments that displays Events, Articles, Search and Notification
 * UI 
 *
 */
public class FragmentHome extends BaseFragment implements View.OnClickListener {
	LinearLayout llBanner, llBannerCatfish, llSearch, llNotifications, llHome;
	ListView lvEvents, lvArticles;
	Handler handler;
	/**
	 * The host activity, cast in onAttach; it receives every navigation and selection event from
	 * this screen.
	 */
	OnFragmentEventListener listener;
	View view;
	ImageView ivHeader;
	
	LayoutInflater layoutInflater;
	AbsListView.LayoutParams params;
	
	DataAccess dataAccess;
	
	/**
	 * Both adapters are the same class and differ only in the type that tells getView which
	 * fragment array to read.
	 */
	HomeDataAdapter adapterArticles, adapterEvents;
	CircularListAdapter claArticles, claEvents;
	
	/**
	 * Used three ways: the number of rows per adapter cycle, the number of items requested from
	 * DataAccess, and the millisecond delay before auto-scroll resumes after a scroll stops or a
	 * failed click.
	 */
	final int itemsCount = 50;
	/**
	 * rowHeight is the pixel height of every row, half of the screen width; half is half a row and
	 * is used to sync the two lists.
	 */
	int rowHeight = 0, half = 0;
	
	/**
	 * Pixels added to the events list's top offset on each pass of listScrollingRunnable; the
	 * negative value moves the content upward.
	 */
	private int listScrollDistance = -4;
	
	private int mLastFirstVisibleItem, mLastOffset;
	boolean mIsScrollingUp;
	
	/**
	 * True while the events list leads and the articles list follows; false after the user touches
	 * the articles list, which then leads.
	 */
	private boolean scrollingEvents = true;
	
	ArrayList<LayalinaData> arrayEvents = new ArrayList<LayalinaData>();
	ArrayList<LayalinaData> arrayArticles = new ArrayList<LayalinaData>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {              
        // The inflater is kept so that HomeDataAdapter.getView can inflate rows later.
        view = inflater.inflate(R.layout.fragment_home, container, false);
        layoutInflater = inflater;
        
        return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Any exception in these steps is swallowed, so a failure leaves the remaining steps unrun
		// and the screen partly set up, without a crash.
		try{
			initialize();
	        displayContent();
	        fetchContent();
	        displayHomeImage();
	        initAnimation();
		}catch(Exception ex){}
	}
	
	@SuppressLint("NewApi")
	void initialize(){
		// Created on the main thread, so every runnable the worker threads post here runs on the
		// UI thread and may touch views.
		handler = new Handler();
		dataAccess = DataAccess.getInstance();
		llSearch = (LinearLayout) view.findViewById(R.id.llSearch);
		llNotifications = (LinearLayout) view.findViewById(R.id.llNotifications);
		lvEvents = (ListView) view.findViewById(R.id.lvEvents);
		lvArticles = (ListView) view.findViewById(R.id.lvArticles);
		llHome = (LinearLayout) view.findViewById(R.id.llHome);
		ivHeader = (ImageView) getView().findViewById(R.id.ivHeader);
		
		// Both overlay panels start hidden; displaySearchUI and displayNotificationsUI fade them
		// in on request.
		llSearch.setVisibility(View.GONE);
		llNotifications.setVisibility(View.GONE);
		
		LinearLayout llEvents =  (LinearLayout) view.findViewById(R.id.llEvents);
		llEvents.setOnClickListener(this);
		
		LinearLayout llArticles =  (LinearLayout) view.findViewById(R.id.llArticles);
		llArticles.setOnClickListener(this);
		
		ImageView ivNewEvent = (ImageView) view.findViewById(R.id.ivNewEvent);
		ivNewEvent.setOnClickListener(this);
		
		
		TextView tvTitle = (TextView) view.findViewById(R.id.tvSearchTitle);
		tvTitle.setTypeface(Configuration.getNormalTextTypeFace());
		
		TextView tvEvent = (TextView) view.findViewById(R.id.tvEvent);
		tvEvent.setTypeface(Configuration.getNormalTextTypeFace());
		
		TextView tvArticle = (TextView) view.findViewById(R.id.tvArticle);
		tvArticle.setTypeface(Configuration.getNormalTextTypeFace());
		
		// Rows are half as tall as the screen is wide; for a 720 px wide screen, rowHeight is 360
		// and half is 180.
		rowHeight = Configuration.getScreenWidth() / 2;
		half = rowHeight / 2;
        params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,rowHeight);

        
        
        // The banner refreshes every 5 seconds and lays itself out at forced dimensions.
        final ZedoCustomBanner zedoBanner = (ZedoCustomBanner) this.getView().findViewById(R.id.zedoBanner);
        zedoBanner.setAutoRefreshIntervalInSeconds(5);
        zedoBanner.forceLayoutDimensions(true);
        zedoBanner.setZedoBannerListener(new ZedoStaticBanner.ZedoBannerListener()
		{
            @Override
            public void onNoAdsAvailable()
            {
                // When no ad can be shown, the banner hides and the header image takes its place.
                zedoBanner.hide();
                
                ivHeader.setVisibility(View.VISIBLE);
            }
        });
        
        zedoBanner.displayAd(Configuration.ZEDO_BANNER_HOME_TAG);
        
        // The header stays invisible while an ad may be shown; only the no-ads callback above
        // makes it visible again.
        ivHeader.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onDestroyView() {
		// The self-posting scroll ends with the view; a new view starts it again in initAnimation.
		stopListAnimation();
		
		// Each removal has its own try block, so a failure in one still lets the other run, and
		// super.onDestroyView is always reached.
		try{
			llBanner.removeAllViews();
		}catch(Exception ex){}
		
		try{
			llBannerCatfish.removeAllViews();
		}catch(Exception ex){}
		
		super.onDestroyView();
	}
	
	void displayHomeImage(){
		// Reading the image URL happens off the main thread; only the display call is posted back
		// to the UI thread. A null URL leaves the header as it is.
		new Thread(new Runnable() {
			public void run() {
				final String url = dataAccess.getHomeImageUrl();

				handler.post(new Runnable() {
					@Override
					public void run() {
						try{
							if(url != null){
								dataAccess.displayPhotoOriginal(url, ivHeader);
							}
						}catch(Exception ex){}
					}
				});
				
			}
		}).start();
	}
	
	void fetchContent(){
		// Fresh arrays are installed on the main thread before the worker starts, so the adapters
		// show blank rows until the posted runnable fills them.
		arrayEvents = new ArrayList<LayalinaData>();
		arrayArticles = new ArrayList<LayalinaData>();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				final ArrayList<LayalinaData> tempEvents = dataAccess.getHomeEvents(itemsCount);
				final ArrayList<LayalinaData> tempArticles = dataAccess.getHomeArticles(itemsCount);
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						// The arrays are changed only inside this posted runnable, on the UI
						// thread, where the adapters read them too.
						try{
							if(tempArticles != null){
								arrayArticles.addAll(tempArticles);
								tempArticles.clear();
							}
							
							if(tempEvents != null){
								arrayEvents.addAll(tempEvents);
								tempEvents.clear();
							}
							
							// The adapters read the fragment's arrays directly, so the argument
							// carries nothing; the call only triggers a refresh.
							claArticles.updateContent(null);
							claEvents.updateContent(null);
							
							// Jumps the events list one full cycle forward while keeping its pixel
							// offset, so the same item stays in view; for example, position 1200
							// becomes 1250, and both give 0 modulo 50.
							int index = lvEvents.getFirstVisiblePosition() + itemsCount;
							
							View v = lvEvents.getChildAt(0);
							int offset = (v == null) ? 0 : v.getTop();
							
							lvEvents.setSelectionFromTop(index, offset);
						}catch(Exception ex){}

					}
				});

			}
		}).start();
	}
	
	void displayContent(){
		
        adapterArticles = new HomeDataAdapter(Configuration.DATA_TYPE.article);
		claArticles = new CircularListAdapter(adapterArticles);
        lvArticles.setAdapter(claArticles);
        // Each list starts at the position the circular adapter reports as its middle, with a top
        // offset of 0.
        lvArticles.setSelectionFromTop(claArticles.getMiddle(), 0);
        
        adapterEvents = new HomeDataAdapter(Configuration.DATA_TYPE.event);
        claEvents = new CircularListAdapter(adapterEvents);
        lvEvents.setAdapter(claEvents);
        lvEvents.setSelectionFromTop(claEvents.getMiddle(), 0);

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement OnFragmentEventListener; any other activity causes a
		// ClassCastException when the fragment attaches.
		try {
			listener = (OnFragmentEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionListener");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.llEvents:
			gotoEvents();
			break;
		case R.id.llArticles:
			gotoArticles();
			break;
			
		case R.id.ivNewEvent:
			listener.onCreateNewEvent(true);
			break;
		}
	}
	
	void gotoEvents(){
		try{
			listener.onEventsSelected();
			displaySearchUI(false);
		}catch(Exception ex){}
	}
	
	void gotoArticles(){
		try{
			listener.onArticlesSelected();
			displaySearchUI(false);
		}catch(Exception ex){}
	}
	
	public void closeSearch(){
		displaySearchUI(false);
	}
	
	public void displaySearchUI(boolean show){
		try{
			if(show){
				// This runs only when search is not already open. It stops auto-scroll, shows the
				// panel and closes notifications, so at most one panel is open at a time.
				if(llSearch.getVisibility() != View.VISIBLE){
					stopListAnimation();
					
					llSearch.setVisibility(View.VISIBLE);
					closeNotifications();
					
					Animation fadeInFromTopAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_from_top);
					fadeInFromTopAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {}
						
						@Override public void onAnimationRepeat(Animation animation) {}
						
						// Home content is hidden and the host is told only after the fade-in
						// finishes.
						@Override
						public void onAnimationEnd(Animation animation) {
							llHome.setVisibility(View.GONE);
							listener.onSearchSelected();
						}
					});
					llSearch.startAnimation(fadeInFromTopAnimation);
					llSearch.requestFocus();
				}
			}else{
				// Closing reverses the open: home reappears as the fade-out starts, the panel is
				// removed when it ends, and auto-scroll restarts with no delay.
				if(llSearch.getVisibility() == View.VISIBLE){
					Animation fadeOutToTopAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_to_top);
					fadeOutToTopAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {
							llHome.setVisibility(View.VISIBLE);
						}
						
						@Override public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							llSearch.setVisibility(View.GONE);
							
							startListAnimation(0);
						}
					});
					llSearch.startAnimation(fadeOutToTopAnimation);
				}
			}
		}catch(Exception ex){}
	}
	
	public void closeNotifications(){
		displayNotificationsUI(false);
	}
	
	public void displayNotificationsUI(boolean show){
		try{
			if(show){
				// Mirrors displaySearchUI for the notifications panel, and closes search when it
				// opens.
				if(llNotifications.getVisibility() != View.VISIBLE){
					stopListAnimation();
					
					llNotifications.setVisibility(View.VISIBLE);
					closeSearch();
					
					Animation fadeInFromTopAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_from_top);
					fadeInFromTopAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {}
		
						@Override public void onAnimationRepeat(Animation animation) {}
		
						@Override
						public void onAnimationEnd(Animation animation) {
							llHome.setVisibility(View.GONE);
							listener.onNotificationsSelected();
						}
					});
					llNotifications.startAnimation(fadeInFromTopAnimation);
					llNotifications.requestFocus();
				}
			}else{
				if(llNotifications.getVisibility() == View.VISIBLE){
					Animation fadeOutToTopAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_to_top);
					fadeOutToTopAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {
							llHome.setVisibility(View.VISIBLE);
						}
		
						@Override public void onAnimationRepeat(Animation animation) {}
		
						@Override
						public void onAnimationEnd(Animation animation) {
							llNotifications.setVisibility(View.GONE);
							
							startListAnimation(0);
						}
					});
					llNotifications.startAnimation(fadeOutToTopAnimation);
				}
			}
		}catch(Exception ex){}
	}
	
	
	/**
	 * Start animating the screen after initializing UI
	 */
	void initAnimation(){
		
		// Touch listeners on both lists pause auto-scroll and pick the leading list; scroll
		// listeners keep the two lists in step.
		lvEvents.setOnScrollListener(eventsScrollListener);
        lvArticles.setOnScrollListener(articlesScrollListener);
        lvEvents.setOnTouchListener(listTouchListener);
        lvArticles.setOnTouchListener(listTouchListener);
        
        //not on gingerbread, where the adapter sets click listeners on the photos
        if(!Configuration.isGingerbread()){
	        // Only on non-Gingerbread devices; on Gingerbread, getView attaches click listeners to
	        // the photos instead.
	        lvEvents.setOnItemClickListener(listClickListener);
	        lvArticles.setOnItemClickListener(listClickListener);
        }
        
        // The first auto-scroll starts 600 ms after setup.
        startListAnimation(600);
	}
	
	public void startListAnimation(int delayMS){
		// Removing any pending run first keeps exactly one self-posting chain alive; two chains
		// would double the scroll speed.
		stopListAnimation();
		scrollingEvents = true;
		
		// The articles scroll listener is attached again here because an item click removes it.
		lvArticles.setOnScrollListener(articlesScrollListener);
		handler.postDelayed(listScrollingRunnable, delayMS);
	}
	
	public void stopListAnimation(){
		Log.i("LIST ANIMATION", "stopListAnimation called");
		// Removes every pending post of the runnable, which ends the self-posting chain.
		handler.removeCallbacks(listScrollingRunnable);
	}
	
	// Listeners
	View.OnTouchListener listTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try{
				// A finger going down stops any fling on both lists, because a zero-distance
				// smooth scroll replaces it, and pauses the auto-scroll.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					lvArticles.smoothScrollBy(0, 0);
					lvEvents.smoothScrollBy(0, 0);
					stopListAnimation();
				}
				
				// Whichever list was touched becomes the leader whose scroll listener moves the
				// other list.
				if(v == lvArticles)
					scrollingEvents = false;
				else if(v == lvEvents){
					scrollingEvents = true;
				}
			}catch(Exception ex){}
			
			// Returns false so the list still handles the touch itself for scrolling and clicks.
			return false;
		}
	};
	
	AbsListView.OnScrollListener eventsScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When scrolling settles, the events list leads again and auto-scroll resumes after
			// itemsCount (50) ms.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				scrollingEvents = true;
				
				startListAnimation(itemsCount);
			}
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			
			// Only the leading list's listener moves the other list; otherwise each
			// setSelectionFromTop would feed back into the other listener.
			if(scrollingEvents){
				try{
					View v = lvEvents.getChildAt(0);
					int currentOffset = v.getTop();
					int currentPosition = lvEvents.getFirstVisiblePosition();
					
					int currentFirstVisibleItem = lvEvents.getFirstVisiblePosition() % itemsCount;
					
					if (currentFirstVisibleItem == mLastFirstVisibleItem) {
		                 if (currentOffset > mLastOffset) {
		                         mIsScrollingUp = true;
		                 } else {
		                         mIsScrollingUp = false;
		                 }
		        } else {
		                if (currentFirstVisibleItem > mLastFirstVisibleItem) {
		                        mIsScrollingUp = false;
		                } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
		                        mIsScrollingUp = true;
		                }
		        }
					
					// Halves the offset, rounding away from zero, then adds half a row when the
					// row slot is odd. For example, with rowHeight 360, events position 101 at
					// offset -100 gives articles position 51 at offset -50 + 180 = 130; the scroll
					// distances are 36460 and 18230, a ratio of exactly 2 to 1.
					int otherOffset = (currentOffset / 2) + (currentOffset % 2);
					if(currentFirstVisibleItem % 2 == 1){
						otherOffset += half;
					}
					
					// Rounds half the events position up, so rows 100 and 101 both map to article
					// row 50 or 51, and the offset above supplies the rest of the half-speed
					// distance.
					int otherPosition = (currentPosition / 2) + (currentPosition % 2);
					
					lvArticles.setSelectionFromTop(otherPosition, otherOffset);
					
					mLastOffset = currentOffset;
		            mLastFirstVisibleItem = currentFirstVisibleItem;
				}catch(Exception ex){}
			}

		}
	};
	
	AbsListView.OnScrollListener articlesScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				scrollingEvents = true;
				
				startListAnimation(itemsCount);
			}
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			if(!scrollingEvents){
				
				try{
					View v = lvArticles.getChildAt(0);
					int currentOffset = v.getTop();
					
					int currentFirstVisibleItem = lvArticles.getFirstVisiblePosition();
					
					// The reverse mapping doubles the articles scroll. With the top offset below
					// half, the position doubles, so articles position 51 at offset -130 becomes
					// events position 102 at offset -260: 36980 px against 18490 px. With an
					// offset above half, the position is halved and rounded up instead; with an
					// offset equal to half, the position stays the same.
					int otherPosition = currentFirstVisibleItem;
					if(currentOffset > half){
						otherPosition = (currentFirstVisibleItem / 2) + (currentFirstVisibleItem % 2);
					}else if(currentOffset < half){
						otherPosition = currentFirstVisibleItem * 2;
					}
					
					int otherOffset = 2 * currentOffset;
					
					lvEvents.setSelectionFromTop(otherPosition, otherOffset);
				}catch(Exception ex){}
			}
			
		}

	};
	
	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
			try{
				// The articles scroll listener is removed and auto-scroll stopped so the lists
				// stay still while the host opens the item; startListAnimation attaches the
				// listener again.
				lvArticles.setOnScrollListener(null);
				stopListAnimation();
				
				if(parent == lvArticles){
					// The list position is mapped back to the 50-item cycle to index the data
					// array; for example, position 1273 reads item 23.
					LayalinaData data = arrayArticles.get(position % itemsCount);
					listener.onArticleSelected(data);
				}else if(parent == lvEvents){
					LayalinaData data = arrayEvents.get(position % itemsCount);
					listener.onEventSelected(data);
				}
				scrollingEvents = true;
			}catch(Exception ex){
				// A blank row (fewer items than rows) opens nothing, so the scrolling goes on.
				startListAnimation(itemsCount);
			}
		}
	};
	
	Runnable listScrollingRunnable = new Runnable() {
		@Override
		public void run() {
			try{
				// Each pass moves the events list 4 px upward; the events scroll listener, which
				// runs when the list reports the scroll, keeps the articles list in step.
				int position = lvEvents.getFirstVisiblePosition();
				int offset = lvEvents.getChildAt(0).getTop() + listScrollDistance;
				lvEvents.setSelectionFromTop(position, offset);
				lvEvents.invalidate();
				
				// Posting itself again with no delay repeats the step on every pass of the main
				// message loop until stopListAnimation removes it. If the list has no child yet,
				// the exception ends the chain until the next startListAnimation call.
				handler.post(listScrollingRunnable);
			}catch(Exception ex){}
		}
	};
	
	/**
	 * Serves a fixed 50 rows of one content type. Rows past the end of the loaded array show
	 * blank, and each row reads the fragment's arrays and dataAccess directly.
	 */
	public class HomeDataAdapter extends BaseAdapter{
		Configuration.DATA_TYPE type = Configuration.DATA_TYPE.article;
		public HomeDataAdapter(Configuration.DATA_TYPE type){
			this.type = type;
		}
		
		public int getItemHeight(){
			return rowHeight;
		}
		
		public void updateContent(ArrayList<LayalinaData> arrayData){
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return itemsCount;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup container) {
			View v = convertView;
			ViewHolderHome holder;
			
			if(v == null){
				// The row is inflated without a parent, so it gets explicit list layout params:
				// full width and rowHeight tall.
				v = layoutInflater.inflate(R.layout.row_home_data, null);
				
				v.setLayoutParams(params);
				
				holder = new ViewHolderHome();
				
				holder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
				holder.ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
				holder.vSelector = v.findViewById(R.id.vSelector);
		
				holder.tvTitle.setTypeface(Configuration.getNormalTextTypeFace());
				
				v.setTag(holder);
			}else{
				holder = (ViewHolderHome) v.getTag();
			}
			
			LayalinaData itemData = null;
			
			try{
				
				switch (type) {
				case article:
					// The position is checked against the array size, so an array that is still
					// empty or short yields a blank row, not an exception.
					if(position < arrayArticles.size()){
						itemData = arrayArticles.get(position);
					}
					break;
				case event:
					if(position < arrayEvents.size()){
						itemData = arrayEvents.get(position);
					}
					break;
				default:
					break;
				}
				
				if(itemData != null){
					final String title = itemData.getTitle();
					final String photoUrl = itemData.getPhoto();
					
					holder.tvTitle.setText((title != null) ? title : "");
					
					dataAccess.displayPhoto(photoUrl, Configuration.PHOTO_SIZE.THUMBNAIL, holder.ivPhoto);
					
					holder.tvTitle.setVisibility(View.VISIBLE);
					holder.vSelector.setVisibility(View.VISIBLE);
					
					// On Gingerbread, the photo itself handles clicks and does the same work as
					// listClickListener, using the item captured for this row.
					if(Configuration.isGingerbread()){
						final LayalinaData data = itemData;
						holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try{
									lvArticles.setOnScrollListener(null);
									stopListAnimation();
									
									if(type == Configuration.DATA_TYPE.article){
										listener.onArticleSelected(data);
									}else if(type == Configuration.DATA_TYPE.event){
										listener.onEventSelected(data);
									}
									
									scrollingEvents = true;
								}catch(Exception ex){}
							}
						});
					}
				}else{
					holder.tvTitle.setVisibility(View.INVISIBLE);
					holder.vSelector.setVisibility(View.INVISIBLE);
					// A recycled row keeps no listener of the item it showed before.
					holder.ivPhoto.setOnClickListener(null);
				}
			}catch(Exception ex){
				holder.tvTitle.setVisibility(View.INVISIBLE);
				holder.vSelector.setVisibility(View.INVISIBLE);
			}

			return v;
		}
		
	}

	static class ViewHolderHome{
		TextView tvTitle;
		ImageView ivPhoto;
		View vSelector;
	}
	

	
	AlphaAnimation animAlpha = null;
	/**
	 * Showing cancels any fade-out still running and makes the view visible at once. Hiding fades
	 * the view from opaque to transparent over 200 ms and sets it to GONE at the end, and does
	 * nothing if it is already gone.
	 */
	public void showLayout(boolean show){
		if(show){
			if(animAlpha != null){
				animAlpha.cancel();
			}
			
			getView().setVisibility(View.VISIBLE);
			getView().requestFocus();
			
			Log.i("VISIBILIY", "Visible");
		}else if(!show && getView().getVisibility() != View.GONE){
			animAlpha = new AlphaAnimation(1.0f, 0.0f);
			animAlpha.setDuration(200);
	        animAlpha.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				
				public void onAnimationEnd(Animation animation) {
					getView().setVisibility(View.GONE);
					Log.i("VISIBILIY", "Gone");
				}
			});
			
			
			
	        getView().startAnimation(animAlpha);
		}
	}
}
