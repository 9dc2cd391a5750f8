/*
 * Shows the events returned by dataAccess.getUserEvents in a list of two-column rows. It fetches
 * them 20 at a time on a worker thread and appends each new page when the list is scrolled to its
 * end. fetchEvents posts each reply back through the handler; displayEvents handles the first page
 * and showMoreEvents later ones. Both of them advance start and set searching, which decides
 * whether the scroll listener may fetch again. updateContent clears everything through reset and
 * fetches again. Cell taps, edit icons and the new-event button are forwarded to the hosting
 * activity. initialize must run before any fetch, because it creates the handler, footer and
 * adapter.
 */
package com.nordatec.apps.android.layalina.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.base.BaseFragment;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.garlalin.androidsdk.banners.ZedoCustomBanner;
import com.garlalin.androidsdk.banners.ZedoStaticBanner;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentUserEvents extends BaseFragment implements View.OnClickListener {

	
	LinearLayout footer = null;
	LayoutInflater layoutInflater;
    ArrayList<LayalinaData> arrayEvents;
    ListView lvEvents;
    DualEventAdapter adapter;
    DataAccess dataAccess;
    OnFragmentEventListener listener;
    Handler handler;
    LinearLayout llNewEvent, llBanner;
    /**
     * Count from the latest reply's "count" entry, or -1 when the reply had none; compared with
     * arrayEvents.size() to tell whether more pages remain.
     */
    int totalCount = -1;
    
    final int itemsPerPage = 20;
    /**
     * Offset passed to getUserEvents; advanced by itemsPerPage once a page is shown and not yet
     * complete, and set back to 0 by reset.
     */
    int start = 0;
    /**
     * True while a fetch is pending or when every event is loaded, which keeps the scroll listener
     * from starting a fetch; starting true means scrolling before the first reply fetches nothing.
     */
    boolean searching = true;
    /**
     * Counts the resets, so that a reply asked for before the last one is dropped.
     */
    int resets = 0;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_events, container, false);
		// Kept so the adapter can inflate its rows later.
		layoutInflater = inflater;
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		try {			
			// initialize has to come first because fetchEvents uses the footer, handler and
			// dataAccess it sets up; any exception here is swallowed, so a failed initialize also
			// skips the fetch.
			initialize();
			
			fetchEvents();
			
		} catch (Exception e) {}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
			
		try {
			listener = (OnFragmentEventListener)activity;
		} catch (ClassCastException e) { 
			throw new ClassCastException(activity.toString()+ " must implement OnActionListener"); 
		}
		
	}
	
	public void updateUIVisibility(final boolean show) {
		// Posting moves the change onto the handler's thread, so this can be called from any
		// thread once initialize has created the handler.
		handler.post(new Runnable() {
			public void run() {
				try {
					getView().setVisibility(show?View.VISIBLE:View.GONE);
				} catch (Exception e) {
					// something went wrong; the view is gone once it has been destroyed
					if (getView() != null)
						getView().setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	void reset() {
		
		// Bumping the counter makes the reply of any fetch still running be ignored when it
		// arrives.
		resets++;
		start = 0;
		
		// getCount turns the null back into an empty list, so the notify below empties the list on
		// screen.
		arrayEvents = null;
		
		adapter.notifyDataSetChanged();
		
		// showMoreEvents may already have removed the footer; removing it first keeps the re-add
		// from adding it twice.
		lvEvents.removeFooterView(footer);

		searching = true;
		
		lvEvents.addFooterView(footer);
	}
	
	void initialize() {
	
		((TextView)getView().findViewById(R.id.tvHeader)).setTypeface(Configuration.getBoldTextTypeFace());
		
		dataAccess = DataAccess.getInstance();
		handler = new Handler();
		
		llNewEvent = (LinearLayout)getView().findViewById(R.id.llNewEvent);
		lvEvents = (ListView)getView().findViewById(R.id.lvEvents);
		
		lvEvents.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		        // Fetches the next page when the last row, footer included, is on screen and
		        // nothing is pending. For example, 10 rows plus footer gives 11 items; with first
		        // visible 5 and 6 visible, 5+6 == 11.
		        if (firstVisibleItem+visibleItemCount == totalItemCount && !searching)
		        {
		        	try {
		        		fetchEvents();
		        	} catch (Exception e) {}
		        }
		        
			}
		});

        // Add footer progress view to the list
        ProgressBar pb = new ProgressBar(getActivity().getApplicationContext());
        LinearLayout.LayoutParams paramsPb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        footer = new LinearLayout(getActivity().getApplicationContext());
        footer.setGravity(Gravity.CENTER);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.addView(pb, paramsPb);
        
        ListView.LayoutParams params = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT);
        footer.setPadding(5, 5, 5, 5);
        footer.setLayoutParams(params);

        adapter = new DualEventAdapter();

        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        lvEvents.addFooterView(footer);
        lvEvents.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        llNewEvent.setOnClickListener(this);
        
        // Zedo banner
		llBanner = (LinearLayout)getView().findViewById(R.id.llBanner);
		final ZedoCustomBanner zedoBanner = new ZedoCustomBanner(getActivity());
		zedoBanner.setBackgroundColor(Color.TRANSPARENT);
		// The banner reloads every 15 seconds and hides itself when no ad is served.
		zedoBanner.setAutoRefreshIntervalInSeconds(15);
		zedoBanner.setZedoBannerListener(new ZedoStaticBanner.ZedoBannerListener() {
			@Override
			public void onNoAdsAvailable() {
				zedoBanner.hide();
			}
		});
		
		llBanner.addView(zedoBanner);

		zedoBanner.displayAd(Configuration.ZEDO_BANNER_TAG);

	}

	@Override
	public void onDestroyView() {
		
		// Remove the banner
		try {
			// The try covers a null llBanner left by a failed initialize.
			llBanner.removeAllViews();
		} catch (Exception e) {}
		
		super.onDestroyView();
	}

	@Override
	public void updateContent() {
		// Tells fragment to update content after receiving new
		// content intent or such.
		handler.post(new Runnable() {
			public void run() {
				reset();
				fetchEvents();
			}
		});
	}
	
    void fetchEvents() {    	
    	
    	// Set at once so that scrolling cannot start a second, overlapping request for the same
    	// page.
    	searching = true;
    	
		// Show loading mark
    	footer.setVisibility(View.VISIBLE);
    	// Snapshot of the reset count at request time; the posted reply compares it with the
    	// current field.
    	final int resets = this.resets;
    	    	
        Thread threadFetchEvents = new Thread(new Runnable() {
        	public void run() {
        		
        		try {
        			
	        		// Runs on the worker thread and reads start when the thread runs; the map
	        		// carries the list under "array" and, optionally, the total under "count".
	        		final HashMap<String, Object>mapResults = dataAccess.getUserEvents(start, itemsPerPage);
	        		
	        		@SuppressWarnings("unchecked")
					final ArrayList<LayalinaData>arrayNew = (ArrayList<LayalinaData>)mapResults.get("array");
	
	    			// The reply goes back to the handler's thread because arrayEvents and the
	    			// views are changed only there.
	    			handler.post(new Runnable() {
	    				public void run() {
	    					
	    					try {
	    						// A reply asked for before the last reset is dropped, its count too.
	    						if (resets != FragmentUserEvents.this.resets)
	    							return;
	    						
	    						if (mapResults.containsKey("count")) 
	    							totalCount = (Integer)mapResults.get("count");
	    						else
	    							totalCount = -1;
	    	
		                		// A null or empty list counts as the first page and is replaced
		                		// outright, even when arrayNew is null; displayEvents then shows
		                		// the no-connection message.
		                		if (arrayEvents == null || arrayEvents.size() == 0)
	    							{
		                				// First view
				    					arrayEvents = arrayNew;
				    					displayEvents();		
			    					}
		                		else
		                		{
		                			// Pagination
		                			if (arrayNew != null)
		                			{
		                				// Later pages are appended, so adapter positions of
		                				// earlier events stay the same.
		                				arrayEvents.addAll(arrayNew);
		                				showMoreEvents();	
		                			}
		                			else
		                			{
		                				// Fetching more items caused error
		                				showMoreEvents();	
		                				
		                			}
			                				
		                			
		                		}
		                		
			                } catch (Exception e) {}

	    				}
	    			});
		
        		
        		} catch (Exception e) {
                	// Something went wrong
        		}
        		         		
        	}
        });
        
        threadFetchEvents.start();

    }
    
    /**
     * The work is posted again, so it runs after the current handler task. A null list, or an
     * empty one with no count, hides the footer, keeps searching true so scrolling stops fetching,
     * and asks the activity for the no-connection message.
     */
    void displayEvents() {
    	
		handler.post(new Runnable() {
			public void run() {
				
				try {
	
					searching = false;
	    			
					if (arrayEvents == null || (arrayEvents.size() == 0 && totalCount == -1)) {
	    				// No events found here
	    				footer.setVisibility(View.INVISIBLE);
	    				searching = true;
	    				
	    				listener.onDisplayMessage(R.string.message_no_internet);

	    			}
	    			else
	    			{
	    				// Show load more only when there is more than the max count
	    				if (arrayEvents.size() < totalCount)
	    				{
	                		footer.setVisibility(View.VISIBLE);
	                		
	                		searching = false;
	                		
	    					// Notify that we finished displaying events, search next page
		    	    		start = start + itemsPerPage;

	                	}
	                	else
	                	{
	                		// GONE rather than removed here, unlike showMoreEvents.
	                		footer.setVisibility(View.GONE);
	                		
	                		searching = true;
	                		// no need to search anymore, we have all
	                	}
	    				
	    			}
	    			
	    			adapter.notifyDataSetChanged();
    			
				} catch (Exception e) {}
			}
		});
    	
    }
    
    /**
     * Same paging decision as displayEvents, but when all events are loaded the footer is removed
     * from the list. The first visible position and its pixel offset are saved before the refresh
     * and restored after it, so the list does not jump when rows are appended.
     */
    void showMoreEvents() {
    	
		handler.post(new Runnable() {
			public void run() {
				
				try {

	    				// Show load more only when there is more than the max count
	    				if (arrayEvents.size() < totalCount)
	    				{
	                		footer.setVisibility(View.VISIBLE);
                		
		                	searching = false;
		                	
		                	// Notify that we finished displaying events, search next page
			            	start = start + itemsPerPage;

			            	}
			            	else
			            	{
			            		footer.setVisibility(View.GONE);
			            		lvEvents.removeFooterView(footer);

			            		searching = true;
			            	}
	
	    			
	    			// save index and top position
	    	         int index = lvEvents.getFirstVisiblePosition();
	    	         View v = lvEvents.getChildAt(0);
	    	         // Offset of the topmost child from the list's top edge, or 0 when no child is
	    	         // laid out.
	    	         int top = (v == null) ? 0 : v.getTop();
	    	         
	    	         adapter.notifyDataSetChanged();
	    	         	    	         
	    	         lvEvents.setSelectionFromTop(index, top);
    			
				} catch (Exception e) {}
    			
				
			}
		});
    	
    }
    
    void gotoEvent(LayalinaData event) {

		listener.onEventSelected(event);
    	
    }
    
	@Override
	public void onClick(View v) {
		
		// rlContentLeft falls through to rlContentRight, so both cells open the event that getView
		// stored in their tag; the case then falls through into default, which only breaks.
		switch (v.getId()) {
		case R.id.llNewEvent:
			// request to display new event page
			listener.onCreateNewEvent(true);
			break;
		case R.id.rlContentLeft:
			
		case R.id.rlContentRight:
			// request to display event page
		
			try {
				LayalinaData event = (LayalinaData)v.getTag();
				gotoEvent(event);
			} catch (Exception e) {}

			
		default:
			break;
		}
		
	}


	/**
	 * Each row shows two events, so getCount is the number of events divided by two, rounded up: 5
	 * events give 3 rows, 4 give 2.
	 */
	class DualEventAdapter extends BaseAdapter {

    	/**
    	 * Index being bound, shared by all getView calls.
    	 */
    	int item = 0;
    	/**
    	 * Every row is given a height of half the screen width.
    	 */
    	AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Configuration.getScreenWidth() / 2);

		public DualEventAdapter() {}

		@Override
		public int getCount() 
		{
			// Rebuilds a null list as an empty one, which is what makes reset's null safe for
			// binding.
			if (arrayEvents == null) arrayEvents = new ArrayList<LayalinaData>();
			
			int size = arrayEvents.size();
			if (size % 2 == 0)
				size /= 2;
			else
				size = size / 2 + 1;
			
			return size;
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
		public View getView(int position, View convertView, ViewGroup parent) {
						    	
			ViewHolder holder;
	        View v = convertView;
	        
	        if (v == null)
	        {
	        	
            	// Inflated without a parent, which is why the layout params are set below on every
            	// bind.
            	v = layoutInflater.inflate(R.layout.row_dual_data_with_edit, null);
		        
	            holder = new ViewHolder();
	            
	            holder.tvLeft = (TextView)v.findViewById(R.id.tvTitleLeft);
	            holder.tvRight = (TextView)v.findViewById(R.id.tvTitleRight);
	            
	            holder.ivLeft = (ImageView)v.findViewById(R.id.ivPhotoLeft);
	            holder.ivRight = (ImageView)v.findViewById(R.id.ivPhotoRight);
	            
	            holder.rlLeft = (RelativeLayout)v.findViewById(R.id.rlContentLeft);
	            holder.rlRight = (RelativeLayout)v.findViewById(R.id.rlContentRight);
	            
	            holder.ivEditLeft = (ImageView)v.findViewById(R.id.ivEditLeft);
	            holder.ivEditRight = (ImageView)v.findViewById(R.id.ivEditRight);
	            
	            holder.tvLeft.setMaxLines(2);
	            holder.tvLeft.setEllipsize(TextUtils.TruncateAt.END);
	            
	            holder.tvRight.setMaxLines(2);
	            holder.tvRight.setEllipsize(TextUtils.TruncateAt.END);
	            
	            holder.tvRight.setTypeface(Configuration.getNormalTextTypeFace());
	            holder.tvLeft.setTypeface(Configuration.getNormalTextTypeFace());


	            v.setTag(holder);
            
	        }
	        else {
	        	holder = (ViewHolder)v.getTag();
	        }
	        	        
	        v.setLayoutParams(params);
	        
	        // Right
	        try
	        {
		        // The slot labelled Right takes the even index and Left the odd one: row 2 shows
		        // events 4 and 5, and with 5 events its Left slot is hidden.
		        item = position * 2;
		        
		        // Out-of-range slots are made INVISIBLE rather than GONE, so the one event in a
		        // half-filled last row keeps its half width.
		        if (item > arrayEvents.size() - 1) {
		        	// hide for now
		        	holder.rlRight.setVisibility(View.INVISIBLE);
		        }
		        else 
		        {	
		        	final LayalinaData event = arrayEvents.get(position * 2);
		        	String title = event.getTitle();
					String photoUrl = event.getPhoto();
		        	
					holder.tvRight.setText(event != null ? Html.fromHtml(title) : "");
					
					// A recycled cell gets a fresh thumbnail load for the new event's photo.
					if (photoUrl != null)
						dataAccess.displayPhoto(photoUrl, Configuration.PHOTO_SIZE.THUMBNAIL, holder.ivRight);
					else // no address: the recycled cell's earlier load is cancelled and its photo cleared
						ImageLoader.getInstance().displayImage(null, holder.ivRight);
					
		        	holder.rlRight.setVisibility(View.VISIBLE);
		        	// The tag is what onClick reads to find the event.
		        	holder.rlRight.setTag(event);
		        	holder.rlRight.setOnClickListener(FragmentUserEvents.this);
		        	 
		        	// A new listener on each bind makes a recycled row edit the event bound to it
		        	// now, not the one it showed before.
		        	holder.ivEditRight.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								listener.onEditEvent(event);
							} catch (Exception e) {}
						}
					});
		        	
		        }
		        
	        }
	        catch (Exception e)
	        {
	        	// Any failure while binding hides the slot instead of showing stale content.
	        	holder.rlRight.setVisibility(View.INVISIBLE);
	        }
	        
	        
	        // Left
	        
	        try 
	        {
		        item = position * 2 + 1;
		        if (item > arrayEvents.size() - 1) {
		        	// hide for now
		        	holder.rlLeft.setVisibility(View.INVISIBLE);
		        }
		        else 
		        {
		        	
		        	final LayalinaData event = arrayEvents.get(position * 2 + 1);
		        	String title = event.getTitle();
					String photoUrl = event.getPhoto();
		        	
					holder.tvLeft.setText(event != null ? Html.fromHtml(title) : "");
					
					if (photoUrl != null)
						dataAccess.displayPhoto(photoUrl, Configuration.PHOTO_SIZE.THUMBNAIL, holder.ivLeft);
					else
						ImageLoader.getInstance().displayImage(null, holder.ivLeft);
	            	
		        	holder.rlLeft.setVisibility(View.VISIBLE);
		        	holder.rlLeft.setTag(event);
		        	holder.rlLeft.setOnClickListener(FragmentUserEvents.this);
		        	
		        	holder.ivEditLeft.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								listener.onEditEvent(event);
							} catch (Exception e) {}
						}
					});
		        	
		        }
	        }
	        catch (Exception e)
	        {
	        	holder.rlLeft.setVisibility(View.INVISIBLE);
	        }
	                
			return v;
		}
		
	    
	    /**
	     * Caches each row's child views, so recycled rows skip findViewById.
	     */
	    class ViewHolder 
        {

			TextView tvLeft, tvRight;
            ImageView ivLeft, ivRight, ivEditLeft, ivEditRight;	            
            RelativeLayout rlLeft, rlRight;

        }
    	
		
	}
	
}
