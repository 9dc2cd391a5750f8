/*
 * Runs a two-page photo picker. The selection page lists gallery photos two per row, toggles a
 * selection of up to 20 and opens a tapped photo in the editor page. The editor decodes the photo
 * in the background, previews filters on an AsyncTask and collects tags. setPhotoFilter either
 * stores those tags for the original photo or saves a filtered copy and reloads the gallery, and
 * displayDualImages then moves the selection and tags from the original to the copy. Worker
 * threads share the selection list, tag map, filter and bitmap fields with the UI thread and post
 * their UI work through one Handler.
 */
package com.nordatec.apps.android.layalina.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.base.BaseFragment;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.image.ImageFilters;
import com.nordatec.apps.android.layalina.image.ImageLoader;
import com.nordatec.apps.android.layalina.ui.LayalinaTagEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FragmentGalleryPicker extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Host activity, cast in onAttach; showPhotoEdit calls it with no null check, so the fragment
	 * must be attached before the view is built.
	 */
	OnFragmentEventListener listener;
	
	private ImageLoader imageLoader;
	
	LinearLayout pagePhotoEdit;
	RelativeLayout pagePhotoSelection;
	ScrollView svEditing;
	
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the fragment; worker
	 * threads below post all view changes through it.
	 */
	Handler handler = new Handler();
	
	boolean isEditing = false;
	
	// *** Gallery Selection ****
	AbsListView.LayoutParams rowParams;
	LayoutInflater layoutInflater;
	/**
	 * Half the screen width, set in initialize; for example, a 1080 px wide screen gives 540 px
	 * rows.
	 */
	int rowHeight = 0;
	//
	TextView tvNoSelection;
	ProgressBar pdListLoading;
	ListView lvPhotos;
	Button btnInfo, btnSelected, btnAll, btnCamera;
	LinearLayout llOptions;
	//
	ArrayList<String> arrayPhotosSelected = new ArrayList<String>();
	/**
	 * Keys are selected photo paths; each value is that photo's tag list, or null when the photo
	 * was checked without tags.
	 */
	HashMap<String, ArrayList<String>> mapSelectedData = new HashMap<String, ArrayList<String>>();
	/**
	 * Stays null until the gallery query succeeds; PhotoComparator orders the selection by index
	 * in this list.
	 */
	ArrayList<String> arrayGalleryPhotos;
	GalleryPhotosAdapter adapter;
	Animation listAnimation;
	// fragments params
	boolean allShown = true;
	// *** end: Gallery Selection ***
	
	// *** Photo Edit ***
	// * params
	
	String originalPhoto = null;
	/**
	 * Set by the save thread in setPhotoFilter, merged into the lists once by displayDualImages,
	 * then cleared by resetEditTools.
	 */
	String newPhotoPath = null;
	
	// * current image
	Bitmap bmOriginal = null;
	ContentResolver cr;
	/**
	 * NONE means no editor session; because switchFilter ignores a repeat of the current value, a
	 * reset to NONE makes the next switch to NORMAL go through.
	 */
	Configuration.PHOTO_FILTER filter = Configuration.PHOTO_FILTER.NONE;
	// * views
	ImageView ivPhoto;
	HorizontalScrollView svFilters;
	ProgressBar pbEditLoading;
	AsyncPhotoFilter asyncPhotoFilter = null;
	// tools
	LayalinaTagEditor tagEditor = null;
	RelativeLayout rlGrey, rlNormal, rlSepia, rlBrightness, rlContrast, rlDepth, 
	rlGamma, rlGaussian, rlSaturation, rlShading, rlRandom, rlSharpen, rlOld;
	ImageView ivCheckGrey, ivCheckNormal, ivCheckSepia, ivCheckBrightness, ivCheckContrast, ivCheckDepth, 
	ivCheckGamma, ivCheckGaussian, ivCheckSaturation, ivCheckShading, ivCheckRandom, ivCheckSharpen, ivCheckOld;
	
	// ******
	
	final DataAccess.OnGalleryPhotosListener galleryPhotosListener = new DataAccess.OnGalleryPhotosListener() {
		
		@Override
		public void onGalleryPhotosReceived(ArrayList<String> arrayPhotos) {
			// allShown is forced false so displayDualImages(true) sees a change and loads the new
			// list, even though the full gallery was already the active view.
			arrayGalleryPhotos = arrayPhotos;
			allShown = false;
			displayDualImages(true);
		}
		
		@Override
		public void onError(String message) {
			// A failed query (an empty gallery has no first row) ends the loading as an empty list.
			allShown = false;
			displayDualImages(true);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.fragment_gallery_picker, container, false);
		layoutInflater = inflater;
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		try
		{
			// initialize must run first because showPhotoEdit touches the views it looks up; any
			// exception here is swallowed and leaves the page half set up.
			initialize();
			// Starts on the selection page with the editor state cleared.
			showPhotoEdit(false, true);
			getStoragePhotos();
		}
		catch(Exception e)
		{
			
		}
	}
	
	void initialize()
	{
		pagePhotoEdit = (LinearLayout)getView().findViewById(R.id.pagePhotoEdit);
		pagePhotoSelection = (RelativeLayout)getView().findViewById(R.id.pagePhotoSelection);
		svEditing = (ScrollView)getView().findViewById(R.id.svEditing);
		
		tvNoSelection = (TextView)pagePhotoSelection.findViewById(R.id.tvNoSelection);
		pdListLoading = (ProgressBar)pagePhotoSelection.findViewById(R.id.pbLoading);
		lvPhotos = (ListView)pagePhotoSelection.findViewById(R.id.lvPhotos);
		llOptions = (LinearLayout)pagePhotoSelection.findViewById(R.id.llOptions);
		btnInfo = (Button)pagePhotoSelection.findViewById(R.id.btnInfo);
		btnSelected = (Button)pagePhotoSelection.findViewById(R.id.btnSelected);
		btnAll = (Button)pagePhotoSelection.findViewById(R.id.btnAll);
		btnCamera = (Button)pagePhotoSelection.findViewById(R.id.btnCamera);
		
		ivPhoto = (ImageView)pagePhotoEdit.findViewById(R.id.ivPhoto);
		pbEditLoading = (ProgressBar)pagePhotoEdit.findViewById(R.id.pbLoading);
		tagEditor = (LayalinaTagEditor)pagePhotoEdit.findViewById(R.id.tagEditor);
		svFilters = (HorizontalScrollView)pagePhotoEdit.findViewById(R.id.svFilters);
		rlGrey = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlGrey);
		rlNormal = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlNormal);
		rlSepia = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlSepia);
		rlBrightness = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlBrightness);
		rlContrast = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlContrast);
		rlDepth = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlDepth);
		rlGamma = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlGamma);
		rlGaussian = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlGaussian);
		rlSaturation = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlSaturation);
		rlShading = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlShading);
		rlRandom = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlRandom);
		rlSharpen = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlSharpen);
		rlOld = (RelativeLayout)pagePhotoEdit.findViewById(R.id.rlOld);
		ivCheckGrey = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckGrey);
		ivCheckNormal = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckNormal);
		ivCheckSepia = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckSepia);
		ivCheckBrightness = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckBrightness);
		ivCheckContrast = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckContrast);
		ivCheckDepth = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckDepth);
		ivCheckGamma = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckGamma);
		ivCheckGaussian = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckGaussian);
		ivCheckSaturation = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckSaturation);
		ivCheckShading = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckShading);
		ivCheckRandom = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckRandom);
		ivCheckSharpen = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckSharpen);
		ivCheckOld = (ImageView)pagePhotoEdit.findViewById(R.id.ivCheckOld);
		
		btnInfo.setOnClickListener(this);
		btnCamera.setOnClickListener(this);
		ivPhoto.setOnClickListener(this);
		rlNormal.setOnClickListener(this);
		rlGrey.setOnClickListener(this);
		rlSepia.setOnClickListener(this);
		rlBrightness.setOnClickListener(this);
		rlContrast.setOnClickListener(this);
		rlDepth.setOnClickListener(this);
		rlGamma.setOnClickListener(this);
		rlGaussian.setOnClickListener(this);
		rlSaturation.setOnClickListener(this);
		rlShading.setOnClickListener(this);
		rlRandom.setOnClickListener(this);
		rlSharpen.setOnClickListener(this);
		rlOld.setOnClickListener(this);
		
		pbEditLoading.setVisibility(View.INVISIBLE);
		tvNoSelection.setVisibility(View.GONE);
		tvNoSelection.setTypeface(Configuration.getNormalTextTypeFace());
		
		// Rows are fixed at half the screen width; rowParams below carries this height to every
		// inflated row.
		rowHeight = Configuration.getScreenWidth() / 2;
		adapter = new GalleryPhotosAdapter();
		lvPhotos.setAdapter(adapter);
		rowParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight);
		imageLoader = new ImageLoader(Configuration.getAppContext());
		
		// Fades the list from 30% to full opacity over 400 ms; replayed whenever the shown list
		// changes.
		listAnimation = new AlphaAnimation(0.3f, 1f);
		listAnimation.setInterpolator(new DecelerateInterpolator());
		listAnimation.setDuration(400);
		
		// Photo preview height is the screen height less Configuration.getPXSize(278).
		int photoHeight = Configuration.getScreenHeight() - Configuration.getPXSize(278);
        RelativeLayout.LayoutParams paramsPhoto = (RelativeLayout.LayoutParams) ivPhoto.getLayoutParams();
        paramsPhoto.height = photoHeight;
        ivPhoto.setLayoutParams(paramsPhoto);
	}
	
	public void getStoragePhotos()
	{
		// The tab buttons lose their listeners while loading so the view can't be switched
		// mid-query; displayDualImages gives them back. Posting lets this method be called from
		// the save thread as well.
		handler.post(new Runnable()
		{
			public void run()
			{
				btnSelected.setOnClickListener(null);
				btnAll.setOnClickListener(null);
				
				lvPhotos.setVisibility(View.GONE);
				pdListLoading.setVisibility(View.VISIBLE);
			}
		});
		new Thread(new Runnable() {
            @Override
            public void run() 
            {
            	// The query runs on its own thread; galleryPhotosListener receives the list or the
            	// error.
            	DataAccess.getInstance().requestGalleryPhotos(galleryPhotosListener);
            }
        }).start();
	}
	
	/**
	 * Always re-enables the tab buttons and shows the list, but reloads the adapter only when
	 * showAll differs from allShown, so tapping the tab already shown changes nothing else.
	 */
	void displayDualImages(final boolean showAll)
	{
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				btnSelected.setOnClickListener(FragmentGalleryPicker.this);
				btnAll.setOnClickListener(FragmentGalleryPicker.this);
				pdListLoading.setVisibility(View.INVISIBLE);
				lvPhotos.setVisibility(View.VISIBLE);
				
				if(showAll != allShown)
				{
					// Flips allShown, which now equals showAll.
					allShown = !allShown ? true : false;
					lvPhotos.startAnimation(listAnimation);
					
					// update data
					try
					{
						// newly saved filtered photo
						if(newPhotoPath != null && !arrayGalleryPhotos.contains(newPhotoPath))
						{
							// The saved copy goes to the head of the gallery list and replaces the
							// original in the selection, along with the editor's current tags. The
							// editor still holds those tags because setPhotoFilter closed it
							// without a reset. This merge happens only when the reloaded gallery
							// does not already list the new path.
							arrayGalleryPhotos.add(0, newPhotoPath);
							arrayPhotosSelected.add(newPhotoPath);
							if(arrayPhotosSelected.contains(originalPhoto))
							{
								arrayPhotosSelected.remove(originalPhoto);
								if(mapSelectedData.containsKey(originalPhoto))
									mapSelectedData.remove(originalPhoto);
							}
							// get the current tags
							ArrayList<String> tags = tagEditor.getTags();
							if(tags != null && tags.size() > 0)
							{
								ArrayList<String> temp = new ArrayList<String>();
								temp.addAll(tags);
								mapSelectedData.put(newPhotoPath, temp);
							}
							// The new path sits at gallery index 0, so it sorts to the front of
							// the selection.
							Collections.sort(arrayPhotosSelected, new PhotoComparator());
						}
						
						
						// The adapter keeps a reference to the live list, so later changes to
						// arrayPhotosSelected appear after notifyDataSetChanged.
						adapter.updateData(showAll ? arrayGalleryPhotos : arrayPhotosSelected);
						lvPhotos.setSelection(0);
						// The "no selection" text shows only in selected-only mode with an empty
						// selection.
						if(!showAll && arrayPhotosSelected != null)
						{
							if(arrayPhotosSelected.isEmpty())
								tvNoSelection.setVisibility(View.VISIBLE);
							else
								tvNoSelection.setVisibility(View.GONE);
						}
						else
							tvNoSelection.setVisibility(View.GONE);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					// The options background marks which tab is active.
					llOptions.setBackgroundResource(showAll ? R.drawable.gallery_option_right : R.drawable.gallery_option_left);
					// Clearing here drops newPhotoPath, so a saved copy is merged only once, and
					// releases the editor bitmap.
					resetEditTools();
				}
			}
		});
	}
	
	public boolean isEditing()
	{
		return isEditing;
	}
	
	/**
	 * resetEdit false keeps the tags, original path and new path alive past closing;
	 * setPhotoFilter relies on this after saving. The two pages are always shown one at a time.
	 */
	public void showPhotoEdit(boolean show, boolean resetEdit)
	{
		if(resetEdit)
			resetEditTools();
		pagePhotoEdit.setVisibility(show ? View.VISIBLE : View.GONE);
		svEditing.setVisibility(show ? View.VISIBLE : View.GONE);
		pagePhotoSelection.setVisibility(!show ? View.VISIBLE : View.GONE);
		listener.onShowPhotoFilterButton(show);
		isEditing = show;
		
		try {
	        // getCurrentFocus may return null when nothing has focus; the exception is swallowed
	        // and the keyboard stays as it is.
	        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	    } 
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Null or empty paths are ignored. originalPhoto is set before switchFilter so the decode
	 * thread reads the right path; after resetEditTools the filter is NONE, so the switch to
	 * NORMAL always starts that decode.
	 */
	void editPhoto(String photoPath)
	{
		if(photoPath == null || photoPath.length() == 0)
			return;
		showPhotoEdit(true, false);
		originalPhoto = photoPath;
		switchFilter(Configuration.PHOTO_FILTER.NORMAL);
	}
	
	/**
	 * Picking NORMAL shows the decoded bitmap, decoding it first if needed. Any other filter runs
	 * at once only when the decode has finished; otherwise the choice waits in this.filter and is
	 * applied when the decode completes.
	 */
	void switchFilter(Configuration.PHOTO_FILTER filter)
	{
		if(this.filter == filter)
			return;
		
		this.filter = filter;
		highlightCurrentFilter();
		
		if(filter == Configuration.PHOTO_FILTER.NORMAL)
		{
			if(bmOriginal != null)
				ivPhoto.setImageBitmap(bmOriginal);
			else
			{
				// The path is captured so the posted result can be compared with originalPhoto,
				// which may have changed by the time the decode ends.
				final String photo = originalPhoto;
				new Thread(new Runnable() {
			        @Override
			        public void run() 
			        {
			        	final Bitmap bm = Configuration.decodeSampledBitmapFromStorage(photo, 200, 200);
			        	handler.post(new Runnable()
			        	{
			        		public void run()
			        		{
			        			// A decode that ends after the editor was left, or after another
			        			// decode of the same photo, is dropped.
			        			if(photo == null || !photo.equals(originalPhoto) || bmOriginal != null)
			        				return;
			        			bmOriginal = bm;
			        			// A non-null asyncPhotoFilter marks that bmOriginal has been
			        			// decoded. A filter chosen while decoding is applied now.
			        			asyncPhotoFilter = new AsyncPhotoFilter();
			        			if(FragmentGalleryPicker.this.filter == Configuration.PHOTO_FILTER.NORMAL)
			        				ivPhoto.setImageBitmap(bmOriginal);
			        			else
			        				asyncPhotoFilter.execute(new Configuration.PHOTO_FILTER[]{FragmentGalleryPicker.this.filter});
			        		}
			        	});
			        }
			    }).start();
			}
			try
			{
				// Tags stored for this photo are loaded into the editor when it opens, and again
				// each time Normal is chosen.
				if(mapSelectedData.containsKey(originalPhoto))
				{
					ArrayList<String> tags = mapSelectedData.get(originalPhoto);
					if(tags != null && tags.size() > 0)
						tagEditor.preloadTags(tags);
				}
			}
			catch(Exception e)
			{
				
			}
		}
		else if(asyncPhotoFilter != null)
		{
			// cancel(true) interrupts the previous task, and a cancelled AsyncTask skips
			// onPostExecute, so a slow earlier filter can't overwrite the newer preview.
			asyncPhotoFilter.cancel(true);
			asyncPhotoFilter = new AsyncPhotoFilter();
			asyncPhotoFilter.execute(new Configuration.PHOTO_FILTER[]{this.filter});
		}
	}
	
	/**
	 * Marks the chosen filter's check icon and clears the rest; with NONE, all are cleared.
	 */
	void highlightCurrentFilter()
	{
		ivCheckNormal.setImageResource(filter == Configuration.PHOTO_FILTER.NORMAL ? R.drawable.icon_check_selected : R.drawable.icon_check);
		ivCheckGrey.setImageResource(filter == Configuration.PHOTO_FILTER.GREY ? R.drawable.icon_check_selected : R.drawable.icon_check);
		ivCheckSepia.setImageResource(filter == Configuration.PHOTO_FILTER.SEPIA ? R.drawable.icon_check_selected : R.drawable.icon_check);
		ivCheckBrightness.setImageResource(filter == Configuration.PHOTO_FILTER.BRIGHTNESS ? R.drawable.icon_check_selected : R.drawable.icon_check);
		ivCheckContrast.setImageResource(filter == Configuration.PHOTO_FILTER.CONTRAST ? R.drawable.icon_check_selected : R.drawable.icon_check);
		ivCheckDepth.setImageResource(filter == Configuration.PHOTO_FILTER.DECREASE_COLOR_DEPTH ? R.drawable.icon_check_selected : R.drawable.icon_check);
		ivCheckGamma.setImageResource(filter == Configuration.PHOTO_FILTER.GAMMA ? R.drawable.icon_check_selected : R.drawable.icon_check);
		ivCheckGaussian.setImageResource(filter == Configuration.PHOTO_FILTER.GAUSSIAN_BLUR ? R.drawable.icon_check_selected : R.drawable.icon_check);
		ivCheckSaturation.setImageResource(filter == Configuration.PHOTO_FILTER.SATURATION ? R.drawable.icon_check_selected : R.drawable.icon_check);
		ivCheckShading.setImageResource(filter == Configuration.PHOTO_FILTER.SHADING ? R.drawable.icon_check_selected : R.drawable.icon_check);
		ivCheckRandom.setImageResource(filter == Configuration.PHOTO_FILTER.RANDOM ? R.drawable.icon_check_selected : R.drawable.icon_check);
		ivCheckSharpen.setImageResource(filter == Configuration.PHOTO_FILTER.SHARPEN ? R.drawable.icon_check_selected : R.drawable.icon_check);
		ivCheckOld.setImageResource(filter == Configuration.PHOTO_FILTER.OLD ? R.drawable.icon_check_selected : R.drawable.icon_check);
	}
	
	/**
	 * Applies one filter to the shared bmOriginal off the UI thread. NORMAL, NONE and any failure
	 * yield null, which leaves the shown image unchanged.
	 */
	class AsyncPhotoFilter extends AsyncTask<Configuration.PHOTO_FILTER, Void, Bitmap>
	{
		Configuration.PHOTO_FILTER filter = Configuration.PHOTO_FILTER.NONE;
		protected Bitmap doInBackground(Configuration.PHOTO_FILTER... params) 
		{
			Bitmap bm = null;
			try 
	    	{
				filter = params[0];
				switch (filter) 
		    	{
					case GREY:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.GREY);
						break;
					case SEPIA:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.SEPIA);
						break;
					case BRIGHTNESS:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.BRIGHTNESS);
						break;
					case DECREASE_COLOR_DEPTH:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.DECREASE_COLOR_DEPTH);
						break;
					case CONTRAST:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.CONTRAST);
						break;
					case GAMMA:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.GAMMA);
						break;
					case GAUSSIAN_BLUR:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.GAUSSIAN_BLUR);
						break;
					case SATURATION:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.SATURATION);
						break;
					case SHADING:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.SHADING);
						break;
					case SMOOTH:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.SMOOTH);
						break;
					case RANDOM:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.RANDOM);
						break;
					case SHARPEN:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.SHARPEN);
						break;
					case OLD:
						bm = ImageFilters.applyPhotoFilter(bmOriginal, Configuration.PHOTO_FILTER.OLD);
						break;
					default:
						break;
				}
			} 
			catch (Exception e) 
			{

			}
			
			return bm;
		}
		
		protected void onPostExecute(Bitmap bm) 
		{
			if(bm != null)
				ivPhoto.setImageBitmap(bm);
		}
	}
	
	/**
	 * With NONE or NORMAL, no file is written: a non-empty tag list adds the original photo to the
	 * selection with a copy of the tags, and with no tags nothing is recorded. Any other filter
	 * saves a filtered file on a worker thread, so the editor is closed later without a reset.
	 */
	public void setPhotoFilter()
	{
		// get the tags
		final ArrayList<String> tags = tagEditor.getTags();
		if(filter == Configuration.PHOTO_FILTER.NONE || filter == Configuration.PHOTO_FILTER.NORMAL) 
		{
			if(tags.size() != 0)
			{
				if(!arrayPhotosSelected.contains(originalPhoto))
				{
					arrayPhotosSelected.add(originalPhoto);
				}
				// Keeps the selection in gallery order.
				Collections.sort(arrayPhotosSelected, new PhotoComparator());
				// save the tags
				ArrayList<String> temp = new ArrayList<String>();
				// Stores a separate list rather than the one getTags returned.
				temp.addAll(tags);
				mapSelectedData.put(originalPhoto, temp);
				// Redraws rows so the new check mark and any selected-only list update.
				adapter.notifyDataSetChanged();
			}
			lvPhotos.startAnimation(listAnimation);
			showPhotoEdit(false, true); 
			return;
		}
		
		
		listener.onDisplayProgressDialog(R.string.message_loading);
		new Thread(new Runnable() {
            @Override
            public void run() 
            {
            	// Assigned before getStoragePhotos so the reload's displayDualImages finds it.
            	newPhotoPath = ImageFilters.savePhotoFiltered(originalPhoto, filter);
            	// Asks the media scanner to index the new file so later gallery queries can
            	// include it.
            	getActivity().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(newPhotoPath))));
            	getStoragePhotos();
            	handler.post(new Runnable()
            	{
            		public void run()
            		{
            			try {
							showPhotoEdit(false, false);
						} catch (Exception e) {
						}
            			
            		}
            	});
            	// Runs on the worker thread, right after the posted close is queued.
            	listener.onDismissProgressDialog();
            }
        }).start();
	}
		
	
	/**
	 * Row i shows photos 2i and 2i+1 of the current list.
	 */
	class GalleryPhotosAdapter extends BaseAdapter
	{
		ArrayList<String> arrayPhotos;
		
		public void updateData(ArrayList<String> arrayPhotos)
		{
			this.arrayPhotos = arrayPhotos;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Rows are the photo count divided by two and rounded up; for example, 5 photos give 3
			// rows, and the last row holds one photo.
			return arrayPhotos == null ? 0 : (arrayPhotos.size() % 2 == 0 ? arrayPhotos.size() / 2 : arrayPhotos.size() / 2 + 1);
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
			View v = convertView;
			ViewHolderDual viewHolder;
			
			if(v == null)
			{
				// Inflated with no parent, so rowParams is set explicitly to give the row its
				// height.
				v = layoutInflater.inflate(R.layout.row_dual_gallery, null);
				v.setLayoutParams(rowParams);
				viewHolder = new ViewHolderDual();
				viewHolder.ivPhoto1 = (ImageView)v.findViewById(R.id.ivPhoto1);
				viewHolder.ivPhoto2 = (ImageView)v.findViewById(R.id.ivPhoto2);
				viewHolder.rlPhoto1 = (RelativeLayout)v.findViewById(R.id.rlPhoto1);
				viewHolder.rlPhoto2 = (RelativeLayout)v.findViewById(R.id.rlPhoto2);
				viewHolder.ivCheck1 = (ImageView)v.findViewById(R.id.ivCheck1);
				viewHolder.ivCheck2 = (ImageView)v.findViewById(R.id.ivCheck2);
				// Cells and check icons share one listener, which reads the photo path from the
				// tag set below.
				viewHolder.rlPhoto1.setOnClickListener(photoItemListener);
				viewHolder.rlPhoto2.setOnClickListener(photoItemListener);
				viewHolder.ivCheck1.setOnClickListener(photoItemListener);
				viewHolder.ivCheck2.setOnClickListener(photoItemListener);
				v.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolderDual)v.getTag();
			
			// get 1st photo
			try
			{
				// Rows are built with a holder, so every field is reset here for recycled rows.
				String photo1 = arrayPhotos.get(position * 2);
				viewHolder.rlPhoto1.setVisibility(View.VISIBLE);
				// Clears a recycled image so the previous photo doesn't show while the loader
				// works.
				viewHolder.ivPhoto1.setImageResource(R.color.transparent);
				imageLoader.displayImage(photo1, viewHolder.ivPhoto1);
				// set the checkState
				if(arrayPhotosSelected.contains(photo1))
					viewHolder.ivCheck1.setImageResource(R.drawable.icon_check_selected);
				else
					viewHolder.ivCheck1.setImageResource(R.drawable.icon_check);
				
				viewHolder.rlPhoto1.setTag(photo1);
				viewHolder.ivCheck1.setTag(photo1);
			}
			catch(Exception e)
			{
				viewHolder.rlPhoto1.setVisibility(View.INVISIBLE);
			}
			
			// get 2nd photo
			try
			{
				// On an odd count, the last row's second index is past the end; for 5 photos, row
				// 2 asks for index 5. The exception hides the cell but keeps its space.
				String photo2 = arrayPhotos.get(position * 2 + 1);
				viewHolder.rlPhoto2.setVisibility(View.VISIBLE);
				viewHolder.ivPhoto2.setImageResource(R.color.transparent);
				imageLoader.displayImage(photo2, viewHolder.ivPhoto2);
				// set the checkState
				if(arrayPhotosSelected.contains(photo2))
					viewHolder.ivCheck2.setImageResource(R.drawable.icon_check_selected);
				else
					viewHolder.ivCheck2.setImageResource(R.drawable.icon_check);
				
				viewHolder.rlPhoto2.setTag(photo2);
				viewHolder.ivCheck2.setTag(photo2);
			}
			catch(Exception e)
			{
				viewHolder.rlPhoto2.setVisibility(View.INVISIBLE);
			}
			
			return v;
		}
		
		/**
		 * A cell tap opens the editor; a check tap toggles the photo's selection.
		 */
		public View.OnClickListener photoItemListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageView ivCheck = null;
				String photo;
				switch(v.getId())
				{
					case R.id.rlPhoto1:
					case R.id.rlPhoto2:
						photo = String.valueOf(v.getTag());
						editPhoto(photo);
						break;
					
					case R.id.ivCheck1:
						// findViewById on a view returns that view when its own id matches, so
						// ivCheck is the tapped icon; this case falls through to the next.
						ivCheck = (ImageView)v.findViewById(R.id.ivCheck1);
					case R.id.ivCheck2:
						if(ivCheck == null)
							ivCheck = (ImageView)v.findViewById(R.id.ivCheck2);
						photo = String.valueOf(ivCheck.getTag());
						// check to see if selected or unselected
						if(ivCheck != null)
						{
							if(arrayPhotosSelected.contains(photo))
							{
								ivCheck.setImageResource(R.drawable.icon_check);
								arrayPhotosSelected.remove(photo);
								if(mapSelectedData.containsKey(photo))
									mapSelectedData.remove(photo);
								
								// In selected-only mode the shown list is the selection itself, so
								// removing a photo needs a refresh; in full mode the icon change
								// is enough.
								if(!allShown)
									GalleryPhotosAdapter.this.notifyDataSetChanged();
								
								if(!allShown && arrayPhotosSelected.isEmpty())
									tvNoSelection.setVisibility(View.VISIBLE);
							}
							else
							{
								// When the selection already holds 20 photos, a toast appears and
								// nothing is added.
								if(arrayPhotosSelected.size() == 20)
									Configuration.displayToast(R.string.cant_choose_more, Toast.LENGTH_SHORT);
								else
								{
									ivCheck.setImageResource(R.drawable.icon_check_selected);
									arrayPhotosSelected.add(photo);
									if(mapSelectedData.containsKey(photo))
										mapSelectedData.remove(photo);
									// A newly checked photo starts with null tags, replacing any
									// earlier entry.
									mapSelectedData.put(photo, null);
									Collections.sort(arrayPhotosSelected, new PhotoComparator());
								}
							}
						}
						break;
				}
			}
		};
	}
	
	/**
	 * Orders paths by their index in arrayGalleryPhotos; for example, with gallery [a, b, c], the
	 * selection [c, a] sorts to [a, c]. A path not in the gallery has index -1 and sorts first.
	 */
	class PhotoComparator implements Comparator<String>
	{
		@Override
		public int compare(String lhs, String rhs) 
		{
			int lpos = arrayGalleryPhotos.indexOf(lhs);
			int rpos = arrayGalleryPhotos.indexOf(rhs);
			return lpos > rpos ? 1 : -1;
		}
	}
	
	void onSelectionFinished()
	{
		try
		{
			// Hands the live selection list and tag map to the host; map values may be null for
			// photos without tags.
			if(arrayPhotosSelected.size() > 0)
				listener.onNewEventInfoSelected(arrayPhotosSelected, mapSelectedData);
			else
				Configuration.displayToast(R.string.message_no_photos_selected, Toast.LENGTH_SHORT);
		}
		catch(Exception e)
		{
			
		}
			
	}
	
	/**
	 * Ends the editor session: filter back to NONE, bitmap recycled, pending filter task
	 * cancelled, paths cleared and tag editor reset. Exceptions are swallowed.
	 */
	void resetEditTools()
	{
		try
		{
			// reset all
			filter = Configuration.PHOTO_FILTER.NONE;
			if(bmOriginal != null)
				bmOriginal.recycle();
			bmOriginal = null;
			if(asyncPhotoFilter != null)
				asyncPhotoFilter.cancel(true);
			asyncPhotoFilter = null;
			ivPhoto.setImageResource(R.color.transparent);
			originalPhoto = null;
			newPhotoPath = null;
			tagEditor.reset();
			
			// The scroll reset is posted so it runs on the handler's thread after the current
			// work.
			handler.post(new Runnable()
			{
				public void run()
				{
					try
					{
						// reset the filter scrollbar
						svFilters.fullScroll(HorizontalScrollView.FOCUS_UP);
						svFilters.fullScroll(HorizontalScrollView.FOCUS_LEFT);
					}
					catch(Exception e)
					{
						
					}
				}
			});
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Cached child views of one dual row, stored as the row's tag.
	 */
	static class ViewHolderDual
	{
		ImageView ivPhoto1, ivPhoto2, ivCheck1, ivCheck2;
		RelativeLayout rlPhoto1, rlPhoto2;
	}
	
	/**
	 * The tab buttons reach here only after loading restores their listeners; tapping the photo
	 * opens tag input; each filter cell maps to a switchFilter value.
	 */
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.ivPhoto:
				tagEditor.showInput(true);
				break;
			
			case R.id.btnCamera:
				try
				{
					listener.onCameraSelected();
				}
				catch(Exception e)
				{
					
				}
				break;
			case R.id.btnInfo:
				onSelectionFinished();
				break;
			case R.id.btnSelected:
				displayDualImages(false);
				break;
			case R.id.btnAll:
				displayDualImages(true);
				break;
			
			case R.id.rlNormal:
				switchFilter(Configuration.PHOTO_FILTER.NORMAL);
				break;
			case R.id.rlGrey:
				switchFilter(Configuration.PHOTO_FILTER.GREY);
				break;	
			case R.id.rlSepia:
				switchFilter(Configuration.PHOTO_FILTER.SEPIA);
				break;
			case R.id.rlBrightness:
				switchFilter(Configuration.PHOTO_FILTER.BRIGHTNESS);
				break;
			case R.id.rlContrast:
				switchFilter(Configuration.PHOTO_FILTER.CONTRAST);
				break;
			case R.id.rlDepth:
				switchFilter(Configuration.PHOTO_FILTER.DECREASE_COLOR_DEPTH);
				break;
			case R.id.rlGamma:
				switchFilter(Configuration.PHOTO_FILTER.GAMMA);
				break;
			case R.id.rlGaussian:
				switchFilter(Configuration.PHOTO_FILTER.GAUSSIAN_BLUR);
				break;
			case R.id.rlSaturation:
				switchFilter(Configuration.PHOTO_FILTER.SATURATION);
				break;
			case R.id.rlShading:
				switchFilter(Configuration.PHOTO_FILTER.SHADING);
				break;
			case R.id.rlRandom:
				switchFilter(Configuration.PHOTO_FILTER.RANDOM);
				break;
			case R.id.rlSharpen:
				switchFilter(Configuration.PHOTO_FILTER.SHARPEN);
				break;
			case R.id.rlOld:
				switchFilter(Configuration.PHOTO_FILTER.OLD);
				break;
			
			default:
				break;
		}
	}
	
	@Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try {
        	// A host that doesn't implement OnFragmentEventListener fails here with a
        	// ClassCastException naming the activity.
        	listener = (OnFragmentEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnActionListener");
        }
    }
}
