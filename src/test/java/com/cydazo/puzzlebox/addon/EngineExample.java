/*
 * Walks through the add-on under Robolectric the way the engine would, and prints what comes back.
 * It prints the launcher activity's started intent, then the hello, image data, description and
 * 96-wide thumbnail answers for the chosen picture. Nothing is asserted; the output is a readable
 * trace rather than a check.
 */
package com.cydazo.puzzlebox.addon;

import static org.robolectric.Shadows.shadowOf;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * The start: plays the engine's part under Robolectric.
 * mvn -q test -Dtest=EngineExample -Dimage=N
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

	@Test
	public void play() throws Exception {
		// A non-numeric image property throws NumberFormatException before anything runs.
		final int iImageIndex = Integer.parseInt(System.getProperty("image", "0"));

		Robolectric.buildActivity(ActivityStartGame.class).setup();
		print("launcher tap started", shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());

		final ActionRequestService hService = EngineSide.startService();
		print("hello response", EngineSide.send(hService, EngineSide.hello(0)));
		print("image data", EngineSide.send(hService, EngineSide.request(ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DATA_OLD)));
		print("description", EngineSide.send(hService, EngineSide.request(ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DESCRIPTION_OLD, iImageIndex)));
		print("thumbnail", EngineSide.send(hService, EngineSide.request(ActionConstants.ACTION_ID_VALUE_GET_THUMBNAIL_OLD, iImageIndex, 96)));
	}

	/**
	 * Prints the action, or "nothing" when no answer came, then each extra in sorted key order; a
	 * bitmap prints as width x height, and the arrays from the image data answer print as their
	 * lengths.
	 */
	private static void print(final String sWhat, final Intent hIntent) {
		System.out.println(sWhat + ": " + (hIntent == null ? "nothing" : hIntent.getAction()));
		final Bundle hExtras = hIntent == null ? null : hIntent.getExtras();
		if (hExtras == null) {
			return;
		}
		for (final String sKey : new TreeSet<>(hExtras.keySet())) {
			final Object hValue = hExtras.get(sKey);
			String sValue = String.valueOf(hValue);
			if (hValue instanceof Bitmap) {
				sValue = "bitmap " + ((Bitmap) hValue).getWidth() + "x" + ((Bitmap) hValue).getHeight();
			} else if (hValue instanceof String[]) {
				sValue = ((String[]) hValue).length + " users";
			} else if (hValue instanceof long[]) {
				sValue = ((long[]) hValue).length + " times";
			} else if (hValue instanceof int[]) {
				sValue = ((int[]) hValue).length + " move counts";
			}
			System.out.println("    " + sKey + " = " + sValue);
		}
	}
}
