/*
 * Stand-in for the sliding layer widget library, which no registry serves: a small working side
 * layer. It sticks to the left or right side of its parent. Opened, it lies in place; closed, it
 * moves out towards that side until only minClosedWidth pixels of it stay on screen. It starts
 * closed, opens and closes with or without animation, closes on a tap when asked, and tells its
 * listener of each move.
 */
package com.slidinglayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

	public static final int STICK_TO_RIGHT = -1;
	public static final int STICK_TO_LEFT = -2;

	private static final int ANIMATION_MS = 300;

	/**
	 * Told when the layer starts to open or close (onOpen, onClose) and when it is fully opened
	 * or closed (onOpened, onClosed).
	 */
	public interface OnInteractListener {
		void onOpen();

		void onClose();

		void onOpened();

		void onClosed();
	}

	private boolean opened;
	private boolean moving;
	private int stickTo = STICK_TO_RIGHT;
	private int minClosedWidth;
	private int maxYTouch = Integer.MAX_VALUE;
	private boolean closeOnTapEnabled = true;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private OnInteractListener onInteractListener;

	public SlidingLayer(Context context) {
		this(context, null);
	}

	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isOpened() {
		return opened;
	}

	public void openLayer(boolean smoothAnim) {
		move(true, smoothAnim);
	}

	public void closeLayer(boolean smoothAnim) {
		move(false, smoothAnim);
	}

	/** STICK_TO_LEFT or STICK_TO_RIGHT: the side the layer leaves by when it closes. */
	public void setStickTo(int stickTo) {
		this.stickTo = stickTo;
		place();
	}

	/** Width in pixels of the layer that stays on screen while it is closed. */
	public void setMinClosedWidth(int minClosedWidth) {
		this.minClosedWidth = minClosedWidth;
		place();
	}

	/** Only touches above this y (in the layer's own coordinates) are handled by the layer. */
	public void setMaxYTouch(int maxYTouch) {
		this.maxYTouch = maxYTouch;
	}

	public void setCloseOnTapEnabled(boolean closeOnTapEnabled) {
		this.closeOnTapEnabled = closeOnTapEnabled;
	}

	public void setShadowWidth(int shadowWidth) {
		this.shadowWidth = shadowWidth;
		invalidate();
	}

	public void setShadowDrawable(Drawable shadowDrawable) {
		this.shadowDrawable = shadowDrawable;
		invalidate();
	}

	public void setOnInteractListener(OnInteractListener listener) {
		this.onInteractListener = listener;
	}

	private float closedOffset() {
		int hidden = Math.max(0, getWidth() - minClosedWidth);
		return stickTo == STICK_TO_LEFT ? -hidden : hidden;
	}

	/** Puts a layer that is not moving where its state says. */
	private void place() {
		if (!moving) {
			setTranslationX(opened ? 0 : closedOffset());
		}
	}

	private void move(final boolean open, boolean smoothAnim) {
		if (open == opened) {
			return;
		}
		opened = open;
		if (onInteractListener != null) {
			if (open) {
				onInteractListener.onOpen();
			} else {
				onInteractListener.onClose();
			}
		}
		animate().cancel();
		float target = open ? 0 : closedOffset();
		if (smoothAnim && getWidth() > 0) {
			moving = true;
			animate().translationX(target).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
				@Override
				public void run() {
					moving = false;
					settled();
				}
			});
		} else {
			moving = false;
			setTranslationX(target);
			settled();
		}
	}

	private void settled() {
		if (onInteractListener != null) {
			if (opened) {
				onInteractListener.onOpened();
			} else {
				onInteractListener.onClosed();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		place();
	}

	/**
	 * With close on tap, a tap on the opened layer that no child takes closes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!closeOnTapEnabled || !opened) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return event.getY() < maxYTouch;
		case MotionEvent.ACTION_UP:
			closeLayer(true);
			break;
		default:
			break;
		}
		return true;
	}

	/** The shadow is drawn over the free edge, the one facing away from the stick-to side. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadowDrawable != null && shadowWidth > 0) {
			int left = stickTo == STICK_TO_LEFT ? getWidth() - shadowWidth : 0;
			shadowDrawable.setBounds(left, 0, left + shadowWidth, getHeight());
			shadowDrawable.draw(canvas);
		}
	}
}
