/*
 * Custom action bar view that inflates the action_bar layout, shows, hides and highlights its
 * buttons for each app section, and forwards button clicks to an OnActionBarListener. After
 * construction, initialize() must be called to look up the child views and attach the shared click
 * listener, and setListener() must be called before any click or clickSearch() reaches the
 * listener. Each visibility and highlight change is posted through one Handler, so it runs later
 * on that handler's thread, and a boolean flag per button records the applied state. Click
 * handling reads a flag before its posted update has run, and updateActionBar() sets the whole bar
 * for a given Configuration.FRAGMENT section.
 */
package com.nordatec.apps.android.layalina.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.awi.core.notifications;
import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.data.Configuration;

public class LayalinaActionBar extends LinearLayout {

	/**
	 * Bound by initialize(); each is null until then, so calling any update or click method
	 * earlier fails when the posted runnable or the click code touches them.
	 */
	ImageButton btnFilterEvents, btnFilterPhoto, btnSearch, btnNotifications, btnMenu, btnBack, btnEditEvent;
	LinearLayout llFilterEvents, llFilterPhoto, llSearch, llMenu, llEditEvent;
	RelativeLayout llNotifications;
	
	/**
	 * Mirror what the bar currently shows. They are written only inside posted runnables, so they
	 * lag behind update calls until the handler has run them.
	 */
	boolean visibleSearch = false, highlightedSearch = false, visibleNotifications = false, highlightedNotifications = false, 
			visibleMenu = false, highlightedMenu = false, visibleFilterPhoto = false, highlightedFilterPhoto = false,
			visibleFilterEvents = false, highlightedFilterEvents = false, visibleEditEvent = false, highlightedEditEvent = false,
			showBack = false;
	
	OnActionBarListener listener = null;
	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that constructs the
	 * view, and every posted view change runs there in posting order.
	 */
	Handler handler = new Handler();

	public static interface OnActionBarListener {
		public void onBtnMenuSelected();

		public void onBtnEditEventSelected();

		public void onBtnSearchSelected(boolean isActive);
		
		public void onBtnNotificationsSelected(boolean isActive);
		
		public void onBtnFilterEventsSelected(boolean isActive);

		public void onBtnFilterPhotoSelected();

		public void onBackSelected();
	}

	/**
	 * Shows the search button and toggles its state, so other screens can open the search.
	 * */
	public void clickSearch() {
		
		// Both updates are only posted, so highlightedSearch still holds the old value on the next
		// two lines, and the listener receives the same toggled value that the runnable will
		// apply.
		updateSearch(true);
		updateSearchState(!highlightedSearch);
		// No null check here, unlike the click path, which catches exceptions, so setListener must
		// have been called first.
		listener.onBtnSearchSelected(!highlightedSearch);
	}
	
	
	public void closeNotifications() {
		// Hides the notifications container and clears the search highlight, then tells the
		// listener that search is now off.
		updateNotifications(false);
		updateSearchState(false);
		listener.onBtnSearchSelected(false);
	}
	
	public void highlightMenu(boolean status) {
		// Always makes the menu visible; status only picks between the selected and the plain menu
		// image and background.
		updateMenu(true,status);
	}
	/**
	 * Checks whether the search button is shown and highlighted. */
	
	public boolean isSearchSelected() {
		// Reflects only posted updates that have already run, so it can return the old state right
		// after clickSearch() or updateSearch().
		return visibleSearch&&highlightedSearch;
	}
	
	public void setListener(OnActionBarListener listener) {
		this.listener = listener;
	}

	public LayalinaActionBar(Context context) {
		super(context);
		inflateLayout();
	}
	
	public LayalinaActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout();
	}

	public LayalinaActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout();

	}

	void inflateLayout() {
        // Inflates action_bar with this view as the parent, so its views become children here and
        // findViewById in initialize() can find them.
        inflate(getContext(), R.layout.action_bar, this);
        setClickable(true);
		setDuplicateParentStateEnabled(true);
	}

	public void initialize() {
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnFilterEvents = (ImageButton) findViewById(R.id.btnFilterEvents);
		btnFilterPhoto = (ImageButton) findViewById(R.id.btnFilterPhoto);
		btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		btnNotifications = (ImageButton) findViewById(R.id.GCMNotifications_btn);
		btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		btnEditEvent = (ImageButton) findViewById(R.id.btnEditEvent);

		llFilterEvents = (LinearLayout) findViewById(R.id.llABFilterEvents);
		llFilterPhoto = (LinearLayout) findViewById(R.id.llABFilterPhoto);
		llSearch = (LinearLayout) findViewById(R.id.llABSearch);
		llNotifications = (RelativeLayout) findViewById(R.id.GCMNotifications_layout);
		llMenu = (LinearLayout) findViewById(R.id.llABMenu);
		llEditEvent = (LinearLayout) findViewById(R.id.llABEditEvent);

		// The back button gets no listener here; updateBack(true) attaches it only when the back
		// image is shown.
		btnFilterEvents.setOnClickListener(clickListener);
		btnFilterPhoto.setOnClickListener(clickListener);
		btnSearch.setOnClickListener(clickListener);
		btnNotifications.setOnClickListener(clickListener);
		btnMenu.setOnClickListener(clickListener);
		btnEditEvent.setOnClickListener(clickListener);
		
		// llNotifications is assigned above because the counter copies its visibility.
		updateNotificationsCounter();
	}

	public int checkNotificationOpen() {
		// Returns the search button's own visibility constant; the update methods change its
		// container llSearch, not the button.
		return btnSearch.getVisibility();
	}

	public void updateNotificationsCounter() {

		// Reads the count from the notifications class on each call; the value is also logged at
		// error level.
		long count = new notifications().getCount();
		Log.e("notification update", String.valueOf(count));
		//handle notification Counter
 		TextView notificationCount = (TextView) findViewById(R.id.GCMNotifications_count);
 		if (count > 0) {
 			// The badge copies the container's visibility, so a count does not appear while
 			// notifications are hidden.
 			notificationCount.setVisibility(llNotifications.getVisibility());						
			notificationCount.setText(String.valueOf(count));
			Animation anim = AnimationUtils.loadAnimation(Configuration.getAppContext(),
				        android.R.anim.fade_in);
			// The fade-in is stretched to 2000 ms and attached to the badge, to run when it is
			// next drawn.
			anim.setDuration(2000);
			notificationCount.setAnimation(anim);
			
		} else {
			notificationCount.setVisibility(View.GONE);
		}		
	}
	
	void updateBack(final boolean show) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (show) {
					btnBack.setImageResource(R.drawable.action_bar_logo_back);
					// The click listener is attached only with the back image, and removed with
					// the plain logo, so the logo does not respond to taps.
					btnBack.setOnClickListener(clickListener);
					showBack = true;
					
				} else {
					btnBack.setImageResource(R.drawable.action_bar_logo);
					btnBack.setOnClickListener(null);
					showBack = false;
				}
			}
		});
	}

	void updateMenu(final boolean showing, final boolean highlighted) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Hiding also clears highlightedMenu, so a menu shown again later starts
				// unhighlighted unless highlighted is passed.
				if (showing) {
					visibleMenu = true;
					llMenu.setVisibility(View.VISIBLE);
					llMenu.requestFocus();

					if (highlighted) {
						btnMenu.setImageResource(R.drawable.action_bar_menu_selected);
						btnMenu.setBackgroundResource(R.drawable.action_bar_menu_selected_background);
						highlightedMenu = true;
					} else {
						btnMenu.setImageResource(R.drawable.action_bar_menu);
						btnMenu.setBackgroundColor(getResources().getColor(R.color.transparent));
						highlightedMenu = false;
					}

				} else {
					visibleMenu = false;
					highlightedMenu = false;
					llMenu.setVisibility(View.GONE);
				}
			}
		});
	}

	public void updateSearch(final boolean showing) {
		handler.post(new Runnable() {
			@Override
			public void run() {

				if (showing) {
					visibleSearch = true;
					llSearch.setVisibility(View.VISIBLE);
					llSearch.requestFocus();
				} else {
					visibleSearch = false;
					llSearch.setVisibility(View.GONE);
				}
			}
		});
	}
	/**
	 * Only the background changes for the notifications button; its image stays as it is.
	 */
	void updateNotificationsState(final boolean highlighted) {
		handler.post(new Runnable() {
			@Override
			public void run() {

				if (highlighted) {
					btnNotifications.setBackgroundResource(R.drawable.action_bar_search_selected_background);
					highlightedNotifications = true;
				} else {
					btnNotifications.setBackgroundResource(R.color.transparent);
					highlightedNotifications = false;
				}
			}
		});
	}
	public void updateNotifications(final boolean showing) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (showing) {
					visibleNotifications = true;
					llNotifications.setVisibility(View.VISIBLE);
					llNotifications.requestFocus();
				} else {
					visibleNotifications = false;
					llNotifications.setVisibility(View.GONE);
				}
			}
		});
	}
	/**
	 * Sets both the image and the background, and the flag read by clicks and isSearchSelected().
	 */
	void updateSearchState(final boolean highlighted) {
		handler.post(new Runnable() {
			@Override
			public void run() {

				if (highlighted) {
					btnSearch.setImageResource(R.drawable.action_bar_search_selected);
					btnSearch.setBackgroundResource(R.drawable.action_bar_search_selected_background);
					highlightedSearch = true;
				} else {
					btnSearch.setImageResource(R.drawable.action_bar_search);
					btnSearch.setBackgroundResource(R.color.transparent);
					highlightedSearch = false;
				}
			}
		});
	}

	public void updateFilterPhoto(final boolean showing, final boolean highlighted) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (showing) {
					visibleFilterPhoto = true;
					llFilterPhoto.setVisibility(View.VISIBLE);
					llFilterPhoto.requestFocus();

					// Both branches set the same image and background; only highlightedFilterPhoto
					// differs.
					if (highlighted) {
						btnFilterPhoto.setImageResource(R.drawable.btn_filter_photo);
						btnFilterPhoto.setBackgroundResource(R.color.transparent);
						highlightedFilterPhoto = true;
					} else {
						btnFilterPhoto.setImageResource(R.drawable.btn_filter_photo);
						btnFilterPhoto.setBackgroundResource(R.color.transparent);
						highlightedFilterPhoto = false;
					}
				} else {
					visibleFilterPhoto = false;
					highlightedFilterPhoto = false;
					llFilterPhoto.setVisibility(View.GONE);
				}
			}
		});
	}

	void updateFilterEvents(final boolean showing, final boolean highlighted) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Showing takes the highlight from its argument. Hiding resets it.
				if (showing) {
					visibleFilterEvents = true;
					highlightedFilterEvents = highlighted;
					llFilterEvents.setVisibility(View.VISIBLE);
					llFilterEvents.requestFocus();


				} else {
					visibleFilterEvents = false;
					highlightedFilterEvents = false;
					llFilterEvents.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * When showing, highlightedEditEvent is left as it was; only hiding resets it.
	 */
	void updateEditEvents(final boolean showing, final boolean highlighted) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (showing) {
					visibleEditEvent = true;
					llEditEvent.setVisibility(View.VISIBLE);
					llEditEvent.requestFocus();


				} else {
					visibleEditEvent = false;
					highlightedEditEvent = false;
					llEditEvent.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * callback for button clicks
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View view) {
			// Any exception raised while handling a click, including from the listener, is caught
			// and logged here.
			try {
				switch (view.getId()) {
					case R.id.btnBack:
						listener.onBackSelected();
						break;
					case R.id.btnEditEvent:
						listener.onBtnEditEventSelected();
						break;
					case R.id.btnFilterEvents:
						// As with search, the flag still holds the old value when the listener
						// call runs, so both calls get the same toggled state.
						updateFilterEvents(true,!highlightedFilterEvents);
						listener.onBtnFilterEventsSelected(!highlightedFilterEvents);
						break;
					case R.id.btnFilterPhoto:
						listener.onBtnFilterPhotoSelected();
						break;
					case R.id.GCMNotifications_btn:
						// Toggles only the background highlight; showing or hiding the container
						// is left to the listener and updateActionBar.
						updateNotificationsState(!highlightedNotifications);
						listener.onBtnNotificationsSelected(!highlightedNotifications);
						break;
					case R.id.btnMenu:
						listener.onBtnMenuSelected();
						break;
					case R.id.btnSearch:
						updateSearchState(!highlightedSearch);
						listener.onBtnSearchSelected(!highlightedSearch);
						break;
				}
			} catch (Exception e) {
				Log.e("LayalinaActionBar", "click failed", e);
			}
		}

	};

	/**
	 * Each case posts updates for back, menu, search, both filters, edit and notifications, which
	 * then run in this order. Some hide cases leave a highlight flag untouched. A null section
	 * throws NullPointerException from the enum switch.
	 */
	public void updateActionBar(Configuration.FRAGMENT currentSection) {

		switch (currentSection) {
			case HOME:
				// Home shows the plain logo with no back action, and the menu, search and
				// notifications all visible and unhighlighted.
				updateBack(false);
				updateMenu(true, false);
				updateSearch(true);
				updateSearchState(false);		
				updateFilterEvents(false, false);
				updateFilterPhoto(false, false);
				updateEditEvents(false, false);
				updateNotifications(true);
				updateNotificationsState(false);
				
				break;				
				
			case ARTICLE:
				updateBack(true);
				updateMenu(true, false);
				updateSearch(false);
				updateFilterEvents(false, false);
				updateFilterPhoto(false, false);
				updateEditEvents(false, false);	
				updateNotifications(false);
				
				break;

			case ARTICLES:
				updateBack(true);
				updateMenu(true, false);
				updateSearch(false);
				updateFilterEvents(false, false);
				updateFilterPhoto(false, false);
				updateEditEvents(false, false);	
				updateNotifications(false);
				updateNotificationsState(false);
				break;
				
			case EVENT:
				updateBack(true);
				updateMenu(true, false);
				updateSearch(false);
				updateFilterEvents(false, false);
				updateFilterPhoto(false, false);
				updateEditEvents(false, false);		
				updateNotifications(false);		
				
				break;	
				
			case EVENTS:
				updateBack(true);
				updateMenu(true, false);
				updateSearch(false);
				// Only the events list shows the events filter, unhighlighted.
				updateFilterEvents(true, false);
				updateFilterPhoto(false, false);
				updateEditEvents(false, false);					
				updateNotifications(false);					
				updateNotificationsState(false);
				
				break;

			case USER_EVENT:
				updateBack(true);
				updateMenu(true, false);
				updateSearch(false);		
				updateFilterEvents(false, false);
				updateFilterPhoto(false, false);
				// Only the single user event screen shows the edit button.
				updateEditEvents(true, true);		
				
				updateNotifications(false);
				break;				

			case USER_EVENTS:
				updateBack(true);
				updateMenu(true, false);
				updateSearch(false);
				updateFilterEvents(false, false);
				updateFilterPhoto(false, false);
				updateEditEvents(false, false);					
				updateNotifications(false);
				updateNotificationsState(false);
				
				break;		
				
			case NEW_EVENT_INFO:
				updateBack(true);
				// The event creation and gallery picker screens hide the menu as well as search
				// and notifications.
				updateMenu(false, false);
				updateSearch(false);
				
				updateFilterEvents(false, false);
				updateFilterPhoto(false, false);
				updateEditEvents(false, false);	
				updateNotifications(false);				
				break;	
				
			case GALLERY_PICKER:
				updateBack(true);
				updateMenu(false, false);
				updateSearch(false);
				
				updateFilterEvents(false, false);
				updateFilterPhoto(false, false);
				updateEditEvents(false, false);	
				updateNotifications(false);				
				break;	
				
			case SEARCH: 
				
				updateBack(true);
				updateMenu(true, false);
				updateSearch(true);
				// Search and notifications share the bar: the search screen highlights search, and
				// the notifications screen below highlights notifications instead.
				updateSearchState(true);
				
				updateFilterEvents(false, false);
				updateFilterPhoto(false, false);
				updateEditEvents(false, false);	
				updateNotifications(true);	
				updateNotificationsState(false);
				
				break;
				
			case NOTIFICATIONS: 
				
				updateBack(true);
				updateMenu(true, false);
				updateSearch(true);
				updateSearchState(false);
				
				updateFilterEvents(false, false);
				updateFilterPhoto(false, false);
				updateEditEvents(false, false);	
				updateNotifications(true);	
				updateNotificationsState(true);
				
				break;
				
			case TERMS:
				updateBack(true);
				updateMenu(true, false);
				updateSearch(false);
				
				updateFilterEvents(false, false);
				updateFilterPhoto(false, false);
				updateEditEvents(false, false);	
				updateNotifications(false);					
				updateNotificationsState(false);
				break;
				
		}

	
	}

	/**
	 * Attaches the click listener to search, notifications and both filters when isOpen is true,
	 * and detaches it otherwise, so those four stop responding. Menu, edit and back keep their
	 * listeners either way.
	 */
	public void onSliderStatus(boolean isOpen){

		if (isOpen){
			btnSearch.setOnClickListener(clickListener);
			btnNotifications.setOnClickListener(clickListener);
			btnFilterEvents.setOnClickListener(clickListener);
			btnFilterPhoto.setOnClickListener(clickListener);

		}else{
			btnSearch.setOnClickListener(null);
			btnNotifications.setOnClickListener(null);
			btnFilterEvents.setOnClickListener(null);
			btnFilterPhoto.setOnClickListener(null);
		}

	}
}
