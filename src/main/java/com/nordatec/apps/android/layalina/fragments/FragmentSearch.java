/*
 * Fragment with a search box that fetches keyword results page by page on a background thread,
 * lists them, and passes a tapped item to the host activity. Pressing Enter or the search key
 * calls onSearchSelected, which resets the paging state and calls search for offset zero. Each
 * reply comes back through the handler and goes to showSearchResults for a first page or to
 * showMoreResults for later ones; both advance start and remove the loading footer when a page
 * comes back short. The scroll listener asks for the next page when the list reaches its bottom.
 * The fields start, searching, keyword and searchCount are shared by these steps, and searchCount
 * tags each request so a stale reply is ignored.
 */
package com.nordatec.apps.android.layalina.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.base.BaseFragment;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.Configuration.DATA_TYPE;
import com.nordatec.apps.android.layalina.data.Configuration.PHOTO_SIZE;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;

import java.util.ArrayList;

public class FragmentSearch extends BaseFragment implements OnItemClickListener, OnClickListener {
	
	/**
	 * Built without a Looper argument, so it posts to the thread that created the fragment;
	 * background replies reach the views through it.
	 */
	Handler handler = new Handler();
	
	OnFragmentEventListener listener;
	
	LayoutInflater layoutInflater;
	
	EditText etSearch;
	TextView tvSearchEmpty;
	LinearLayout llSearchEmpty;
	ListView lvSearch;
	ImageView ivClear;
	
	ArrayList<LayalinaData> arraySearch = null;
	SearchAdapter adapterSearch = null;
	LayoutParams params;
	LinearLayout footer = null;
	
	ProgressDialog pd = null;
	
	/**
	 * Page size sent to DataAccess.search, and the step by which start grows after each reply.
	 */
	final int itemsPerPage = 30;
	/**
	 * Offset of the next page to ask for.
	 */
	int start = 0;
	/**
	 * True while a page is being fetched or when no further pages remain; either way the scroll
	 * listener loads nothing.
	 */
	boolean searching = true;
	/**
	 * The keyword of the search shown, which its next pages are asked for.
	 */
	String keyword = null;
	/**
	 * Counts the searches started and cleared, so that a reply to an earlier one is dropped.
	 */
	int searchCount = 0;
	
	public FragmentSearch() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		layoutInflater = inflater;
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			initialize();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Initialize elements.
	 */
	void initialize() {
		etSearch = (EditText) getView().findViewById(R.id.etSearch);
		lvSearch = (ListView) getView().findViewById(R.id.lvSearch);
		tvSearchEmpty = (TextView) getView().findViewById(R.id.tvSearchEmpty);
		llSearchEmpty = (LinearLayout) getView().findViewById(R.id.llSearchEmpty);
		ivClear = (ImageView) getView().findViewById(R.id.ivClear);
		
		adapterSearch = new SearchAdapter();
		
		etSearch.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	        {
	            // Returning true for Enter or the search action stops the editor from also running
	            // its default action.
	            boolean handled = false;
	            // if enter or the search action is pressed start searching
	            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
	                    || actionId == EditorInfo.IME_ACTION_SEARCH)
	            {
	            	// A hardware Enter comes as a key down and a key up: the down one searches.
	            	if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
	            		onSearchSelected();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// INVISIBLE rather than GONE keeps the clear icon's space, so the text box does
				// not shift as text comes and goes.
				if (etSearch.getText().toString().length() > 0) {
					ivClear.setVisibility(View.VISIBLE);
				} else {
					ivClear.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		ivClear.setOnClickListener(this);
		ivClear.setVisibility(View.INVISIBLE);
		
		lvSearch.setOnItemClickListener(this);
		lvSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The totalItemCount includes the footer row, so with 30 results and a footer this
				// fires once row 31 becomes visible.
				if (firstVisibleItem + visibleItemCount == totalItemCount && searching == false) {
					try {
						// The next page is of the search shown, not of text edited since.
						if (keyword.length() != 0) {
							search(keyword, start);
						}
					} catch (Exception e) {
					}
				}
			}
		});
		
		ProgressBar pb = new ProgressBar(getActivity().getApplicationContext());
		LinearLayout.LayoutParams paramsPb = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		footer = new LinearLayout(getActivity().getApplicationContext());
		footer.setGravity(Gravity.CENTER);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(pb, paramsPb);
		LayoutParams paramsFooter = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		footer.setPadding(5, 5, 5, 5);
		footer.setLayoutParams(paramsFooter);
		
		// Calculate Height
		int rowHeight = Configuration.getScreenWidth() * 2 / 5;
		params = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
		
		// Set typeface
		((TextView) getView().findViewById(R.id.tvSearchTitle)).setTypeface(Configuration.getNormalTextTypeFace());
		((TextView) getView().findViewById(R.id.tvSearch)).setTypeface(Configuration.getNormalTextTypeFace());
		((TextView) getView().findViewById(R.id.tvSearchEmpty)).setTypeface(Configuration.getBoldTextTypeFace());
		etSearch.setTypeface(Configuration.getNormalTextTypeFace());
		
		pd = new ProgressDialog(getActivity());
		pd.setMessage(getString(R.string.searching));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		
		llSearchEmpty.setVisibility(View.GONE);
		
		// The keypad is opened as soon as the screen is built, so typing can start at once.
		toggleSoftKeypad();
		
		// Setting a listener makes the root view clickable, so it consumes taps that would
		// otherwise reach views beneath the fragment.
		getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	/**
	 * Toggle soft keypad
	 */
	void toggleSoftKeypad() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Search selected
	 */
	void onSearchSelected() {
		// Trimmed, so text of only spaces starts no search.
		String keyword = etSearch.getText().toString().trim();
		
		if (keyword.length() != 0) {
			// With the list emptied, the reply is handled as a first page, and the adapter shows
			// no rows meanwhile.
			arraySearch = null;
			this.keyword = keyword;
			// Bumping the counter makes any reply still in flight for the previous keyword fail
			// the check in search.
			searchCount++;
			
			llSearchEmpty.setVisibility(View.GONE);
			// The footer is added only once, since it may still be attached from an earlier search
			// that was not cleared.
			if (lvSearch.getFooterViewsCount() == 0) {
				lvSearch.addFooterView(footer);
			}
			lvSearch.setAdapter(adapterSearch);
			adapterSearch.notifyDataSetChanged();
			
			// The dialog cannot be cancelled, so it stays up until a reply's handler or
			// clearSearch dismisses it.
			pd.show();
			
			start = 0;
			search(keyword, start);
			
			minimizeKeypad();
		}
	}
	
	/**
	 * Hide soft keypad
	 */
	void minimizeKeypad() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Search
	 * @param keyword
	 */
	void search(final String keyword, final int start) {
		
		searching = true;
		// The counter is captured now and compared when the reply arrives.
		final int count = searchCount;
		
		new Thread(new Runnable() {
			public void run() {
				
				// Runs off the UI thread, and a null result is treated as a page with no items.
				final ArrayList<LayalinaData> arrayTemp = DataAccess.getInstance().search(keyword, start, itemsPerPage);
				
				handler.post(new Runnable() {
					public void run() {
						try {
							// A reply to a search since replaced or cleared is dropped.
							if (count != searchCount) {
								return;
							}
							// An empty list means the reply is a first page, which resets the
							// scroll position; otherwise the items are appended below the current
							// rows.
							if (arraySearch == null || arraySearch.size() == 0) {
								
								if (arrayTemp != null) {
									arraySearch = new ArrayList<LayalinaData>();
									arraySearch.addAll(arrayTemp);
								}
								
								showSearchResults();
								
							} else {
								
								if (arrayTemp != null) {
									arraySearch.addAll(arrayTemp);
								}
								
								showMoreResults();
							}
							
						} catch (Exception e) {
						}
					}
				});
			}
		}).start();
	}
	
	void showSearchResults() {
		
		handler.post(new Runnable() {
			public void run() {
				
				try {
					// Worked example: a first page of 30 makes start 30, and since 30 is not below
					// 30 the footer stays. If the next page brings 12, the size is 42 and start
					// becomes 60. Because 42 is below 60, the footer goes and paging stops.
					searching = false;
					
					if (arraySearch == null || arraySearch.size() == 0) {
						llSearchEmpty.setVisibility(View.VISIBLE);
						
						lvSearch.removeFooterView(footer);
						// No results, so searching stays true and scrolling asks for nothing.
						searching = true;
						
					} else {
						llSearchEmpty.setVisibility(View.GONE);
						
						start += itemsPerPage;
						if (arraySearch.size() < start) {
							lvSearch.removeFooterView(footer);
							searching = true;
						}
					}
					
					adapterSearch.notifyDataSetChanged();
					// A new search always shows its results from the top.
					lvSearch.setSelection(0);
					pd.dismiss();
					
				} catch (Exception e) {
				}
			}
		});
	}
	
	void showMoreResults() {
		handler.post(new Runnable() {
			public void run() {
				
				try {
					searching = false;
					// If the total is an exact multiple of 30, the last request returns nothing,
					// and the size then falls below start, ending paging.
					start += itemsPerPage;
					
					if (arraySearch.size() < start) {
						lvSearch.removeFooterView(footer);
						searching = true;
					}
					
					// The first visible row and its pixel offset are saved, so restoring them
					// after the refresh keeps the list from jumping.
					int index = lvSearch.getFirstVisiblePosition();
					View v = lvSearch.getChildAt(0);
					int top = (v == null) ? 0 : v.getTop();
					
					adapterSearch.notifyDataSetChanged();
					
					lvSearch.setSelectionFromTop(index, top); 
					pd.dismiss();
					
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Clear search
	 */
	void clearSearch() {
		// Dismissed first, because a reply dropped by the counter check never reaches a dismiss.
		pd.dismiss();
		
		etSearch.setText("");
		arraySearch = null;
		// Invalidates any pending reply, so results cannot reappear after clearing.
		searchCount++;
		lvSearch.removeFooterView(footer);
		adapterSearch.notifyDataSetChanged();
		llSearchEmpty.setVisibility(View.GONE);
		
		// Blocks the scroll listener until a new search resets the paging state.
		searching = true;
		ivClear.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnFragmentEventListener; otherwise attaching fails
			// with a ClassCastException that names the activity.
			listener = (OnFragmentEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionListener");
		}
	};
	
	
	class SearchAdapter extends BaseAdapter {
		
		final String titleArticles = getString(R.string.acticles);
		final String titleEvents = getString(R.string.events);
		
		@Override
		public int getCount() {
			// Zero rows when no search has results, which is also what shows an empty list during
			// a new search.
			return (arraySearch == null) ? 0 : arraySearch.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are read straight from arraySearch by position, both here in getView and in
			// onItemClick.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolderSearch viewHolder = null;
			View v = convertView;
			
			if (v == null) {
				// A row is inflated only when none is recycled. Its views are kept in the tag, and
				// the computed height is applied to every row.
				v = layoutInflater.inflate(R.layout.row_search_result, null);

				viewHolder = new ViewHolderSearch();
				viewHolder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
				viewHolder.ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
				viewHolder.tvTitle.setTypeface(Configuration.getNormalTextTypeFace());
				
				v.setTag(viewHolder);
				
				v.setLayoutParams(params);
				
			} else {
				viewHolder = (ViewHolderSearch) v.getTag();
			}
            
			
			try {
				LayalinaData data = arraySearch.get(index);
				
				String title = data.getTitle();
				String photo = data.getPhoto();
				
				viewHolder.tvTitle.setText((title == null) ? "" : title);
				// Photo loading is left to DataAccess at thumbnail size, into the row's ImageView,
				// which may be reused by a recycled row.
				DataAccess.getInstance().displayPhoto(photo, PHOTO_SIZE.THUMBNAIL, viewHolder.ivPhoto);
				
			} catch (Exception e) {
			}
			
			return v;
		}
	}
	
	/**
	 * Holds a row's views in its tag, so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolderSearch {
		TextView tvTitle;
		TextView tvType;
		ImageView ivPhoto;
		TextView tvBody;
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		try {
			// A tap on the footer row has a position past the end of arraySearch, so get throws,
			// the exception is caught, and nothing happens.
			LayalinaData data = arraySearch.get(index);
			
			// Articles go to onArticleSelected, and every other type is passed on as an event.
			if (data.getType() == DATA_TYPE.article) {
				listener.onArticleSelected(data);
			} else {
				listener.onEventSelected(data);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Only the clear icon is registered with this listener.
			if (v.getId() == R.id.ivClear) {
				clearSearch();
			}
		} catch (Exception e) {
		}
	}
}
