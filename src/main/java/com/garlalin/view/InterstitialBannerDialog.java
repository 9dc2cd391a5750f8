/*
 * Shows a locally stored ad for an alias in a translucent dialog. loadAd starts AdLoadTask, which
 * on a worker thread picks an available index entry, reads its size and click URL into the dialog,
 * and prepares a bitmap, a GIF page or MRAID HTML. publishProgress passes the entry to the UI
 * thread, which shows the dialog, builds the matching view into contentView, picks an animation
 * and sizes the container. It also sets DefaultManager.currentInterstitialMode, which the back
 * key, a click and an MRAID close put back to none.
 */
package com.garlalin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlalin.androidsdk.database.dao.AdDisplayDao;
import com.garlalin.androidsdk.database.dao.AdIndexDao;
import com.garlalin.androidsdk.database.dao.AdTriggerDao;
import com.garlalin.androidsdk.model.AdIndexRecord;
import com.garlalin.androidsdk.model.AdTriggerRecord;
import com.garlalin.androidsdk.mraid.MraidAdListener;
import com.garlalin.androidsdk.mraid.MraidWebView;
import com.garlalin.androidsdk.service.ZedoAdServingService;
import com.garlalin.androidsdk.utils.DefaultManager;

@SuppressWarnings("deprecation")
public final class InterstitialBannerDialog extends Dialog  implements android.view.View.OnClickListener, MraidAdListener {
	/**
	 * Stays -1 only with the two-argument constructor, and then the ad is laid out as a top-right
	 * popup with 25dp margins instead of full page.
	 */
	private int themeId = -1;
	
	private RelativeLayout container;
	View contentView;
	private String alias;
	public int animationType;
	public Animation animation;
	
	private Context context;
	private int adWidth;
	private int adHeight;
	ImageView closeButton;
	/**
	 * Set to 0 at construction, when an ad reaches the UI thread and when the GIF page finishes
	 * loading.
	 */
	public int loadState;
	private FrameLayout.LayoutParams closeLayoutParams;
	/**
	 * Filled by AdLoadTask from the trigger record; onClick opens it when it is not empty.
	 */
	private String clickUrl;
	
	public InterstitialBannerDialog(Context context, int themeResId, String alias) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// Any value other than -1 selects the full-page layout in addAdView and onProgressUpdate.
		this.themeId = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
		this.context = context;
		this.loadState = 0;
		this.alias = alias;
	}

	public InterstitialBannerDialog(Context context, String alias) {
		super(context);
		this.loadState = 0;
		this.context = context;
		this.alias = alias;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(null);
		setCanceledOnTouchOutside(false);

		// Feature requests must come before setContentView below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		container = new RelativeLayout(getContext());
		container.setPadding(0, 0, 0, 0);
		this.setContentView(container);	
		
		closeButton = new ImageView(getContext());	
		closeButton.setId(1);
		closeButton.setScaleType(ImageView.ScaleType.FIT_START);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setImageDrawable(DefaultManager.getCloseButtonDrawable(getContext()));
		closeButton.setOnClickListener(new CloseClickListener(this));
		closeButton.setVisibility(View.INVISIBLE);
		
		// The 40x50dp close button is added to the decor view, pinned right, not to the container,
		// so clearViews and removeAllViews on the container leave it in place.
		closeLayoutParams = new FrameLayout.LayoutParams(AdDisplayDao.dpToPixels(getContext(), 40), AdDisplayDao.dpToPixels(getContext(), 50));
			
		closeLayoutParams.gravity=Gravity.RIGHT;

		FrameLayout decor = (FrameLayout)getWindow().getDecorView();		
		decor.addView(closeButton, closeLayoutParams);	
		decor.setPadding(0, 0, 0, 0);
		decor.setBackgroundDrawable(null);

	}
	
	
	/**
	 * Loads an ad from database (if any) available in device for the corresponding alias.
	 */
	public final void loadAd() {
		AdLoadTask task = new AdLoadTask(this);
        task.execute(new Void[]{null});
	}
	
	/**
	 * Views that have no layout params are scaled to fit the screen with their aspect ratio kept.
	 * Example: a 300x250 px ad on a 1080x1920 screen gives ratios 3.6 and 7.68, so the scale is
	 * 3.6 and the view is 1080x900.
	 */
	public final void addAdView(View content) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)content.getLayoutParams();
        if(params == null) {
        	final float adImageWidth = adWidth;
    		final float adImageHeight = adHeight;
    		final float widthRatio =  (AdDisplayDao.getScreenWidth(getContext())/ adImageWidth) ;
    		final float heightRatio = (getContext().getResources().getDisplayMetrics().heightPixels/adImageHeight) ;
    		final float localScale = Math.min(widthRatio, heightRatio);
    		
    		final int width = Math.round(adImageWidth * localScale);
    		final int height = Math.round(adImageHeight * localScale);

            params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            
            // Popup mode only: 25dp top and right margins.
            if(themeId == -1) {
            	params.topMargin = AdDisplayDao.dpToPixels(context, 25);
            	params.rightMargin = AdDisplayDao.dpToPixels(context, 25);
            }
        }
        container.addView(content, params);
        
	}
	

	protected final void clearViews() {
		container.removeAllViews();		
	}

	@Override
	public void mraidAdResized() {}

	@Override
	public void mraidAdExpanded() {}

	@Override
	public void mraidAdClosed() {
		// Emptying the container before dismissing means a later show starts without the MRAID
		// view.
		container.removeAllViews();
		this.dismiss();
		// Reset after dismissal, as on the back key, so other code sees that no interstitial is
		// showing.
		DefaultManager.currentInterstitialMode = DefaultManager.INTERSTITIAL_MODE_NONE;
	}

	/**
	 * The worker thread writes dialog.adWidth, adHeight and clickUrl, and onProgressUpdate reads
	 * them later on the UI thread together with the bitmap, gifHtml and htmlContent fields of this
	 * task.
	 */
	static final class AdLoadTask extends AsyncTask {
		private Context context;
		private Bitmap bitmap;
		private String htmlContent;
		InterstitialBannerDialog dialog;
		private AdIndexRecord adEntry;
		private String gifHtml;
		
		public AdLoadTask(InterstitialBannerDialog dialog) {
			this.dialog = dialog;
			context = this.dialog.getContext().getApplicationContext();
		}

		/**
		 * Asks ZedoAdServingService to handle the rendered action for this index row id and alias;
		 * onPostExecute passes -1 when no ad was found.
		 */
		final void notifyAdRendered(long adIndexId) {
			Intent intent = new Intent(context, ZedoAdServingService.class);
			intent.setAction("com.garlalin.androidsdk.adrendered");
			intent.putExtra("_id", adIndexId);
			intent.putExtra("alias", dialog.alias);
			context.startService(intent);
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			AdIndexDao adIndexDao = new AdIndexDao(context);			

			// With no network, HTML entries are skipped and only non-HTML entries are considered.
			if (AdDisplayDao.isNetworkConnected(context)) {
				adEntry = adIndexDao.findAvailable(dialog.alias);
			} else {
				adEntry = adIndexDao.findAvailableNonHtml(dialog.alias);
			}
			if(adEntry != null) {
				AdDisplayDao adDisplayDao = new AdDisplayDao(context);
				AdTriggerRecord adDisplay = adDisplayDao.findByAdId(adEntry.getAdId());
				// The getPriority and getRetryCount values are read as dp and converted to pixels
				// for the ad width and height.
				dialog.adWidth = AdDisplayDao.dpToPixels(context, adDisplay.getPriority());
				dialog.adHeight = AdDisplayDao.dpToPixels(context, adDisplay.getRetryCount());
				AdTriggerDao adTriggerDao = new AdTriggerDao(dialog.getContext());				
				AdTriggerRecord adTriggerEntry = adTriggerDao.findByAdIndexId(adEntry.getId());
				dialog.clickUrl = adTriggerEntry.getClickUrl();				
				if("stdbanner".equalsIgnoreCase(adEntry.getType())) {
					String clickUrl = adDisplay.getClickUrl();
					String fileName = AdDisplayDao.getFileName(clickUrl);
					// A .gif file is shown through a generated HTML page in a WebView; any other
					// file is decoded to a Bitmap.
					if(fileName.endsWith(".gif")) { 
						//a gif file
						final String filePath = "file://"+adDisplay.getClickUrl();
						// Both href and src are HTML-escaped; a null click URL becomes the literal
						// text "null" as the link target.
						final String href = dialog.clickUrl == null ? "null" : TextUtils.htmlEncode(dialog.clickUrl);
						gifHtml = "<html><head><style>body{padding:0px;margin:0px;} img{width:100%;height:100%}</style></head><body><a href=\""+href+"\" target=\"_blank\"><img src=\""+TextUtils.htmlEncode(filePath)+"\"/></a></body></html>";
					} else {
						final String filePath = adDisplay.getClickUrl();
						bitmap = BitmapFactory.decodeFile(filePath);
					}
				} else if("html".equalsIgnoreCase(adEntry.getType())) {
					htmlContent = adDisplay.getImpressionUrl();
				}
				// The entry is handed to the UI thread before markShown, so it is marked shown
				// even if show() later fails.
				publishProgress(new AdIndexRecord[]{adEntry});
				adIndexDao.markShown(adEntry.getId());

			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Only the case with no ad sends a notification from here.
			if(adEntry == null) {
				this.notifyAdRendered(-1);
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onProgressUpdate(Object[] values) {
			AdIndexRecord adEntry = ((AdIndexRecord[])values)[0];
			dialog.loadState = 0;
			try {
				// The first show() runs onCreate, which builds the container and close button used
				// below; if show throws, rendering is abandoned.
				dialog.show();
			} catch(Exception e) {
				return;
			}
			
			String adType = adEntry.getType();
			if (adType.equalsIgnoreCase("stdbanner")) {				
				// A null gifHtml selects the bitmap view; decodeFile returns null when the file
				// cannot be decoded.
				if(gifHtml == null) {
					ClickableImageView imgView = new ClickableImageView(dialog, this.dialog.getContext());
					imgView.setImageBitmap(bitmap);
					imgView.setOnClickListener(dialog);
					dialog.contentView = imgView;
				} else {
					WebView webView = new WebView(dialog.getContext());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					}
					webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
					webView.setWebViewClient(new DialogWebViewClient(dialog));
					webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					WebSettings settings = webView.getSettings();
					settings.setAllowFileAccess(true);
					settings.setJavaScriptEnabled(true);
					settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
					webView.loadDataWithBaseURL("", gifHtml, "text/html", "utf-8", "");
					dialog.contentView = webView;
				}
			} else if (adType.equalsIgnoreCase("html")) {
				MraidWebView mraidWebView = new MraidWebView(dialog.context, true);
				mraidWebView.setAdListener(dialog);
				mraidWebView.loadContent(htmlContent, this.dialog);
				dialog.contentView = mraidWebView;
				// Goes on to the animation and layout steps like the other entries; the runnable
				// clears the container before adding the MRAID view again.
			}
			
		    // 1 slides up and 2 slides down, both over adHeight; 3 scales up, 4 pops, and any
		    // other value, including the default 0, fades in.
		    switch (dialog.animationType) {
	        case 1:
	            dialog.animation = AdDisplayDao.slideUpAnimation(dialog.adHeight);
	            break;
	        case 2:
	            dialog.animation = AdDisplayDao.slideDownAnimation(dialog.adHeight);
	            break;
	        case 3:
	            dialog.animation = AdDisplayDao.createScaleUpAnimation();
	            break;
	        case 4:
	            dialog.animation = AdDisplayDao.createPopAnimation();
	            break;
	        default:
	            dialog.animation = AdDisplayDao.createFadeInAnimation();
	            break;
		    }
			dialog.animation.setAnimationListener(new AdAnimationListener(this, adEntry));
			// A zero delay still defers the runnable until after this update returns, so the
			// layout params set below are in place first.
			dialog.container.postDelayed(new StartAnimationRunnable(this), 0);
			
			if(dialog.themeId == -1) {
				// Popup: the container takes the ad's pixel size at the top right of the decor
				// view.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)dialog.container.getLayoutParams();
				params.width = dialog.adWidth;
				params.height = dialog.adHeight;
				params.gravity = Gravity.TOP | Gravity.RIGHT;
				dialog.container.setLayoutParams(params);
				DefaultManager.currentInterstitialMode = DefaultManager.INTERSTITIAL_MODE_POPUP;
			} else {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)dialog.container.getLayoutParams();
				params.width = FrameLayout.LayoutParams.MATCH_PARENT;
				params.height = FrameLayout.LayoutParams.MATCH_PARENT;
				dialog.container.setLayoutParams(params);
				DefaultManager.currentInterstitialMode = DefaultManager.INTERSTITIAL_MODE_FULL_PAGE;
				dialog.container.setBackgroundColor(Color.BLACK);
			}

			
		}
		
	}

	@Override
	public void onBackPressed() {
		// Dialog.onBackPressed cancels the dialog when it is cancelable; the mode is reset
		// afterwards either way.
		super.onBackPressed();
    	DefaultManager.currentInterstitialMode = DefaultManager.INTERSTITIAL_MODE_NONE;		
	}

	@Override
	public void onClick(View v) {
		// The dialog closes before the click URL opens; an empty or null URL only logs an error.
		onBackPressed();
		if(!TextUtils.isEmpty(clickUrl)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(clickUrl));
			getContext().startActivity(i);
		} else {
			Log.e("InterstitialBanner", "No click action found :(");
		}
		
	}
	
}
