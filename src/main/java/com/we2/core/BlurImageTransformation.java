package com.we2.core;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs the image: it is scaled down and back up with filtering, so
 * each pixel becomes an average of its neighbourhood.
 */
public class BlurImageTransformation implements Transformation {

	private static final int FACTOR = 8;

	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / FACTOR), Math.max(1, source.getHeight() / FACTOR), true);
		Bitmap result = Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
		if (small != source) {
			small.recycle();
		}
		if (result != source) {
			source.recycle();
		}
		return result;
	}

	@Override
	public String key() {
		return "blur" + FACTOR;
	}
}
