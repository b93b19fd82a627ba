package com.cydazo.puzzlebox.addon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The add-on's launcher entry: starts the engine's game with this add-on, or tells the user that
 * the engine is not installed. It shows no layout.
 */
public final class ActivityStartGame extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent hIntent = new Intent(ActionConstants.ENGINE_ACTION_PLAY);
		hIntent.putExtra(ActionConstants.ADDON_ID, AddonHelper.getAddonId(this));
		try {
			startActivity(hIntent);
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(this, ActionConstants.getEngineDisplayName() + " is not installed.", Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
