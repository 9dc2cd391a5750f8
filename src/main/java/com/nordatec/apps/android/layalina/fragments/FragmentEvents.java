/*
 * Shows a paged two-column list of events with a banner ad, and reports clicks and messages to the
 * hosting activity. Pages of 30 are fetched from DataAccess on a background thread for the offset
 * start and the current country filter. The reply is posted back to the UI handler, where it
 * either replaces the list and goes through displayEvents or is appended and goes through
 * showMoreEvents. Those two methods compare the list size with the server's count to advance
 * start, show or drop the progress footer, and clear searching so that scrolling to the bottom
 * fetches the next page. initialize must run before any fetch, since it creates the handler,
 * footer and adapter the later steps use.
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

public  class FragmentEvents extends BaseFragment implements View.OnClickListener {

	/**
	 * Events loaded so far, in server order; null until the first reply arrives, and the adapter's
	 * getCount swaps a null for an empty list.
	 */
	ArrayList<LayalinaData> arrayEvents;
	DataAccess dataAccess;

	ListView lvEvents;
	LinearLayout llNewEvent;
	LinearLayout llBanner;
	DualEventAdapter adapter;
	Handler handler;
	/**
	 * The hosting activity, cast in onAttach; it receives selected events, new-event clicks and
	 * the no-internet message.
	 */
	OnFragmentEventListener listener;
	LayoutInflater layoutInflater;
	
	public void updateNewEventVisibility(){
		if(dataAccess.isLoggedIn()){
			llNewEvent.setVisibility(LinearLayout.VISIBLE);
		}
		else{
			llNewEvent.setVisibility(LinearLayout.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_events, container, false);
		layoutInflater = inflater;
		
		return v;
	}

	@Override
    public void onViewCreated(View v, Bundle savedInstanceState){
    	super.onViewCreated(v, savedInstanceState);
		
    	// initialize must come first because fetchEvents uses the footer, handler and dataAccess
    	// it sets up; any exception here is swallowed and leaves the list empty.
    	try{
			initialize();
			fetchEvents();
			updateNewEventVisibility();
    	}catch(Exception e){
    		
    	}
    }
    
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnFragmentEventListener, or attaching fails with a
			// ClassCastException that names the activity.
			this.listener = (OnFragmentEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionListener");
		}
	}
	
	
	/**
	 * The filter passed to getEvents; initialize sets it to the "all" filter string.
	 */
	String country = null;
	public void setupFilterCity(String city){
		try{
			// A null city or the current filter is ignored, so reselecting the same city does not
			// restart paging.
			if(city!=null && !city.equals(country)){
				this.country = city;
				//reset and do the request again
				reset();
				fetchEvents();
			}
		}
		catch(Exception e){}
	}
	
	public void updateUIVisibility(final boolean show){
		// Posted to the UI handler so it may be called from any thread; the handler exists only
		// after initialize.
		handler.post(new Runnable(){
			public void run(){
				try{
					getView().setVisibility(show ? View.VISIBLE : View.GONE);
				}
				catch(Exception e){
					// The view is gone once it has been destroyed.
					if(getView() != null)
						getView().setVisibility(View.VISIBLE);
				}
			}
		});
	
	}
	LinearLayout footer = null;
	/**
	 * Total reported by the server; -1 means no count came back, which displayEvents treats as a
	 * failed load when the list is also empty.
	 */
	int totalCount = -1;
	final int itemsPerPage = 30;
	/**
	 * Offset of the next page, advanced by itemsPerPage only after a page arrives and more remain.
	 */
	int start = 0;
	/**
	 * While true, reaching the bottom of the list does not start another fetch.
	 */
	boolean searching = true;
	/** Counts the filter changes, so that a reply asked for before one is dropped. */
	int resets = 0;
	
	void reset(){
		resets++;
		totalCount = -1;
		start = 0;
		arrayEvents = null;
        adapter.notifyDataSetChanged();
        // The footer is removed and added again so it is present even if showMoreEvents already
        // removed it at the end of the previous list.
        lvEvents.removeFooterView(footer);
		searching = true;
        lvEvents.addFooterView(footer);
	}
	
	void initialize() {
		((TextView)getView().findViewById(R.id.tvHeader)).setTypeface(Configuration.getBoldTextTypeFace());
		dataAccess = DataAccess.getInstance();
		handler = new Handler();
		llNewEvent =      (LinearLayout)getView().findViewById(R.id.llNewEvent);
		lvEvents =        (ListView)    getView().findViewById(R.id.lvEvents);

		lvEvents.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScrollStateChanged(AbsListView view,int scrollState){}
			public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount){
				//scrolled to bottom? more events and not during a search
				if(firstVisibleItem + visibleItemCount == totalItemCount && searching == false){
					try{
						fetchEvents();
					}
					catch(Exception e){}
				}
			}
		});
		
		ProgressBar pb = new ProgressBar(getActivity().getApplicationContext());
	    android.widget.LinearLayout.LayoutParams paramsPb =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		footer = new LinearLayout(getActivity().getApplicationContext());
	    footer.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    footer.setOrientation(LinearLayout.VERTICAL);
	    footer.addView(pb, paramsPb);
	    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
	    footer.setPadding(5, 5, 5, 5);
	    footer.setLayoutParams(params);
		adapter = new DualEventAdapter();
        // The footer is added before setAdapter, which older Android versions require for header
        // and footer views.
        lvEvents.addFooterView(footer);
        lvEvents.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        country = getString(R.string.events_filter_all);
		llNewEvent.setOnClickListener(this);
		
	    llBanner = (LinearLayout)getView().findViewById(R.id.llBanner);
		final ZedoCustomBanner zedoBanner = new ZedoCustomBanner(getActivity());
		zedoBanner.setBackgroundColor(Color.TRANSPARENT);
		zedoBanner.setAutoRefreshIntervalInSeconds(Configuration.ZEDO_REFRESH_INT);
		zedoBanner.setZedoBannerListener(new ZedoStaticBanner.ZedoBannerListener() {
			@Override
			public void onNoAdsAvailable() {
				// With no ad to show, the banner hides itself instead of leaving a blank area.
				zedoBanner.hide();
			}
		}); 
		llBanner.addView(zedoBanner);
		zedoBanner.displayAd(Configuration.ZEDO_BANNER_TAG);
	}

    @Override
    public void onDestroyView() {
    	try{
    	llBanner.removeAllViews();
    	}
    	catch(Exception e){}
    	super.onDestroyView();
    }
    
	@Override
	public void updateContent(){
		// Queued on the UI handler, so the fetch starts after the work already posted there.
		handler.post(new Runnable(){
			public void run(){
				fetchEvents();
			}
		});
	}


	void fetchEvents() {
		// Set before the thread starts so further scroll events do not start a second request for
		// the same page. If getEvents throws, nothing is posted back and searching stays true.
		searching = true;
	    footer.setVisibility(LinearLayout.VISIBLE);
	    // Snapshot of the filter-change counter, compared on the UI thread to discard a reply from
	    // an older filter.
	    final int resets = this.resets;
		new Thread(new Runnable(){
			public void run(){try{
			// The reply map holds the page under "array" and, when known, the total under "count";
			// start is read when the thread runs.
			final HashMap<String,Object> mapResults =dataAccess.getEvents(start,itemsPerPage,country);
			final ArrayList <LayalinaData> arrayNew = (ArrayList<LayalinaData>)mapResults.get("array");
			handler.post(new Runnable(){
				public void run(){try{
				// A reply to the filter before the last change is dropped, its count too.
				if(resets != FragmentEvents.this.resets){
					return;
				}
				if(mapResults.containsKey("count")){
					totalCount =(Integer)mapResults.get("count");
				}
				else{
					totalCount=-1;
				}
    				// An empty or null list takes the reply as the first page; otherwise the page
    				// is appended, and a null page still refreshes the footer state.
    				if (arrayEvents == null || arrayEvents.size() == 0){
    					arrayEvents = arrayNew;
    					displayEvents();
    				}
    				else {
    					if (arrayNew != null){
    						arrayEvents.addAll(arrayNew);
    						showMoreEvents();
    					}
    					else{
    						showMoreEvents();
    					}
    				}
				}catch(Exception e){}
			}});
		}catch(Exception e){}}}).start();
	}
	
	void displayEvents() {
		handler.post(new Runnable(){public void run(){try{
					searching = false;
					// A null list, or an empty one with no count, is reported as no internet and
					// blocks further scroll fetches. An empty list with count 0 falls to the last
					// branch and shows no message.
					if (arrayEvents == null ||(arrayEvents.size() == 0 && totalCount==-1)) {
	       				footer.setVisibility(LinearLayout.INVISIBLE);
						searching = true;
						listener.onDisplayMessage(R.string.message_no_internet);
					}
					else if(arrayEvents.size() < totalCount){
	       				footer.setVisibility(LinearLayout.VISIBLE);
	       				searching = false;
	       				start+=itemsPerPage;
	       			}
					else{
	       				footer.setVisibility(LinearLayout.GONE);
	       				searching = true;
	       			}
				adapter.notifyDataSetChanged();}catch(Exception e){}}});
	}

	void showMoreEvents(){
		handler.post(new Runnable(){
			public void run(){try{
	       				// Example with a count of 75: after 60 loaded, start becomes 60; the next
	       				// 15 bring the size to 75, which is not below the count, so the footer is
	       				// removed.
	       				if(arrayEvents.size()<totalCount){
		       				footer.setVisibility(LinearLayout.VISIBLE);
		       				searching = false;
	       					start+=itemsPerPage;
	       				}
	       				else{
		       				footer.setVisibility(LinearLayout.GONE);
			    			lvEvents.removeFooterView(footer);
		       				searching = true;
	       				}
	       				// The first visible row and its pixel offset are saved before the data
	       				// change and restored after, so appending a page does not move the list.
	       				int index = lvEvents.getFirstVisiblePosition();
	       				View v = lvEvents.getChildAt(0);
		    			int top = (v == null) ? 0 : v.getTop();
	       				adapter.notifyDataSetChanged();
				    	lvEvents.setSelectionFromTop(index, top);
			}catch(Exception e2){}}});
	}
	
	/**
	 * Lays out two events per row: index position*2 goes to the right cell and position*2+1 to the
	 * left cell.
	 */
	class DualEventAdapter extends BaseAdapter {
		
		public DualEventAdapter() {
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup container){
			
			View v = convertView;
			
			ViewHolder holder;
			
			if (v == null){
				v = layoutInflater.inflate(R.layout.row_dual_data, null);
				holder = new ViewHolder();
				
				holder.tvLeft = (TextView) v.findViewById(R.id.tvTitleLeft);
		        holder.tvRight = (TextView) v.findViewById(R.id.tvTitleRight);
		        holder.ivLeft = (ImageView) v.findViewById(R.id.ivPhotoLeft);
		        holder.ivRight = (ImageView) v.findViewById(R.id.ivPhotoRight);
		        holder.rlLeft = (RelativeLayout) v.findViewById(R.id.rlContentLeft);
		        holder.rlRight = (RelativeLayout) v.findViewById(R.id.rlContentRight);
				


		        holder.tvLeft.setMaxLines(2);
				holder.tvLeft.setEllipsize(TextUtils.TruncateAt.END);
		        holder.tvRight.setMaxLines(2);
		        holder.tvRight.setEllipsize(TextUtils.TruncateAt.END);
		        holder.tvRight.setTypeface(Configuration.getNormalTextTypeFace());
		        holder.tvLeft.setTypeface(Configuration.getNormalTextTypeFace());
		        v.setTag (holder);
			}
			else{
				 holder=(ViewHolder)v.getTag();
			}
			
			
			// Each row is half the screen width tall, from params set when the adapter is built.
			v.setLayoutParams(params);
			
            try{	
            	item = (position*2);
            	// When the list is shorter than this index, the cell is hidden rather than
            	// removed, so the row keeps its layout.
            	if(item > arrayEvents.size()-1){
            			holder.rlRight.setVisibility(RelativeLayout.INVISIBLE);
            	}
            	else{
	            	LayalinaData event = arrayEvents.get(position*2);
			     	String title = event.getTitle();
	                String photoUrl = event.getPhoto();
	                holder.tvRight.setText(Html.fromHtml(event!=null?title:""));
	                if (photoUrl != null){	                    
	                    dataAccess.displayPhoto(photoUrl, Configuration.PHOTO_SIZE.THUMBNAIL, holder.ivRight);
	                }
	                else{
	                    // No address: the recycled cell's earlier load is cancelled and its photo cleared.
	                    ImageLoader.getInstance().displayImage(null, holder.ivRight);
	                }
	                holder.rlRight.setVisibility(RelativeLayout.VISIBLE);
	                
		            // The event is stored on the cell so onClick can read it back without asking
		            // the adapter.
		            holder.rlRight.setTag(event);
		            holder.rlRight.setOnClickListener(FragmentEvents.this);
            	}
            }
            catch(Exception e){
            	// Any failure while filling a cell hides that cell instead of breaking the row.
            	holder.rlRight.setVisibility(RelativeLayout.INVISIBLE);
            }
			
            try{
            	item = (position*2)+1;
            	// On the last row of an odd-sized list this index is past the end, so only the
            	// right cell shows.
            	if(item>arrayEvents.size()-1){
            			holder.rlLeft.setVisibility(RelativeLayout.INVISIBLE);
            	}
            	else{
		            LayalinaData event = arrayEvents.get(position*2+1);
	                String title = event.getTitle();
	                String photoUrl = event.getPhoto();
	                holder.tvLeft.setText(Html.fromHtml(event!=null?title:""));
	                if (photoUrl != null){	                    
	                    dataAccess.displayPhoto(photoUrl, Configuration.PHOTO_SIZE.THUMBNAIL, holder.ivLeft);
	    		}
	                else{
	                    ImageLoader.getInstance().displayImage(null, holder.ivLeft);
	                }
	                holder.rlLeft.setVisibility(RelativeLayout.VISIBLE);
	    	       
	                holder.rlLeft.setTag(event);
	                holder.rlLeft.setOnClickListener(FragmentEvents.this);
            	}
            }
            catch(Exception e){
            	holder.rlLeft.setVisibility(RelativeLayout.INVISIBLE);
            }
            
			return v;
		}

		@Override
		public int getCount() {
			if(arrayEvents==null){
				arrayEvents = new ArrayList<LayalinaData>();
			}
			int count = arrayEvents.size();
			// Rows are the event count halved and rounded up: 5 events give 3 rows, the last with
			// one cell.
			return (count % 2 == 0) ? count/2 : (count/2)+1;
		}
		
		/**
		 * Scratch index shared by both cells in getView; it holds no state between calls.
		 */
		int item = 0; 
		@Override
		public Object getItem(int position) {
	       
	        // Rows carry no single item, since each holds two events; clicks use the cell tags
	        // instead.
	        return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
	    AbsListView.LayoutParams params;
		{
	   	 params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, Configuration.getScreenWidth()/2);
		 }
		
	    
	    /**
	     * Caches the row's child views, stored as the row's tag so a recycled row skips the
	     * lookups.
	     */
	    class ViewHolder {
	        TextView tvLeft;
	        TextView tvRight;
	        ImageView ivLeft;
	        ImageView ivRight;
	        RelativeLayout rlLeft;
	        RelativeLayout rlRight;
	    }
	}
	
	
	void gotoEvent (LayalinaData event) {
		listener.onEventSelected(event);
	}

	@Override
	public void onClick(View v) {
		try{
		switch (v.getId()) {
		case R.id.llNewEvent:
			listener.onCreateNewEvent(true);
			break;
		case R.id.rlContentLeft:
		case R.id.rlContentRight:
			// The tag is the event set on this cell by the adapter's getView.
			LayalinaData event = (LayalinaData) v.getTag();
			gotoEvent(event);
			break;
		}}catch(Exception e){}
	}
}
