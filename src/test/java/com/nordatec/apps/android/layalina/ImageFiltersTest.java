package com.nordatec.apps.android.layalina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.nordatec.apps.android.layalina.data.Configuration.PHOTO_FILTER;
import com.nordatec.apps.android.layalina.image.ImageFilters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The picker's photo filters, on a 3x3 photo: a dark red-blue centre in a light grey frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFiltersTest {

	static final int FRAME = Color.argb(255, 200, 200, 200);
	static final int CENTRE = Color.argb(255, 100, 20, 60);

	static int[] photo() {
		int[] pixels = new int[9];
		java.util.Arrays.fill(pixels, FRAME);
		pixels[4] = CENTRE;
		return pixels;
	}

	static int[] apply(PHOTO_FILTER filter) {
		Bitmap src = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		src.setPixels(photo(), 0, 3, 0, 0, 3, 3);
		Bitmap out = ImageFilters.applyPhotoFilter(src, filter);
		assertNotSame(src, out);
		int[] pixels = new int[9];
		out.getPixels(pixels, 0, 3, 0, 0, 3, 3);
		// The source is left as it was.
		int[] before = new int[9];
		src.getPixels(before, 0, 3, 0, 0, 3, 3);
		assertArrayEquals(photo(), before);
		return pixels;
	}

	static void assertRgb(int r, int g, int b, int pixel) {
		assertEquals(Color.rgb(r, g, b), pixel);
	}

	@Test
	public void noneAndNormalLeaveThePhoto() {
		assertArrayEquals(photo(), apply(PHOTO_FILTER.NONE));
		assertArrayEquals(photo(), apply(PHOTO_FILTER.NORMAL));
	}

	@Test
	public void colourFiltersMapEachPixel() {
		// grey: 0.299 r + 0.587 g + 0.114 b in all three
		assertRgb(48, 48, 48, apply(PHOTO_FILTER.GREY)[4]);
		assertRgb(66, 58, 45, apply(PHOTO_FILTER.SEPIA)[4]);
		assertRgb(100, 17, 36, apply(PHOTO_FILTER.SHADING)[4]);
		// saturation pushes channels away from the grey; a grey pixel stays
		int[] saturated = apply(PHOTO_FILTER.SATURATION);
		assertTrue(Color.red(saturated[4]) > 100 && Color.green(saturated[4]) < 20);
		assertTrue(Math.abs(Color.red(saturated[0]) - 200) <= 1 && Math.abs(Color.blue(saturated[0]) - 200) <= 1);
	}

	@Test
	public void toneFiltersChangeEachChannel() {
		assertRgb(150, 70, 110, apply(PHOTO_FILTER.BRIGHTNESS)[4]);
		assertRgb(250, 250, 250, apply(PHOTO_FILTER.BRIGHTNESS)[0]);
		assertRgb(86, 0, 26, apply(PHOTO_FILTER.CONTRAST)[4]);
		assertRgb(236, 236, 236, apply(PHOTO_FILTER.CONTRAST)[0]);
		assertRgb(96, 32, 32, apply(PHOTO_FILTER.DECREASE_COLOR_DEPTH)[4]);
		int gamma = apply(PHOTO_FILTER.GAMMA)[4];
		assertTrue(Color.red(gamma) > 100 && Color.green(gamma) > 20 && Color.blue(gamma) > 60);
	}

	@Test
	public void neighbourFiltersMixThePixels() {
		// blur and smooth soften the centre towards the frame; sharpen sets it further apart
		assertTrue(Color.red(apply(PHOTO_FILTER.GAUSSIAN_BLUR)[4]) > 100);
		assertTrue(Color.green(apply(PHOTO_FILTER.SMOOTH)[4]) > 20);
		assertTrue(Color.green(apply(PHOTO_FILTER.GAUSSIAN_BLUR)[0]) < 200);
		assertRgb(0, 0, 0, apply(PHOTO_FILTER.SHARPEN)[4]);
		assertRgb(255, 255, 255, apply(PHOTO_FILTER.SHARPEN)[1]);
	}

	@Test
	public void randomAndOldAddNoise() {
		int[] noisy = apply(PHOTO_FILTER.RANDOM);
		int changed = 0;
		for (int i = 0; i < 9; i++) {
			if (i == 4) {
				continue;
			}
			// the frame: the same shift, up to 60, in the three channels
			int n = Color.red(noisy[i]) - 200;
			assertTrue(Math.abs(n) <= 60);
			assertRgb(200 + n, 200 + n, 200 + n, noisy[i]);
			changed += n != 0 ? 1 : 0;
		}
		assertTrue(changed > 0);
		// old: sepia, noise, and corners darker than the frame's middle
		int[] old = apply(PHOTO_FILTER.OLD);
		assertTrue(Color.red(old[0]) < Color.red(old[1]));
		assertTrue(Color.blue(old[1]) < Color.red(old[1]));
	}
}
