/*
 * Shows an event title header above one row per event photo, where each row gives the photo's
 * thumbnail, file name and upload status, and tapping the header animates the rows open or shut.
 * setNewEvent builds the header first and then the rows, because addRow calls flipArrow, which
 * needs titleLayout. Rows are kept in mapRow by photo path, so the outer updateContent can route
 * progress to the right row. The expand flag is inverted: true means the rows are collapsed and
 * the next tap should expand them. arrayRows is created only by setInitialState, so that call must
 * come before rows are added while initialState is false.
 */
package com.nordatec.apps.android.layalina.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.Configuration.UPLOAD_STATUS;
import com.nordatec.apps.android.layalina.data.objects.NewEvent;
import com.nordatec.apps.android.layalina.data.objects.NewEventPhoto;
import com.nordatec.apps.android.layalina.image.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class NewEventExpandableLayout extends LinearLayout {
	Context context;

	/**
	 * llTitle holds the header; llContainer holds the rows, and its height is what the expand and
	 * collapse animations change.
	 */
	LinearLayout llContainer, llTitle;

	TitleLayout titleLayout;

	/**
	 * Keyed by photo path, which is also each row's tag; if two photos share a path, the later row
	 * replaces the earlier one and only it receives updates.
	 */
	HashMap<String, RowLayout> mapRow;

	/**
	 * True while the rows are collapsed, so isExpanded returns its negation.
	 */
	private boolean expand;

	private int childCount = 0;// Number of child nodes.

	private int layoutHeight = -1;// Layout height.

	private int rowHeight = -1;// Each line height.

	/**
	 * While true, addRow puts rows straight into llContainer; while false, rows wait in arrayRows
	 * until the first expand adds them.
	 */
	private boolean initialState = true;

	private int duration = 200;

	LayoutInflater inflator;

	int id = 0;

	NewEvent newEvent = null;

	ArrayList<LinearLayout> arrayRows;

	ArrayList<NewEventPhoto> photos = null;

	private ImageLoader imageLoader;

	public NewEventExpandableLayout(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public NewEventExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		setOrientation(VERTICAL);

		float density = context.getResources().getDisplayMetrics().density;
		int margin = (int) (5 * density);
		LayoutParams mainParams = new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		mainParams.setMargins(0, margin, 0, margin);
		setLayoutParams(mainParams);

		llContainer = new LinearLayout(context);
		llContainer.setOrientation(VERTICAL);
		// The container starts 1 px tall, and the -1 top margin cancels that pixel, so it takes no
		// net space until addRow sets its real height.
		LayoutParams llContainerParams = new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1);

		llContainerParams.setMargins(0, -1, 0, 0);
		llContainer.setLayoutParams(llContainerParams);
		llContainer.setPadding(0, 1, 0, 0);

		llTitle = new LinearLayout(context);

		addView(llTitle);
		addView(llContainer);

		inflator = LayoutInflater.from(context);

		imageLoader = new ImageLoader(context);
	}

	/**
	 * Stores the id only in this class's own field and does not call super.setId, so the View's
	 * own id is left unchanged.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public boolean isExpanded() {
		return !expand;
	}

	/**
	 * if last expandable item will be expanded by default
	 * 
	 * @param initialState
	 */
	public void setInitialState(boolean initialState) {
		this.initialState = initialState;
		arrayRows = new ArrayList<LinearLayout>();
	}

	/**
	 * getPhotos must return a non-null list, because createRows calls size on it.
	 */
	public void setNewEvent(NewEvent newEvent) {
		this.newEvent = newEvent;
		this.photos = newEvent.getPhotos();

		String title = newEvent.getTitle();
		setTitle(title);

		createRows();
	}

	public void setTitle(String title) {
		titleLayout = new TitleLayout(getContext(), title);
		LayoutParams titleParams = new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		titleLayout.setLayoutParams(titleParams);

		// The listener reads expand at click time, so the same header toggles in both directions.
		titleLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (expand) {
					expand();
				} else {
					collapse();
				}
			}
		});

		llTitle.removeAllViews();
		llTitle.addView(titleLayout);

	}

	/**
	 * Each photo gets a row whose height comes from Configuration.getPXSize(70); an exception for
	 * one photo is printed and only that photo is skipped.
	 */
	public void createRows() {

		mapRow = new HashMap<String, NewEventExpandableLayout.RowLayout>();
		for (int i = 0; i < photos.size(); i++) {

			try {
				NewEventPhoto photo = photos.get(i);
				LayoutParams rowParams = new LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						Configuration.getPXSize(70));

				RowLayout row = new RowLayout(context, photo);

				row.setLayoutParams(rowParams);

				addRow(row);

				mapRow.put(photo.getPhotoPath(), row);

			} catch (Exception e) {

				e.printStackTrace();
			}

		}

	}

	/**
	 * Every row is assumed to be as tall as the last one added; for example, three rows of 140 px
	 * give layoutHeight = 140 × 3 = 420.
	 */
	public void addRow(LinearLayout row) {
		rowHeight = row.getLayoutParams().height;
		childCount++;
		layoutHeight = rowHeight * childCount;

		if (initialState) {
			llContainer.addView(row);
			llContainer.getLayoutParams().height = layoutHeight;
		} else {
			arrayRows.add(row);
			flipArrow(false);// rows start collapsed, show the down
								// arrow.

			expand = true;
		}
	}

	public void expand() {

		// Height animations on expand always last 300 ms, and the fade-in runs 300 ms longer.
		duration = 300;

		// On the first expand with deferred rows, each row is taken from arrayRows, attached, and
		// then grown from 0 to rowHeight.
		if (!initialState) {
			initialState = true;

			ExpandableLayoutAnimation animLayout = new ExpandableLayoutAnimation(
					llContainer, layoutHeight, true);
			animLayout.startAnimation(duration);

			AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
			aa.setDuration(duration + 300);

			for (int i = 0; i < childCount; i++) {
				LinearLayout child = arrayRows.get(i);
				llContainer.addView(child);

				ExpandableLayoutAnimation animChild = new ExpandableLayoutAnimation(
						child, rowHeight, true);
				animChild.startAnimation(duration);

				child.startAnimation(aa);
			}
		}

		else {

			ExpandableLayoutAnimation animLayout = new ExpandableLayoutAnimation(
					llContainer, layoutHeight, true);
			animLayout.startAnimation(duration);

			AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
			aa.setDuration(duration + 300);

			for (int i = 0; i < childCount; i++) {
				View v = llContainer.getChildAt(i);
				ExpandableLayoutAnimation animChild = new ExpandableLayoutAnimation(
						v, rowHeight, true);

				animChild.startAnimation(duration);

				v.startAnimation(aa);
			}
		}

		expand = false;

	}

	public void collapse() {

		// Collapse always lasts 400 ms, and the fade-out runs 100 ms longer.
		duration = 400;

		ExpandableLayoutAnimation animLayout = new ExpandableLayoutAnimation(
				llContainer, layoutHeight, false);
		animLayout.startAnimation(duration);

		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(duration + 100);

		for (int i = 0; i < childCount; i++) {
			View v = llContainer.getChildAt(i);
			ExpandableLayoutAnimation animChild = new ExpandableLayoutAnimation(
					v, rowHeight, false);

			animChild.startAnimation(duration);

			v.startAnimation(aa);
		}

		expand = true;
	}

	/**
	 * to set animation duration
	 * 
	 * @param duration
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Scales a view's layout height linearly between 0 and the given height; its constructor also
	 * turns the header arrow up for an expansion and down for a collapse.
	 */
	class ExpandableLayoutAnimation extends Animation {

		View v;

		int initialHeight;

		boolean expand;

		public ExpandableLayoutAnimation(View view, int h, boolean expand) {
			this.expand = expand;
			v = view;

			initialHeight = h;
			flipArrow(expand);

		}

		/**
		 * Sets the duration and then starts this animation on its own target view, not on the
		 * outer layout.
		 */
		public void startAnimation(int duration) {
			this.setDuration(duration);
			v.startAnimation(this);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			final int newHeight;
			// For example, with initialHeight 420 at interpolatedTime 0.5, both directions give
			// 210; at 1.0, an expansion gives 420 and a collapse gives 0.
			if (expand) {
				newHeight = (int) (initialHeight * interpolatedTime);
			} else {
				newHeight = (int) (initialHeight * (1 - interpolatedTime));
			}

			v.getLayoutParams().height = newHeight;
			v.requestLayout();

			// The view is made visible on the first frame of an expansion and hidden on the last
			// frame of a collapse.
			if ((interpolatedTime == 0.0f) && expand) {
				v.setVisibility(VISIBLE);
			}

			if ((interpolatedTime == 1.0f) && !expand) {
				v.setVisibility(View.INVISIBLE);
			}

		}

		/**
		 * Returning true tells the framework that this animation changes the view's size, which it
		 * does by changing layout params on each frame.
		 */
		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	class RowLayout extends LinearLayout {
		NewEventPhoto photo;

		TextView tvName, tvStatus;
		ImageView ivPhoto;
		ProgressBar pbUpload;

		/**
		 * These are the three status labels that updateContent chooses between.
		 */
		String pending = "تنتظر التحميل", finished = "تم التحميل", uploading = "جاري التحميل";

		public RowLayout(Context context, NewEventPhoto photo) {
			super(context);

			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.row_photo_upload_status, this);

			ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
			tvName = (TextView) findViewById(R.id.tvName);
			tvStatus = (TextView) findViewById(R.id.tvStatus);
			pbUpload = (ProgressBar) findViewById(R.id.pbUpload);

			tvName.setTypeface(Configuration.getNormalTextTypeFace());
			tvStatus.setTypeface(Configuration.getNormalTextTypeFace());

			this.photo = photo;

			setTag(photo.getPhotoPath());

			initializeState();
		}

		void initializeState() {

			String path = photo.getPhotoPath();

			// load image
			imageLoader.displayImage(path, ivPhoto);

			// get name
			File file = new File(path);
			String name = file.getName();
			if (name != null) {
				tvName.setText(name);
			}

			UPLOAD_STATUS status = photo.getUploadStatus();

			// A row starts with progress 0; real progress arrives later through the outer
			// updateContent.
			updateContent(status, 0);

		}

		/**
		 * Only UPLOADING shows the bar and applies progress; the other statuses hide it. A null
		 * status throws from the switch.
		 */
		void updateContent(UPLOAD_STATUS status, int progress) {
			switch (status) {
			case PENDING:
				pbUpload.setVisibility(View.INVISIBLE);
				tvStatus.setText(pending);

				break;
			case UPLOADING:
				pbUpload.setVisibility(View.VISIBLE);
				tvStatus.setText(uploading);

				pbUpload.setProgress(progress);
				break;

			case UPLOADED:
				pbUpload.setVisibility(View.INVISIBLE);
				tvStatus.setText(finished);
				break;
			}
		}

	}

	class TitleLayout extends LinearLayout {
		TextView tvTitle;
		ImageView ivArrow;

		/**
		 * The title is kept only when it is non-empty, so setFinished appends its suffix to an
		 * empty string when no title was given.
		 */
		String title = "";

		public TitleLayout(Context context, String title) {
			super(context);

			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.row_photo_event_header, this);

			tvTitle = (TextView) findViewById(R.id.tvTitle);

			tvTitle.setTypeface(Configuration.getNormalTextTypeFace());

			ivArrow = (ImageView) findViewById(R.id.ivArrow);

			if (title != null && title.length() > 0) {
				tvTitle.setText(title);
				this.title = title;
			}

		}

		public void setFinished() {
			tvTitle.setText(title + " - تم التحميل");
		}

		public void setArrowUp() {
			ivArrow.setImageResource(R.drawable.icon_arrow_up);
		}

		public void setArrowDown() {
			ivArrow.setImageResource(R.drawable.icon_arrow_down);
		}

	}

	/**
	 * titleLayout must already exist, because this is called from addRow and from every
	 * ExpandableLayoutAnimation constructor.
	 */
	private void flipArrow(boolean up) {
		if (up) {
			titleLayout.setArrowUp();
		} else {
			titleLayout.setArrowDown();
		}
	}

	/**
	 * An unknown path yields a null row, and the resulting exception is caught and printed, so
	 * updates for paths not shown are dropped.
	 */
	public void updateContent(String path, UPLOAD_STATUS status, int progress) {

		try {
			RowLayout row = mapRow.get(path);
			row.updateContent(status, progress);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Marks the header as finished and collapses the rows only if they are currently expanded.
	 */
	public void onEventPhotosUploadFinished() {
		titleLayout.setFinished();
		if (!expand) {
			collapse();
		}
	}
}
