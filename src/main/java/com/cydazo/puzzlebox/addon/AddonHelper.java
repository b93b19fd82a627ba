/*
 * Answers the engine's requests with intents whose extras are keyed by ActionConstants;
 * getIntentToEngineBase starts each per-add-on answer, while the hello answer carries its own
 * action. Pictures and their descriptions come from raw resources named image_N and image_info,
 * looked up by name. Solves and the ad key persist in a private preferences file named after the
 * package: setPuzzleSolved and updateAdWhirlKey write it, and getImageDataIntentOld and
 * getHelloResponseIntentOld read it back.
 */
package com.cydazo.puzzlebox.addon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds the add-on's answers to the engine: its id and version, the intents it broadcasts, and
 * the pictures, descriptions and solves that they carry. Resources are read by name.
 */
final class AddonHelper {
	/**
	 * Preference keys; the three solve keys get the picture index appended, so picture 17's move
	 * count sits under moves_17.
	 */
	private static final String PREF_KEY_AD_WHIRL_KEY = "ad_whirl_key";
	private static final String PREF_KEY_USER = "user_";
	private static final String PREF_KEY_TIME = "time_";
	private static final String PREF_KEY_MOVES = "moves_";

	private AddonHelper() {
	}

	public static String getAddonId(final Context hContext) {
		return hContext.getPackageName();
	}

	public static int getVersionCode(final Context hContext) {
		try {
			return hContext.getPackageManager().getPackageInfo(hContext.getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * A request without the version extra reads as LIB_VERSION_VALUE_INVALID and is then sorted as
	 * greater or smaller like any other number; only an exact match counts as the same version.
	 */
	public static int compareLibVersion(final Intent hIntentFromEngine) {
		final int iEngineLibVersion = hIntentFromEngine.getIntExtra(ActionConstants.LIB_VERSION_KEY, ActionConstants.LIB_VERSION_VALUE_INVALID);
		if (iEngineLibVersion == ActionConstants.LIB_VERSION_VALUE) {
			return ActionConstants.ENGINE_LIB_SAME_AS_ADDON_LIB;
		}
		return iEngineLibVersion > ActionConstants.LIB_VERSION_VALUE ? ActionConstants.ENGINE_LIB_GREATER_ADDON_LIB : ActionConstants.ENGINE_LIB_SMALLER_ADDON_LIB;
	}

	public static String getAddonResponseAction(final String sAddonId) {
		return ActionConstants.getEnginePackageName() + ".intent.action.ADDON_RESPONSE." + sAddonId;
	}

	/**
	 * Copies the request's intent id and action id back unchanged, so an answer can be paired with
	 * its request, and adds this add-on's library version.
	 */
	public static Intent getIntentToEngineBase(final String sAddonId, final int iActionId, final String sIntentId) {
		final Intent hIntent = new Intent(getAddonResponseAction(sAddonId));
		hIntent.putExtra(ActionConstants.ADDON_ID, sAddonId);
		hIntent.putExtra(ActionConstants.ACTION_ID_KEY, iActionId);
		hIntent.putExtra(ActionConstants.INTENT_KEY_INTENT_ID, sIntentId);
		hIntent.putExtra(ActionConstants.LIB_VERSION_KEY, ActionConstants.LIB_VERSION_VALUE);
		return hIntent;
	}

	public static Intent getHelloResponseIntentOld(final Context hContext, final String sAddonId) {
		final Intent hIntent = new Intent(ActionConstants.HELLO_RESPONSE_OLD);
		hIntent.putExtra(ActionConstants.ADDON_ID, sAddonId);
		hIntent.putExtra(ActionConstants.LIB_VERSION_KEY, ActionConstants.LIB_VERSION_VALUE);
		// Array order fixes the keys: app_name goes under param(1), grid_size_max under param(5),
		// score_samurai_password under param(7), leaving param(8) for the ad key.
		final String[] sStringNames = {"app_name", "dev_name", "info", "grid_size_min", "grid_size_max", "score_samurai_id", "score_samurai_password"};
		for (int i = 0; i < sStringNames.length; i++) {
			hIntent.putExtra(ActionConstants.param(i + 1), getString(hContext, sStringNames[i]));
		}
		// A key stored by updateAdWhirlKey wins; until one is stored, the string resource is sent.
		final String sAdWhirlKey = getPreferences(hContext).getString(PREF_KEY_AD_WHIRL_KEY, getString(hContext, "ad_whirl_key"));
		hIntent.putExtra(ActionConstants.param(8), sAdWhirlKey);
		return hIntent;
	}

	public static Uri getImageUri(final String sAddonId, final int iImageIndex) {
		return Uri.parse("android.resource://" + sAddonId + "/raw/image_" + iImageIndex);
	}

	public static String getImageInfo(final Context hContext, final String sAddonId, final int iImageIndex) {
		// Returns line iImageIndex counted from 0: for index 2 the first line is read, then two
		// more, giving the third; a file with fewer lines yields null.
		final int iInfoId = hContext.getResources().getIdentifier("image_info", "raw", sAddonId);
		try (BufferedReader hReader = new BufferedReader(new InputStreamReader(hContext.getResources().openRawResource(iInfoId), "UTF-8"))) {
			String sLine = hReader.readLine();
			for (int i = 0; i < iImageIndex && sLine != null; i++) {
				sLine = hReader.readLine();
			}
			return sLine;
		} catch (final IOException e) {
			throw new RuntimeException("Unable to read image info: " + iImageIndex, e);
		}
	}

	/**
	 * Overwrites any earlier solve of the same picture, so only the latest user, time and moves
	 * are kept; commit writes them before returning.
	 */
	public static void setPuzzleSolved(final Context hContext, final int iImageIndex, final String sUser, final long lTimeInMS, final int iMoves) {
		getPreferences(hContext).edit()
			.putString(PREF_KEY_USER + iImageIndex, sUser)
			.putLong(PREF_KEY_TIME + iImageIndex, lTimeInMS)
			.putInt(PREF_KEY_MOVES + iImageIndex, iMoves)
			.commit();
	}

	public static Intent getImageDataIntentOld(final Context hContext, final String sAddonId, final int iActionId, final String sIntentId) {
		final Intent hIntent = getIntentToEngineBase(sAddonId, iActionId, sIntentId);
		int iImageCount = 0;
		// Counts consecutive image_0, image_1, … resources and stops at the first missing one, so
		// 105 pictures give 105, and a gap in the numbering hides every picture after it.
		while (hContext.getResources().getIdentifier("image_" + iImageCount, "raw", sAddonId) != 0) {
			iImageCount++;
		}
		final SharedPreferences hPreferences = getPreferences(hContext);
		final String[] sUsers = new String[iImageCount];
		final long[] lTimesInMS = new long[iImageCount];
		final int[] iMoves = new int[iImageCount];
		for (int i = 0; i < iImageCount; i++) {
			// An unsolved picture reads as a null user and as -1 for both time and moves.
			sUsers[i] = hPreferences.getString(PREF_KEY_USER + i, null);
			lTimesInMS[i] = hPreferences.getLong(PREF_KEY_TIME + i, -1);
			iMoves[i] = hPreferences.getInt(PREF_KEY_MOVES + i, -1);
		}
		hIntent.putExtra(ActionConstants.param(1), iImageCount);
		hIntent.putExtra(ActionConstants.param(2), sUsers);
		hIntent.putExtra(ActionConstants.param(3), lTimesInMS);
		hIntent.putExtra(ActionConstants.param(4), iMoves);
		return hIntent;
	}

	public static String updateAdWhirlKey(final Context hContext) {
		// Copies the resource string into preferences, where getHelloResponseIntentOld reads it
		// ahead of the resource.
		final String sAdWhirlKey = getString(hContext, "ad_whirl_key");
		getPreferences(hContext).edit().putString(PREF_KEY_AD_WHIRL_KEY, sAdWhirlKey).commit();
		return sAdWhirlKey;
	}

	private static String getString(final Context hContext, final String sName) {
		// Looks names up in the context's own package, while the image resources are looked up in
		// sAddonId's package.
		return hContext.getString(hContext.getResources().getIdentifier(sName, "string", hContext.getPackageName()));
	}

	private static SharedPreferences getPreferences(final Context hContext) {
		return hContext.getSharedPreferences(getAddonId(hContext), Context.MODE_PRIVATE);
	}
}
