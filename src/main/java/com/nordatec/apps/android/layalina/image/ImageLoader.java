package com.nordatec.apps.android.layalina.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.WeakHashMap;

/**
 * Loads local photo files into ImageViews off the UI thread, sampled down to the view's size.
 * The last path asked for each view is kept, so a view recycled for another photo ignores the
 * late result of the earlier one.
 */
public class ImageLoader {

	Context context;
	Handler handler = new Handler(Looper.getMainLooper());

	WeakHashMap<ImageView, String> mapViews = new WeakHashMap<ImageView, String>();

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void displayImage(final String path, final ImageView imageView) {
		if (path == null || imageView == null)
			return;

		mapViews.put(imageView, path);

		// A view not laid out yet has no size; its layout params, then half the screen width,
		// give the target instead.
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		if (width <= 0 && params != null)
			width = params.width;
		if (height <= 0 && params != null)
			height = params.height;
		int defaultSize = context.getResources().getDisplayMetrics().widthPixels / 2;
		final int reqWidth = width > 0 ? width : defaultSize;
		final int reqHeight = height > 0 ? height : defaultSize;

		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = decodeSampledBitmap(path, reqWidth, reqHeight);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bm != null && path.equals(mapViews.get(imageView)))
							imageView.setImageBitmap(bm);
					}
				});
			}
		});
	}

	static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			// The largest power of two that keeps both sides at least as big as the view.
			int inSampleSize = 1;
			while (options.outWidth / (inSampleSize * 2) >= reqWidth
					&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}

			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable e) {
			return null;
		}
	}
}
