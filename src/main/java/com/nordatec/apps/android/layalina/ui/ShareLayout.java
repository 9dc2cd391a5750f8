/*
 * Lays out a share button that slides a panel of share options open or shut sideways, using a
 * width animation together with a fade, and sends taps on the options to ShareProvider along with
 * the stored URL, title and body. Only setupData and setupPhoto attach listeners to the option
 * buttons, so those buttons do nothing until one of them is called. The opened flag tracks the
 * panel: switchState flips it at once and posts the animation to the handler, and openOptions and
 * closeOptions set the flag again when they run.
 */
package com.nordatec.apps.android.layalina.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.nordatec.apps.android.layalina.data.sharing.ShareProvider;

public class ShareLayout extends LinearLayout implements
		View.OnClickListener {

	private LinearLayout llOptions;

	private boolean opened = false;

	/**
	 * Target width for the slide animations; openOptions switches to MATCH_PARENT on the final
	 * frame.
	 */
	private int optionsWidth = 0;

	private int animDuration = 400;

	private ImageView btnShare;

	String shareUrl, shareTitle, shareBody;

	Handler handler = new Handler();

	public ShareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflateLayout();
	}

	public ShareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflateLayout();
	}

	public ShareLayout(Context context) {
		super(context);

		inflateLayout();
	}

	void inflateLayout() {

		inflate(getContext(), R.layout.share_layout, this);

		// Skips the view lookups and the Configuration call when the layout is rendered in the
		// editor preview.
		if (!isInEditMode()) {
			llOptions = (LinearLayout) findViewById(R.id.llOptions);
			btnShare = (ImageView) findViewById(R.id.btnShare);
			optionsWidth = Configuration.getPXSize(200);
			btnShare.setOnClickListener(this);

			// The panel starts out open.
			setInitialState(true);

		}
	}

	/**
	 * A null data is ignored; otherwise the text is stored and the three option buttons get this
	 * class as their listener, and any exception is printed.
	 */
	public void setupData(LayalinaData data) {

		if (data != null) {
			try {
				shareUrl = data.getUrl();
				shareTitle = data.getTitle();
				shareBody = data.getBody();

				ImageView ivFcb, ivGoogle, ivTwitter;
				ivFcb = (ImageView) findViewById(R.id.btnFcb);
				ivFcb.setOnClickListener(this);

				ivTwitter = (ImageView) findViewById(R.id.btnTwitter);
				ivTwitter.setOnClickListener(this);

				ivGoogle = (ImageView) findViewById(R.id.btnGoogle);
				ivGoogle.setOnClickListener(this);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Changes nothing unless url, title and body are all non-null, and it discards any exception
	 * without reporting it.
	 */
	public void setupPhoto(String url, String title, String body) {
		if (url != null && title != null && body != null) {
			try {
				shareUrl = url;
				shareTitle = title;
				shareBody = body;

				ImageView ivFcb, ivGoogle, ivTwitter;
				ivFcb = (ImageView) findViewById(R.id.btnFcb);
				ivFcb.setOnClickListener(this);

				ivTwitter = (ImageView) findViewById(R.id.btnTwitter);
				ivTwitter.setOnClickListener(this);

				ivGoogle = (ImageView) findViewById(R.id.btnGoogle);
				ivGoogle.setOnClickListener(this);

			} catch (Exception e) {
			}
		}
	}

	/*
	 * Sets whether the share options are initially shown or hidden.
	 */
	void setInitialState(boolean opened) {
		if (opened) {
			llOptions.setVisibility(View.VISIBLE);
			this.opened = true;
		} else {
			llOptions.setVisibility(View.GONE);
			this.opened = false;
		}
	}

	/**
	 * The flag is flipped before the posted animation runs, so a second tap in between already
	 * sees the new state.
	 */
	void switchState() {
		if (opened) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					llOptions.requestFocus();
					closeOptions();
				}
			});
			opened = false;
		} else {
			handler.post(new Runnable() {

				@Override
				public void run() {
					llOptions.requestFocus();
					openOptions();
				}
			});
			opened = true;
		}
	}

	void openOptions() {
		opened = true;

		// Width is reset to 0 before the panel is shown, so it grows from nothing rather than
		// flashing at full width.
		llOptions.getLayoutParams().width = 0;
		llOptions.setVisibility(View.VISIBLE);
		llOptions.requestFocus();

		Animation animExpand = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// For example, with optionsWidth 400 at interpolatedTime 0.5 the width is 200, and
				// the final frame uses MATCH_PARENT to fill the row.
				llOptions.getLayoutParams().width = interpolatedTime == 1 ? LayoutParams.MATCH_PARENT
						: (int) (optionsWidth * interpolatedTime);
				llOptions.requestLayout();
			};

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animExpand.setDuration(animDuration);

		AlphaAnimation animAlpha = new AlphaAnimation(0, 1);
		animAlpha.setDuration(animDuration);

		// Passing false lets each child animation keep its own interpolator; both run for
		// animDuration.
		AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(animExpand);
		animSet.addAnimation(animAlpha);
		llOptions.startAnimation(animSet);
	}

	void closeOptions() {
		opened = false;

		Animation animCollapse = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// For example, with optionsWidth 400 at interpolatedTime 0.25 the width is 400 −
				// 100 = 300; the final frame only hides the panel and leaves its width unchanged.
				if (interpolatedTime == 1) {
					llOptions.setVisibility(View.INVISIBLE);
				} else {
					llOptions.getLayoutParams().width = optionsWidth
							- (int) (optionsWidth * interpolatedTime);
					llOptions.requestLayout();
				}
			};

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animCollapse.setDuration(animDuration);
		AlphaAnimation animAlpha = new AlphaAnimation(1, 0);
		animAlpha.setDuration(animDuration);

		AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(animCollapse);
		animSet.addAnimation(animAlpha);
		llOptions.startAnimation(animSet);
	}

	@Override
	public void onClick(View v) {

		// Any exception from a click, including from ShareProvider, is logged and told to the user.
		try {
			switch (v.getId()) {
			case R.id.btnShare:
				switchState();
				break;
			case R.id.btnFcb:
				shareFcb();
				break;
			case R.id.btnTwitter:
				shareTwitter();
				break;
			case R.id.btnGoogle:
				shareGoogle();
				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
			Configuration.displayToast(R.string.message_operation_failed, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Facebook receives the title, body and URL, while Twitter and Google+ receive only the title
	 * and URL.
	 */
	void shareFcb() {
		ShareProvider.getInstance().shareViaFacebook(shareTitle,
				shareBody, shareUrl);
	}

	void shareTwitter() {
		ShareProvider.getInstance().shareViaTwitter(shareTitle, shareUrl);
	}

	void shareGoogle() {
		ShareProvider.getInstance().shareViaGooglePlus(shareTitle,
				shareUrl);
	}

	public class ExpandCollapseAnimation extends Animation {
		View v = null;
		boolean expand = false;

		public ExpandCollapseAnimation(View v, boolean expand) {
			this.v = v;
			this.expand = expand;
		}
	}

}
