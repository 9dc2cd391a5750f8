/*
 * Shows one article: its title, HTML body with tappable videos, author line, large photo, share
 * bar and an auto-refreshing ad banner. The article must be set through setupArticle before the
 * view is created, because onViewCreated reads it right away. initialize looks up the views and
 * attaches the banner, and displayArticle then fills them in. The banner's views are removed again
 * in onDestroyView.
 */
package com.nordatec.apps.android.layalina.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.base.BaseFragment;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.nordatec.apps.android.layalina.ui.LayalinaHTMLArticle;
import com.nordatec.apps.android.layalina.ui.ShareLayout;
import com.garlalin.androidsdk.banners.ZedoCustomBanner;
import com.garlalin.androidsdk.banners.ZedoStaticBanner;

/**
 * @description	Fragment used to display article and its details
 */
public class FragmentArticle extends BaseFragment{

	/**
	 * Stays null until setupArticle runs; if it is still null, displayArticle throws on the title
	 * and leaves every field empty.
	 */
	LayalinaData article = null;
	
	TextView tvTitle;
	TextView tvAuthor;
	
	ImageView ivPhoto;
	RelativeLayout rlPhoto;
	
	ShareLayout shareLayout;

	LinearLayout llBanner;
	
	DataAccess dataAccess;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		
		View view = inflater.inflate(R.layout.fragment_article, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View v,Bundle savedInstanceState){
		super.onViewCreated(v,savedInstanceState);
		
		try{
			// The views must be looked up before displayArticle uses them, so this order cannot be
			// swapped.
			initialize();
			displayArticle();
			
			
			// The empty listener makes the root clickable, so taps are consumed here instead of
			// reaching any view underneath this fragment.
			getView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//..Just to capture click event
				}
			});
			
			
		}catch(Exception e){}
    }
	
	/**
	 * Link the article to be displayed
	 * @param article - Article to be used 
	 */
	public void setupArticle(LayalinaData article){
		// Only stores the reference, so a call made after the view was created does not refresh
		// what is shown.
		this.article = article;
	}
	
	void initialize(){
		
		dataAccess = DataAccess.getInstance();
				
		tvTitle = (TextView) getView().findViewById(R.id.tvTitle);
		tvAuthor = (TextView) getView().findViewById(R.id.tvAuthor);
		
		ivPhoto = (ImageView) getView().findViewById(R.id.ivPhoto);
		rlPhoto = (RelativeLayout) getView().findViewById(R.id.rlPhoto);
		
		shareLayout = (ShareLayout) getView().findViewById(R.id.shareLayout);

		tvTitle.setTypeface(Configuration.getBoldTextTypeFace());
		tvAuthor.setTypeface(Configuration.getNormalTextTypeFace());
		
			  // If anything above throws, llBanner stays null and no banner is added;
			  // onDestroyView tolerates that through its try.
			  llBanner = (LinearLayout) getView().findViewById(R.id.llBanner);
			  final ZedoCustomBanner zedoBanner = new ZedoCustomBanner(getActivity());
			  zedoBanner.setBackgroundColor(Color.TRANSPARENT);
			  
			  zedoBanner.setAutoRefreshIntervalInSeconds(Configuration.ZEDO_REFRESH_INT);
			  zedoBanner.setZedoBannerListener(new ZedoStaticBanner.ZedoBannerListener() {
		          @Override
		          public void onNoAdsAvailable() {
		        	  // Hides the banner when no ad comes back, so an empty slot is not left on
		        	  // screen.
		        	  zedoBanner.hide();	
		          }
		        });
			  
			  llBanner.addView(zedoBanner);
			  zedoBanner.displayAd(Configuration.ZEDO_BANNER_TAG);
	}
	
	@Override
	public void onDestroyView(){
		try{
			// Detaches the banner before the view hierarchy is torn down; a null llBanner throws
			// and is ignored.
			llBanner.removeAllViews();
		}catch(Exception e){}
		super.onDestroyView();
	}
	
	void displayArticle(){
		
		try{
			//Display the title of the article
			String title = article.getTitle();
			if(title!=null && title.length()>0){
				// Html.fromHtml turns entities and tags into plain text, so a title such as "<b>Hi
				// &amp; bye</b> " is shown as "Hi & bye".
				tvTitle.setText(Html.fromHtml(title).toString().trim());
			}
		
			//Display the HTML body and embedded videos
			String body = article.getBodyHTML();
			if(body!=null && body.length()>0){
				
				LinearLayout llDetails = (LinearLayout) getView().findViewById(R.id.llDetails);
				
				// A new HTML view is appended to llDetails each time displayArticle runs, so a
				// second run would show the body twice.
				LayalinaHTMLArticle htmlView = new LayalinaHTMLArticle(getActivity());
				llDetails.addView(htmlView);
				
				htmlView.displayHTML(body, new LayalinaHTMLArticle.HTMLViewListener() {
					
					@Override
					public void onVideoSelected(String videoURL) {
						
						if(videoURL!=null){
							try{
								
								Intent videoIntent = new Intent(Intent.ACTION_VIEW);
								videoIntent.setData(Uri.parse(videoURL));
								// Hands the link to any app that can view it; if none can, the
								// exception is caught and nothing happens.
								startActivity(videoIntent);
								
							}catch(Exception e){}
						}
					}
				});
			}
		
			//Display the author of the article
			String author = article.getAuthor();
			if(author!=null && author.length()!=0){
				tvAuthor.setVisibility(View.VISIBLE);
				// The text becomes the localized "by" string followed by ": " and the author name;
				// an empty or null author hides the line completely.
				tvAuthor.setText(getString(R.string.by)+": "+author);
			}else{
				tvAuthor.setVisibility(View.GONE);
			}
		
			//Setup the big photo of the article
			final String photo = article.getPhoto();
			if(photo!=null && photo.length()>0){
				dataAccess.displayPhoto(photo, Configuration.PHOTO_SIZE.BIG, ivPhoto);
				
				// The same big-photo request is sent once at once and again 200 ms later on the
				// app handler, using the photo and image view captured above.
				Configuration.getAppHandler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						dataAccess.displayPhoto(photo, Configuration.PHOTO_SIZE.BIG, ivPhoto);
					}
				}, 200);
			}
		}catch(Exception e){}
		
		//Setup the share layout for the article
		try{
			// This runs in its own try, so the share bar is still set up even when showing the
			// article failed above.
			shareLayout.setupData(article);
		}catch(Exception e){}
	}
}
