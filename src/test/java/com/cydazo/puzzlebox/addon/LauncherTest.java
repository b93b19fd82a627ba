/*
 * Checks the launcher paths. A tap starts the engine's play action with this addon id and
 * finishes; when no activity can take the intent, it shows a toast naming the engine instead. The
 * engine can also hide and restore the add-on's launcher through ActionRequestService.
 */
package com.cydazo.puzzlebox.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * A service started here installs its crash reporter as the default handler; clearing it keeps
	 * that handler out of later tests.
	 */
	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void launcherTapStartsTheEnginesGameWithThisAddon() {
		final ShadowApplication hApplication = shadowOf((Application) RuntimeEnvironment.getApplication());
		final ActivityStartGame hActivity = Robolectric.buildActivity(ActivityStartGame.class).setup().get();
		final Intent hStarted = hApplication.getNextStartedActivity();
		assertEquals(ActionConstants.ENGINE_ACTION_PLAY, hStarted.getAction());
		assertEquals(hActivity.getPackageName(), hStarted.getStringExtra(ActionConstants.ADDON_ID));
		assertTrue(hActivity.isFinishing());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void launcherTapWithoutTheEngineTellsTheUser() {
		final ShadowApplication hApplication = shadowOf((Application) RuntimeEnvironment.getApplication());
		// With activity checking on, startActivity throws ActivityNotFoundException when nothing
		// resolves the intent, which drives ActivityStartGame into its toast branch.
		hApplication.checkActivities(true);
		final ActivityStartGame hActivity = Robolectric.buildActivity(ActivityStartGame.class).setup().get();
		assertNull(hApplication.getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().contains(ActionConstants.getEngineDisplayName()));
		assertTrue(hActivity.isFinishing());
	}

	@Test
	public void launcherStateSetByTheEngineIsTheAddonsOwnLauncher() throws Exception {
		final ActionRequestService hService = EngineSide.startService();
		final PackageManager hPackageManager = hService.getPackageManager();
		// The component the engine toggles is the one the package manager reports as this
		// package's launch activity.
		final ComponentName hLauncher = hPackageManager.getLaunchIntentForPackage(hService.getPackageName()).getComponent();

		// False disables the launcher with DONT_KILL_APP and answers with the new state under
		// param(1); the test then checks that no exit is queued.
		Intent hAnswer = EngineSide.send(hService, EngineSide.request(ActionConstants.ACTION_ID_VALUE_SET_LAUNCHER_STATE, false));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, hPackageManager.getComponentEnabledSetting(hLauncher));
		assertEquals(PackageManager.DONT_KILL_APP, shadowOf(hPackageManager).getComponentEnabledSettingFlags(hLauncher));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, hAnswer.getIntExtra(ActionConstants.param(1), -1));
		assertFalse(EngineSide.takeQueuedExit(hService));
		hAnswer = EngineSide.send(hService, EngineSide.request(ActionConstants.ACTION_ID_VALUE_GET_LAUNCHER_STATE));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, hAnswer.getIntExtra(ActionConstants.param(1), -1));

		// With true and a second true, the default state returns, and this time the service queues
		// its exit after answering.
		hAnswer = EngineSide.send(hService, EngineSide.request(ActionConstants.ACTION_ID_VALUE_SET_LAUNCHER_STATE, true, true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, hPackageManager.getComponentEnabledSetting(hLauncher));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, hAnswer.getIntExtra(ActionConstants.param(1), -1));
		assertTrue(EngineSide.await(() -> EngineSide.takeQueuedExit(hService)));
	}
}
