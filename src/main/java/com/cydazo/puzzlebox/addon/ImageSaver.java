/*
 * Writes a bitmap as a JPEG at quality 90 to the engine folder's addon-id subfolder on external
 * storage, as image_N.jpg. It creates the folders first, and an I/O failure is rethrown unchecked.
 */
package com.cydazo.puzzlebox.addon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

/**
 * Saves one of the add-on's pictures as a JPEG in the engine's folder on external storage.
 */
final class ImageSaver {
	private static final int JPEG_QUALITY = 90;

	private ImageSaver() {
	}

	public static void save(final Context hContext, final String sAddonId, final int iImageIndex, final Bitmap hImage) {
		final File hFolder = new File(new File(Environment.getExternalStorageDirectory(), ActionConstants.getEngineFolderName()), sAddonId);
		// When the folders already exist, mkdirs changes nothing; if they cannot be made, opening
		// the file fails and surfaces as the RuntimeException below.
		hFolder.mkdirs();
		try (OutputStream hOutputStream = new FileOutputStream(new File(hFolder, "image_" + iImageIndex + ".jpg"))) {
			hImage.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, hOutputStream);
		} catch (final IOException e) {
			throw new RuntimeException("Unable to save image: " + iImageIndex, e);
		}
	}
}
