/*
 * Opens a picture Uri through the content resolver and decodes it with the given options; when a
 * width is given, it rescales the result to that width, keeping its proportions. A failed open or
 * decode yields null.
 */
package com.cydazo.puzzlebox.addon;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

/**
 * Decodes the add-on's pictures from their Uri, scaled to a width where one is given.
 */
final class BitmapHelper {

	private BitmapHelper() {
	}

	public static Bitmap createBitmapFromUri(final Context hContext, final Uri hUri) {
		return createBitmapFromUri(hContext, hUri, null, null);
	}

	public static Bitmap createBitmapFromUri(final Context hContext, final Uri hUri, final Integer iWidth, final BitmapFactory.Options hOptions) {
		final Bitmap hBitmap;
		try (InputStream hInputStream = hContext.getContentResolver().openInputStream(hUri)) {
			hBitmap = BitmapFactory.decodeStream(hInputStream, null, hOptions);
		} catch (final IOException e) {
			return null;
		}
		if (hBitmap == null || iWidth == null) {
			return hBitmap;
		}
		// The height follows the aspect ratio, rounded and at least 1: a 320x480 picture asked at
		// width 64 gets 480 * 64 / 320 = 96.
		final int iHeight = Math.max(1, Math.round((float) hBitmap.getHeight() * iWidth.intValue() / hBitmap.getWidth()));
		return Bitmap.createScaledBitmap(hBitmap, iWidth.intValue(), iHeight, true);
	}
}
