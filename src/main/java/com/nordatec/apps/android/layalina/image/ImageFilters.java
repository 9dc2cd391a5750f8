package com.nordatec.apps.android.layalina.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.Configuration.PHOTO_FILTER;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Photo filters worked out pixel by pixel on the ARGB values; alpha is kept as it is. Each filter
 * returns a new bitmap and leaves the source untouched.
 */
public class ImageFilters {

	static final float[] GREY_MATRIX = { 0.299f, 0.587f, 0.114f, 0.299f, 0.587f, 0.114f, 0.299f, 0.587f, 0.114f };
	static final float[] SEPIA_MATRIX = { 0.393f, 0.769f, 0.189f, 0.349f, 0.686f, 0.168f, 0.272f, 0.534f, 0.131f };

	public static Bitmap applyPhotoFilter(Bitmap src, PHOTO_FILTER filter) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);

		switch (filter) {
		case GREY:
			matrix(pixels, GREY_MATRIX);
			break;
		case SEPIA:
			matrix(pixels, SEPIA_MATRIX);
			break;
		case BRIGHTNESS:
			int[] lutBrightness = new int[256];
			for (int i = 0; i < 256; i++)
				lutBrightness[i] = i + 50;
			table(pixels, lutBrightness);
			break;
		case CONTRAST:
			// Spreads the values away from the middle grey, 128.
			int[] lutContrast = new int[256];
			for (int i = 0; i < 256; i++)
				lutContrast[i] = (int) ((i - 128) * 1.5f + 128);
			table(pixels, lutContrast);
			break;
		case DECREASE_COLOR_DEPTH:
			// Four levels a channel: every value drops to the middle of its band of 64.
			int[] lutDepth = new int[256];
			for (int i = 0; i < 256; i++)
				lutDepth[i] = (i / 64) * 64 + 32;
			table(pixels, lutDepth);
			break;
		case GAMMA:
			int[] lutGamma = new int[256];
			for (int i = 0; i < 256; i++)
				lutGamma[i] = (int) (255 * Math.pow(i / 255.0, 1 / 1.8) + 0.5);
			table(pixels, lutGamma);
			break;
		case GAUSSIAN_BLUR:
			pixels = convolve(pixels, width, height, new int[] { 1, 2, 1, 2, 4, 2, 1, 2, 1 }, 16);
			break;
		case SATURATION:
			// Each channel is pushed 1.5 times further from the pixel's grey.
			float s = 1.5f;
			float[] saturation = new float[9];
			for (int i = 0; i < 9; i++)
				saturation[i] = (1 - s) * GREY_MATRIX[i % 3] + (i / 3 == i % 3 ? s : 0);
			matrix(pixels, saturation);
			break;
		case SHADING:
			// A warm tint: green and blue are scaled down.
			matrix(pixels, new float[] { 1f, 0, 0, 0, 0.85f, 0, 0, 0, 0.6f });
			break;
		case SMOOTH:
			pixels = convolve(pixels, width, height, new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, 9);
			break;
		case RANDOM:
			noise(pixels, 60, new Random());
			break;
		case SHARPEN:
			pixels = convolve(pixels, width, height, new int[] { 0, -1, 0, -1, 5, -1, 0, -1, 0 }, 1);
			break;
		case OLD:
			matrix(pixels, SEPIA_MATRIX);
			noise(pixels, 30, new Random());
			vignette(pixels, width, height);
			break;
		default:
			// NONE and NORMAL give an unchanged copy.
			break;
		}

		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, width, 0, 0, width, height);
		return out;
	}

	/**
	 * Writes the filtered photo as a JPEG beside the original (or in the app's pictures folder
	 * when that folder cannot be written) and returns its path; on failure the original path.
	 */
	public static String savePhotoFiltered(String path, PHOTO_FILTER filter) {
		String newPath = path;
		try {
			Bitmap bm = BitmapFactory.decodeFile(path);
			Bitmap filtered = applyPhotoFilter(bm, filter);
			bm.recycle();

			File original = new File(path);
			File dir = original.getParentFile();
			if (dir == null || !dir.canWrite())
				dir = Configuration.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			String name = original.getName();
			if (name.lastIndexOf('.') > 0)
				name = name.substring(0, name.lastIndexOf('.'));
			File file = new File(dir, name + "_" + filter.name().toLowerCase() + "_" + System.currentTimeMillis() + ".jpg");

			FileOutputStream out = new FileOutputStream(file);
			filtered.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			filtered.recycle();

			newPath = file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newPath;
	}

	static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	static int argb(int alpha, int red, int green, int blue) {
		return (alpha << 24) | (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
	}

	/** m is a 3x3 matrix, by rows, that gives the new red, green and blue from the old ones. */
	static void matrix(int[] pixels, float[] m) {
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
			pixels[i] = argb(p >>> 24,
					(int) (m[0] * r + m[1] * g + m[2] * b),
					(int) (m[3] * r + m[4] * g + m[5] * b),
					(int) (m[6] * r + m[7] * g + m[8] * b));
		}
	}

	/** The same 256-entry table applied to each of the three channels. */
	static void table(int[] pixels, int[] lut) {
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			pixels[i] = argb(p >>> 24, lut[(p >> 16) & 0xff], lut[(p >> 8) & 0xff], lut[p & 0xff]);
		}
	}

	/** A 3x3 kernel, by rows, divided by divisor; edge pixels repeat outwards. */
	static int[] convolve(int[] pixels, int width, int height, int[] kernel, int divisor) {
		int[] result = new int[pixels.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int r = 0, g = 0, b = 0;
				for (int k = 0; k < 9; k++) {
					int px = Math.min(width - 1, Math.max(0, x + k % 3 - 1));
					int py = Math.min(height - 1, Math.max(0, y + k / 3 - 1));
					int p = pixels[py * width + px];
					r += kernel[k] * ((p >> 16) & 0xff);
					g += kernel[k] * ((p >> 8) & 0xff);
					b += kernel[k] * (p & 0xff);
				}
				result[y * width + x] = argb(pixels[y * width + x] >>> 24, r / divisor, g / divisor, b / divisor);
			}
		}
		return result;
	}

	/** Adds the same random amount, up to amount either way, to the three channels of a pixel. */
	static void noise(int[] pixels, int amount, Random random) {
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int n = random.nextInt(2 * amount + 1) - amount;
			pixels[i] = argb(p >>> 24, ((p >> 16) & 0xff) + n, ((p >> 8) & 0xff) + n, (p & 0xff) + n);
		}
	}

	/** Darkens towards the corners: full value at the centre, 40% at the corners. */
	static void vignette(int[] pixels, int width, int height) {
		float cx = (width - 1) / 2f, cy = (height - 1) / 2f;
		float max = cx * cx + cy * cy;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				int p = pixels[i];
				float f = max == 0 ? 1 : 1 - 0.6f * ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / max;
				pixels[i] = argb(p >>> 24, (int) (((p >> 16) & 0xff) * f), (int) (((p >> 8) & 0xff) * f), (int) ((p & 0xff) * f));
			}
		}
	}
}
