/*
 * Renders an HTML string as a vertical stack of native views. Text runs become TextViews with
 * clickable, non-underlined links, img tags become sized image views filled in later, and iframes
 * become tappable video thumbnails. displayHTML parses the string with Jsoup on a worker thread
 * and walks the body's children, going one level into non-link elements, and hands each node to
 * evaluateNode. evaluateNode gathers neighbouring text and link fragments in storedText and
 * flushes them as one TextView when the fragment kind repeats or another kind of node arrives.
 * Each built view is posted through the Handler, so views are added in document order.
 */
package com.nordatec.apps.android.layalina.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.data.Configuration;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class LayalinaHTMLArticle extends LinearLayout {
	
	/**
	 * Bound to the looper of the thread that constructs the view; addViewComponent posts through
	 * it so addView runs there while parsing runs on the worker thread.
	 */
	Handler handler = new Handler();
	HTMLViewListener htmlViewListener = null;
	LayoutInflater inflater = null;
	/**
	 * padding, imageMargin and defaultRes start as unconverted numbers; initialize replaces them
	 * with Configuration.getPXSize results, except in the layout editor.
	 */
	private int padding = 5;
	private int imageMargin = 2;
	private final int textSize = 14;
	private int defaultRes = 250;
	private int videoHeight = 0;
	private static final String TAG_IMAGE = "img";
	/**
	 * Matched with contains, so Jsoup's "#text" node name counts as text.
	 */
	private static final String TAG_TEXT = "text";
	private static final String TAG_LINK = "a";
	private static final String TAG_VIDEO = "iframe";
	
	/**
	 * Each entry is passed to replaceAll as a regex, but none holds a metacharacter, so each is
	 * removed literally; matching is case-sensitive and exact, so "<B>" or "<b class=...>" stay.
	 */
	private final String[] unwantedTags = new String[]{"<strong>", "</strong>",
													  "<b>", "</b>",
													  "<u>", "</u>",
													  "<i>", "</i>"};
	public interface HTMLViewListener {
		public void onVideoSelected(String videoUrl);
	}

	public LayalinaHTMLArticle(Context context) {
		super(context);
		initialize();
	}
	
	public LayalinaHTMLArticle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public LayalinaHTMLArticle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	void initialize() {
		if(!isInEditMode()) {
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.RIGHT);
			padding = Configuration.getPXSize(padding);
			setPadding(0,0,0,padding);
			defaultRes = Configuration.getPXSize(defaultRes);
			inflater = LayoutInflater.from(getContext());
			videoHeight = Configuration.getVideoSize();
			imageMargin = Configuration.getPXSize(imageMargin);
		}
	}
	
	/**
	 * Each call appends to the existing children and reuses the shared accumulation fields;
	 * nothing is cleared first.
	 */
	public void displayHTML(final String html, final HTMLViewListener htmlViewListener) {
		this.htmlViewListener = htmlViewListener;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// remove the inline formatting tags before parsing
				 try {
					// getHTMLDocument returns null on a parse failure, so doc.body() throws, the
					// outer catch swallows it and nothing is shown.
					Document doc = getHTMLDocument(removeUnwantedTags(html));
					Element body = doc.body();
					
					for(int i=0;i<body.childNodeSize();i++) {
						try {
							Node node = body.childNode(i);
							String nodeTag = node.nodeName();
							// Only one level is descended; a deeper element that is neither text,
							// a link, an image nor an iframe reaches the else branch of
							// evaluateNode and is dropped. Links are kept whole so their text and
							// href form one fragment.
							if(node.childNodeSize() > 0 && !nodeTag.equals(TAG_LINK)) {
								for(Node childNode: node.childNodes()) {
									evaluateNode(childNode);
								}
							} else {
								evaluateNode(node);
							}
						} catch (Exception e) { }
					}
					// Flushes text still held after the last node.
					displayStoredText();
				} catch (Exception e) { }
			}})
		.start();		
	}
	
	String removeUnwantedTags(String html) {
		String res = html;
		try {
			for(int i=0;i<unwantedTags.length;i++) {
				try {
					res = res.replaceAll(unwantedTags[i], "");
				} catch (Exception e) { }
			}
		} catch (Exception e) { }
		return res;
	}
	
	/**
	 * Example: "<p>Hi <a href=x>you</a> there</p>" yields text, link, text in turn and all three
	 * join into one TextView; "<p>a</p><p>b</p>" yields two text nodes in a row, so the second
	 * flushes the first and two TextViews result.
	 */
	void evaluateNode(Node node) {
		try {
			String nodeTag = node.nodeName();
			if(nodeTag.contains(TAG_TEXT)) {
				isLinkBefore = false;
				if(isTextBefore) {
					displayStoredText();
				}
				isTextBefore = true;
				// For a text node toString gives its escaped HTML, which Html.fromHtml decodes
				// again in addTextView.
				String nodeStr = node.toString();
				if(storedText == null) {
					storedText = nodeStr;
				} else {
					storedText = storedText + " " + nodeStr;
				}
				isCumulating = true;
			} else if(nodeTag.equals(TAG_LINK)) {
				try {
					List<Node> childNodes = node.childNodes();
					// A link wrapping only an image is handled as that image; its href is dropped
					// and the text flags are left untouched.
					if(childNodes.size() == 1) {
						Node childNode = childNodes.get(0);
						if(childNode.nodeName().equals(TAG_IMAGE)) {
							evaluateNode(childNode);
							return;
						}
					}
				} catch (Exception e) { }
				
				
				isTextBefore = false;
				if(isLinkBefore) {
					displayStoredText();
				}
				isLinkBefore = true;
				String nodeStr = node.toString();

				if(storedText == null) {
					storedText = nodeStr;
				} else {
					storedText = storedText + " " + nodeStr;
				}
				isCumulating = true;
			} else {
				isTextBefore = false;
				isLinkBefore = false;
				displayStoredText();
				if(nodeTag.contains(TAG_IMAGE)) {
					String src = node.attr("src");
					String style = node.attr("style");
					int width = defaultRes;
					int height = defaultRes;
					if(style != null) {
						// Needs this exact spacing; "width: 300px;" gives 300. These sizes are
						// used as raw pixels, unlike the converted defaultRes. A value like
						// "300.5" throws in parseInt, the outer catch drops the image, and the
						// earlier flush still stands.
						Pattern pattern = Pattern.compile("width: (.*?)px;");
						Matcher matcher = pattern.matcher(style);
						if(matcher.find()) {
							width = Integer.parseInt(matcher.group(1));
						}
						
						pattern = Pattern.compile("height: (.*?)px;");
						matcher = pattern.matcher(style);
						if(matcher.find()) {
							height = Integer.parseInt(matcher.group(1));
						}
					}
					addImageView(src, width, height);
				} else if(nodeTag.contains(TAG_VIDEO)) {
					String src = node.attr("src");
					String thumb = null;
					
					if(src != null && src.contains("youtube") && src.contains("embed")) {
						String[] split = src.split("/");
						String id = split[split.length-1];
						if(id != null && id.length() > 0) {
							if(id.contains("?")) {
								id = id.split("\\?")[0];
							}
							src = "http://www.youtube.com/watch?v="+id;
						}
					}
					
					// Only YouTube-looking URLs get a thumbnail; other iframes keep whatever image
					// the layout supplies.
					if(src != null && src.contains("youtu")) {
						thumb = Configuration.getYoutubeVideoThumbUrl(src);
					}
					
					addVideoItem(src, thumb);
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	
	/**
	 * isCumulating is true while storedText holds unflushed markup; isTextBefore and isLinkBefore
	 * record the kind of the last fragment, so a repeat of the same kind starts a new TextView.
	 */
	boolean isCumulating = false;
	boolean isTextBefore = false;
	boolean isLinkBefore = false;
	String storedText = null;
	
	
	/**
	 * Empty or null text adds no view, which makes repeated flushes harmless.
	 */
	void addTextView(String text) {
		if(text == null || text.length() == 0) return;
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.RIGHT);
		try {
			// If the result is not a Spannable the cast throws and the fallback below keeps the
			// default underlined links.
			Spannable s   = (Spannable)Html.fromHtml(text);
			URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

			for (URLSpan span: spans) {
				int start = s.getSpanStart(span);
				int end = s.getSpanEnd(span);
				s.removeSpan(span);
				span = new URLSpanNoUnderline(span.getURL());
				s.setSpan(span, start, end, 0);
			}
			tv.setText(s);
		} catch (Exception e) {
			tv.setText(Html.fromHtml(text));
		}
		tv.setTypeface(Configuration.getNormalTextTypeFace());
		tv.setTextColor(getResources().getColor(R.color.text_dark));
		tv.setPadding(padding*2, 1, padding*2, 1);
		tv.setTextSize(textSize);
		// Without LinkMovementMethod the URL spans would render but not respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		addViewComponent(tv);
	}
    
	void displayStoredText() {
		if(isCumulating) {
			isCumulating = false;
			addTextView(storedText);
			storedText = null;
		}
	}
	
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
	
	/**
	 * The placeholder sits at level 0 of a LevelListDrawable; LoadImage adds the bitmap as level 1
	 * and switches to it, so the ImageView never needs replacing.
	 */
	void addImageView(String url, int width, int height) {
		try {
			LevelListDrawable drawable = new LevelListDrawable();
			Drawable empty = getContext().getResources().getDrawable(R.drawable.photo_placeholder);
			drawable.addLevel(0, 0, empty);
			drawable.setBounds(0, 0, width, height);
			// The download starts before the view is posted; both share the same drawable object.
			new LoadImage().execute(url, drawable);
			View item = inflater.inflate(R.layout.html_item_image, null, false);
			ImageView iv = (ImageView) item.findViewById(R.id.ivPhoto);
			LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) iv.getLayoutParams();
			params.height = height;
			params.width = width;
			iv.setLayoutParams(params);
			iv.setImageDrawable(drawable);
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			itemParams.bottomMargin = imageMargin;
			itemParams.topMargin = imageMargin;
			item.setLayoutParams(itemParams);
			addViewComponent(item);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Takes the URL string and the target LevelListDrawable as its two arguments; on any load
	 * failure it returns null and the placeholder stays.
	 */
	class LoadImage extends AsyncTask<Object, Void, Bitmap> {
	    private LevelListDrawable mDrawable;
	    
	    @Override
	    protected Bitmap doInBackground(Object... args) {
	        Bitmap bitmap = null;
	        String source = (String) args[0];
	        mDrawable = (LevelListDrawable) args[1];
	        try (InputStream is = new URL(source).openStream()) {
	            bitmap = BitmapFactory.decodeStream(is);
	        } catch (Exception e) {
	        }
	        return bitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        if (bitmap != null) {
	        	try {
	        		BitmapDrawable d = new BitmapDrawable(bitmap);
	        		mDrawable.addLevel(1, 1, d);
	        		// Bounds are recomputed for the new level before it is selected.
	        		mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
	        		mDrawable.setLevel(1);
	        	}catch (Exception e) {
	        	}
	        }
	    }
	}

	/**
	 * The image spans the screen width at videoHeight; a tap passes the possibly rewritten URL to
	 * the current listener, if any.
	 */
	void addVideoItem(final String url, final String thumbUrl) {
		try {
			View item = inflater.inflate(R.layout.html_item_video, null, false);
			ImageView iv = (ImageView) item.findViewById(R.id.ivPhoto);
			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) iv.getLayoutParams();
			params.width  = Configuration.getScreenWidth();
			params.height = videoHeight;
			iv.setLayoutParams(params);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(htmlViewListener != null) {
						htmlViewListener.onVideoSelected(url);
					}
				}
			});

			if(thumbUrl != null) {
				LevelListDrawable drawable = new LevelListDrawable();
				Drawable empty = getContext().getResources().getDrawable(R.drawable.video_placeholder);
				drawable.addLevel(0, 0, empty);
				drawable.setBounds(0, 0, Configuration.getScreenWidth(), videoHeight);
				new LoadImage().execute(thumbUrl, drawable);
				iv.setImageDrawable(drawable);
			}
			addViewComponent(item);
		} catch (Exception e) {	}
	}
	
	
	/**
	 * Posting keeps the order in which views were built, since the Handler runs posts in sequence.
	 */
	void addViewComponent(final View child) {
		if(child == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					addView(child);
				} catch (Exception e) {}
			}});
	}
	
    /**
     * Returns null instead of throwing when Jsoup fails.
     */
    Document getHTMLDocument(String html) {
    	Document doc = null;
    	try {
    		doc = Jsoup.parse(html);
		} catch (Exception e) { }
		return doc;
	}
}
