/*
 * Shows articles two to a row in a list, fetching them page by page on a background thread and
 * appending each page when the user scrolls to the bottom, with a spinner footer and an ad banner.
 * onViewCreated runs initialize, which creates the handler, footer and adapter, and then
 * fetchArticles, so that order is required. Each fetch posts its result back through the handler,
 * merges it into arrayArticles, and hands off to displayArticles for the first page or
 * showMoreArticles after that. The searching flag and the start offset are shared by these steps
 * and decide whether scrolling may start another fetch. Taps on either half of a row pass that
 * article to the host activity's listener.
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

import java.util.ArrayList;

public class FragmentArticles extends BaseFragment implements View.OnClickListener {

	/**
	 * Host activity, set in onAttach; receives status messages and article selections.
	 */
	OnFragmentEventListener listener;

	View view;

	/**
	 * Created in initialize on the main thread, so every list, footer and flag update posted
	 * through it runs there.
	 */
	Handler handler;

	ListView lvArticles;

	LinearLayout llBanner;

	DualArticleAdapter adapter;

	/**
	 * Spinner row at the bottom of the list, shown while a page is loading.
	 */
	LinearLayout footer = null;

	LayoutInflater layoutInflater;

	DataAccess dataAccess;

	/**
	 * All loaded articles in fetch order; the adapter reads this list directly, and getCount
	 * replaces null with an empty list.
	 */
	ArrayList<LayalinaData> arrayArticles;

	final int itemsPerPage = 30;

	/**
	 * Offset passed to getArticles for the next page; it grows by itemsPerPage after each page is
	 * applied.
	 */
	int start = 0;

	/**
	 * True while a fetch is running or after loading has stopped; onScroll fetches only when it is
	 * false. It starts true so scroll events before the first page arrives do not start a second
	 * fetch.
	 */
	boolean searching = true;

	public FragmentArticles() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_articles, container, false);
		layoutInflater = inflater;

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		try {
			initialize();

			fetchArticles();
		} catch (Exception e) {

		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast if the host activity does not implement the listener interface.
			listener = (OnFragmentEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionListener");
		}
	}

	public void updateUIVisibility(final boolean show) {
		// Posted so callers on any thread can use it, but the handler only exists once initialize
		// has run.
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					getView().setVisibility(show ? View.VISIBLE : View.GONE);
				} catch (Exception e) {
					// The view is gone once it has been destroyed.
					if (getView() != null)
						getView().setVisibility(View.VISIBLE);
				}
			}
		});
	}

	void initialize() {

		TextView tvHeader = (TextView) getView().findViewById(R.id.tvHeader);
		tvHeader.setTypeface(Configuration.getBoldTextTypeFace());

		dataAccess = DataAccess.getInstance();
		handler = new Handler();

		lvArticles = (ListView) view.findViewById(R.id.lvArticles);

		lvArticles.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// True once the last row is on screen; totalItemCount includes the footer. For
				// example, 15 rows plus the footer give 16, and first 10 with 6 visible reaches
				// 16, so a fetch starts.
				boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;

				if (loadMore) {
					if (!searching) {
						try {
							fetchArticles();
						} catch (Exception e) {

						}
					}
				}
			}
		});

		ProgressBar pb = new ProgressBar(getActivity().getApplicationContext());

		LinearLayout.LayoutParams paramsPb = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		footer = new LinearLayout(getActivity().getApplicationContext());

		footer.setGravity(Gravity.CENTER);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(pb, paramsPb);

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		footer.setPadding(5, 5, 5, 5);
		footer.setLayoutParams(params);

		adapter = new DualArticleAdapter();
		// The footer is added before setAdapter because older Android versions do not allow
		// addFooterView after an adapter is set.
		lvArticles.addFooterView(footer);

		lvArticles.setAdapter(adapter);

		adapter.notifyDataSetChanged();

		llBanner = (LinearLayout) getView().findViewById(R.id.llBanner);

		final ZedoCustomBanner zedoBanner = new ZedoCustomBanner(getActivity());
		zedoBanner.setBackgroundColor(Color.TRANSPARENT);
		zedoBanner
				.setAutoRefreshIntervalInSeconds(Configuration.ZEDO_REFRESH_INT);
		zedoBanner.setZedoBannerListener(new ZedoStaticBanner.ZedoBannerListener() {

			@Override
			public void onNoAdsAvailable() {
				// With no ad to show, the banner is hidden rather than leaving empty space.
				zedoBanner.hide();
			}
		});

		llBanner.addView(zedoBanner);

		zedoBanner.displayAd(Configuration.ZEDO_BANNER_TAG);

	}

	@Override
	public void onDestroyView() {

		try {
			// Detaches the banner when the view is torn down; the catch covers llBanner never
			// being set if initialize failed.
			llBanner.removeAllViews();
		} catch (Exception e) {

		}

		super.onDestroyView();

	}

	@Override
	public void updateContent() {

		// Continues from the current start offset; it does not reset the list or reload from the
		// beginning.
		handler.post(new Runnable() {

			@Override
			public void run() {
				fetchArticles();
			}
		});
	}

	void fetchArticles() {

		// Set before the thread starts, so scroll events during this load cannot trigger another
		// fetch.
		searching = true;
		footer.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Blocking data call kept off the main thread; the result may be null.
				final ArrayList<LayalinaData> arrayTemp = dataAccess
						.getArticles(start, itemsPerPage);

				// The merge happens on the main thread because the adapter reads arrayArticles
				// there.
				handler.post(new Runnable() {

					@Override
					public void run() {

						try {
							// An empty list means this is the first page, so it goes to
							// displayArticles; later pages are appended and go to
							// showMoreArticles.
							if (arrayArticles == null
									|| arrayArticles.size() == 0) {

								if (arrayTemp != null) {

									arrayArticles = new ArrayList<LayalinaData>();

									arrayArticles.addAll(arrayTemp);
									arrayTemp.clear();
								}

								displayArticles();

							} else {

								if (arrayTemp != null) {

									arrayArticles.addAll(arrayTemp);
									arrayTemp.clear();
								}

								showMoreArticles();
							}
						} catch (Exception e) {

						}
					}
				});

			}
		}).start();

	}

	void displayArticles() {

		handler.post(new Runnable() {

			@Override
			public void run() {
				try {

					searching = false;

					// Nothing loaded: the no-internet message is shown and searching stays true,
					// so scrolling will not retry, but updateContent still can.
					if (arrayArticles == null || arrayArticles.size() == 0) {
						footer.setVisibility(View.INVISIBLE);
						searching = true;
						listener.onDisplayMessage(R.string.message_no_internet);
					} else {
						// Fewer articles in total than the offset just requested means the source
						// has run out. For example, a first page of 20 moves start to 30; if the
						// next fetch brings fewer than 10 more, the total stays under 30 and
						// loading stops.
						if (arrayArticles.size() < start) {
							footer.setVisibility(View.INVISIBLE);
							searching = true;
							listener.onDisplayMessage(R.string.message_cant_load_more);
						}
						start += itemsPerPage;
					}

					adapter.notifyDataSetChanged();
				} catch (Exception e) {

				}
			}
		});

	}

	void showMoreArticles() {

		handler.post(new Runnable() {

			@Override
			public void run() {

				try {

					// Ends paging once a short page is detected, using the same comparison as in
					// displayArticles; otherwise paging is re-enabled and the offset moves on.
					if (arrayArticles.size() < start) {
						footer.setVisibility(View.INVISIBLE);
						searching = true;
						listener.onDisplayMessage(R.string.message_cant_load_more);
					} else {
						searching = false;
						start += itemsPerPage;
						footer.setVisibility(View.INVISIBLE);
					}

					// The first visible position and its pixel offset are saved and then restored
					// after notifyDataSetChanged, so appending rows does not make the list jump.
					int index = lvArticles.getFirstVisiblePosition();
					View v = lvArticles.getChildAt(0);
					int top = (v == null) ? 0 : (v.getTop());

					adapter.notifyDataSetChanged();

					lvArticles.setSelectionFromTop(index, top);
				} catch (Exception e) {

				}

			}
		});
	}

	@Override
	public void onClick(View v) {

		// Both halves of a row carry their article as the view tag, set in getView.
		switch (v.getId()) {

		case R.id.rlContentLeft:
			try {
				LayalinaData article = (LayalinaData) v.getTag();
				gotoArticle(article);

			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.rlContentRight:
			try {
				LayalinaData article = (LayalinaData) v.getTag();
				gotoArticle(article);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		default:
			break;
		}

	}

	void gotoArticle(LayalinaData article) {
		listener.onArticleSelected(article);
	}

	/**
	 * Each list row holds two articles, so the row count is half the article count, rounded up.
	 */
	class DualArticleAdapter extends BaseAdapter {

		/**
		 * Index into arrayArticles of the half currently being bound.
		 */
		int item = 0;

		/**
		 * Rows are given a height of half the screen width.
		 */
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				Configuration.getScreenWidth() / 2);

		public DualArticleAdapter() {

		}

		@Override
		public int getCount() {

			if (arrayArticles == null) {
				arrayArticles = new ArrayList<LayalinaData>();
			}

			int size = arrayArticles.size();

			// Example: 7 articles gives 7/2 = 3, plus 1, for 4 rows.
			if (size % 2 == 0) {
				size = size / 2;
			} else {
				size = (size / 2) + 1;
			}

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

			// A fresh row is inflated and its child views are cached in a ViewHolder; a recycled
			// row reuses the holder stored in its tag.
			if (v == null) {
				v = layoutInflater.inflate(R.layout.row_dual_data, null);

				holder = new ViewHolder();

				holder.tvLeft = (TextView) v.findViewById(R.id.tvTitleLeft);
				holder.tvRight = (TextView) v.findViewById(R.id.tvTitleRight);

				holder.ivLeft = (ImageView) v.findViewById(R.id.ivPhotoLeft);
				holder.ivRight = (ImageView) v.findViewById(R.id.ivPhotoRight);

				holder.rlLeft = (RelativeLayout) v
						.findViewById(R.id.rlContentLeft);
				holder.rlRight = (RelativeLayout) v
						.findViewById(R.id.rlContentRight);

				holder.tvLeft.setMaxLines(2);
				holder.tvLeft.setEllipsize(TextUtils.TruncateAt.END);

				holder.tvRight.setMaxLines(2);
				holder.tvRight.setEllipsize(TextUtils.TruncateAt.END);

				holder.tvRight
						.setTypeface(Configuration.getNormalTextTypeFace());
				holder.tvLeft
						.setTypeface(Configuration.getNormalTextTypeFace());

				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}

			v.setLayoutParams(params);

			// right

			try {

				// The right half shows even indices and the left half odd ones, so row 3 shows
				// article 6 on the right and article 7 on the left.
				item = position * 2;

				if (item > arrayArticles.size() - 1) {

					holder.rlRight.setVisibility(View.INVISIBLE);

				} else {

					LayalinaData article = arrayArticles.get(position * 2);

					String title = article.getTitle();
					String photoUrl = article.getPhoto();

					holder.tvRight
							.setText(article != null ? Html.fromHtml(title)
									: "");

					if (photoUrl != null) {
						dataAccess.displayPhoto(photoUrl, Configuration.PHOTO_SIZE.THUMBNAIL,
								holder.ivRight);
					}

					holder.rlRight.setVisibility(View.VISIBLE);
					holder.rlRight.setTag(article);
					// The tag carries the article that onClick passes to gotoArticle.
					holder.rlRight.setOnClickListener(FragmentArticles.this);
				}
			} catch (Exception e) {
				// Any failure while binding hides this half instead of breaking the row.
				holder.rlRight.setVisibility(View.INVISIBLE);
			}

			// left

			try {
				item = position * 2 + 1;

				// With an odd total, the last row has no left article. For 7 articles, row 3 needs
				// index 7, which is past index 6, so the left half is hidden.
				if (item > arrayArticles.size() - 1) {

					holder.rlLeft.setVisibility(View.INVISIBLE);

				} else {
					LayalinaData article = arrayArticles.get(position * 2 + 1);

					String title = article.getTitle();
					String photoUrl = article.getPhoto();

					holder.tvLeft
							.setText(article != null ? Html.fromHtml(title)
									: "");

					if (photoUrl != null) {
						dataAccess.displayPhoto(photoUrl, Configuration.PHOTO_SIZE.THUMBNAIL,
								holder.ivLeft);
					}

					holder.rlLeft.setVisibility(View.VISIBLE);
					holder.rlLeft.setTag(article);
					holder.rlLeft.setOnClickListener(FragmentArticles.this);
				}
			} catch (Exception e) {
				// As on the right, a binding failure hides only the left half.
				holder.rlLeft.setVisibility(View.INVISIBLE);
			}

			return v;
		}

		/**
		 * Caches one row's child views so recycled rows skip findViewById.
		 */
		class ViewHolder {

			TextView tvLeft, tvRight;
			ImageView ivLeft, ivRight;
			RelativeLayout rlLeft, rlRight;

		}

	}
}
