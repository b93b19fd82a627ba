/*
 * Drives ActionRequestService under Robolectric as the engine would, through EngineSide: each test
 * hands a request to onStartCommand and checks the broadcast answer, the stored preferences, the
 * saved file or the queued exit. The expected counts and sizes rest on the add-on's resources: 105
 * pictures, descriptions beginning "Picture N:", and picture 3 saved 320 pixels wide.
 */
package com.cydazo.puzzlebox.addon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

@RunWith(RobolectricTestRunner.class)
public class ActionRequestServiceTest {
	private ActionRequestService m_hService;
	private String m_sAddonId;

	@Before
	public void setUp() {
		// Each test gets a fresh service; its package name is the addon id that every answer must
		// carry.
		m_hService = EngineSide.startService();
		m_sAddonId = m_hService.getPackageName();
	}

	@After
	public void tearDown() {
		// the service sets its crash reporter as every thread's handler; later tests must not exit through it
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Reads a string resource by name the way AddonHelper does, so the expectations follow the
	 * resources.
	 */
	private String string(final String sName) {
		return m_hService.getString(m_hService.getResources().getIdentifier(sName, "string", m_sAddonId));
	}

	/**
	 * Sends an action request and asserts that the response action, addon id, action id and intent
	 * id are echoed; if no broadcast arrives, hAnswer is null and the first check throws.
	 */
	private Intent send(final int iActionId, final Object... hParams) throws Exception {
		final Intent hRequest = EngineSide.request(iActionId, hParams);
		final Intent hAnswer = EngineSide.send(m_hService, hRequest);
		assertEquals(AddonHelper.getAddonResponseAction(m_sAddonId), hAnswer.getAction());
		assertEquals(m_sAddonId, hAnswer.getStringExtra(ActionConstants.ADDON_ID));
		assertEquals(iActionId, hAnswer.getIntExtra(ActionConstants.ACTION_ID_KEY, -1));
		assertEquals(hRequest.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID), hAnswer.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID));
		return hAnswer;
	}

	@Test
	public void helloRequestIsAnsweredWithThePacksStrings() throws Exception {
		// Hello uses engine id 0; its answer has its own HELLO_RESPONSE_OLD action, and the
		// service queues an exit after answering.
		final Intent hAnswer = EngineSide.send(m_hService, EngineSide.hello(0));
		assertEquals(ActionConstants.HELLO_RESPONSE_OLD, hAnswer.getAction());
		assertEquals(m_sAddonId, hAnswer.getStringExtra(ActionConstants.ADDON_ID));
		assertEquals(ActionConstants.LIB_VERSION_VALUE, hAnswer.getIntExtra(ActionConstants.LIB_VERSION_KEY, -1));
		assertEquals(string("app_name"), hAnswer.getStringExtra(ActionConstants.param(1)));
		assertEquals(string("grid_size_max"), hAnswer.getStringExtra(ActionConstants.param(5)));
		assertEquals(string("ad_whirl_key"), hAnswer.getStringExtra(ActionConstants.param(8)));
		assertTrue(EngineSide.await(() -> EngineSide.takeQueuedExit(m_hService)));
	}

	@Test
	public void matureEngineAndOtherLibVersionsGetNoAnswerAndTheServiceExits() throws Exception {
		// Engine id 1, a library version one above or below, an invalid version, and a null intent
		// must each queue the exit, and none may broadcast.
		final Intent[] hRequests = {
			EngineSide.hello(1),
			EngineSide.hello(0).putExtra(ActionConstants.LIB_VERSION_KEY, ActionConstants.LIB_VERSION_VALUE + 1),
			EngineSide.hello(0).putExtra(ActionConstants.LIB_VERSION_KEY, ActionConstants.LIB_VERSION_VALUE - 1),
			EngineSide.request(ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DATA_OLD).putExtra(ActionConstants.LIB_VERSION_KEY, ActionConstants.LIB_VERSION_VALUE_INVALID),
			null };
		for (final Intent hRequest : hRequests) {
			m_hService.onStartCommand(hRequest, 0, 1);
			// takeQueuedExit removes the queued message, so each round of the loop checks for a
			// fresh exit.
			assertTrue(EngineSide.takeQueuedExit(m_hService));
		}
		assertTrue(EngineSide.answers().isEmpty());
	}

	@Test
	public void imageDataCountsThePicturesAndTheirSolves() throws Exception {
		final Intent hAnswer = send(ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DATA_OLD);
		// Pictures image_0 to image_104 are all unsolved in a fresh preferences file, so users are
		// null and times and moves are -1 at both ends of the arrays.
		assertEquals(105, hAnswer.getIntExtra(ActionConstants.param(1), -1));
		assertArrayEquals(new String[105], hAnswer.getStringArrayExtra(ActionConstants.param(2)));
		assertEquals(-1, hAnswer.getLongArrayExtra(ActionConstants.param(3))[104]);
		assertEquals(-1, hAnswer.getIntArrayExtra(ActionConstants.param(4))[0]);
	}

	@Test
	public void puzzleSolvedIsKeptAndAnsweredWithTheImageData() throws Exception {
		// Two solves of picture 17: the answer holds the later one because setPuzzleSolved
		// overwrites, and picture 16 stays empty.
		send(ActionConstants.ACTION_ID_VALUE_PUZZLE_SOLVED, 17, "Ann", 93000L, 40);
		final Intent hAnswer = send(ActionConstants.ACTION_ID_VALUE_PUZZLE_SOLVED, 17, "Bob", 61000L, 25);
		assertEquals(105, hAnswer.getIntExtra(ActionConstants.param(1), -1));
		assertEquals("Bob", hAnswer.getStringArrayExtra(ActionConstants.param(2))[17]);
		assertEquals(61000L, hAnswer.getLongArrayExtra(ActionConstants.param(3))[17]);
		assertEquals(25, hAnswer.getIntArrayExtra(ActionConstants.param(4))[17]);
		assertNull(hAnswer.getStringArrayExtra(ActionConstants.param(2))[16]);
	}

	@Test
	public void thumbnailHasTheAskedWidthAndThePicturesProportions() throws Exception {
		// Picture 9 is asked at width 64; the answer repeats the index under param(1), and a
		// height of 96 follows from the picture's proportions.
		final Intent hAnswer = send(ActionConstants.ACTION_ID_VALUE_GET_THUMBNAIL_OLD, 9, 64);
		assertEquals(9, hAnswer.getIntExtra(ActionConstants.param(1), -1));
		final Bitmap hThumbnail = hAnswer.getParcelableExtra(ActionConstants.param(2));
		assertEquals(64, hThumbnail.getWidth());
		assertEquals(96, hThumbnail.getHeight());
	}

	@Test
	public void pictureHasTheDisplaysWidthAndItsDescription() throws Exception {
		// With only an index given, the test expects the picture at the display's width and its
		// description under param(3).
		final Intent hAnswer = send(ActionConstants.ACTION_ID_VALUE_GET_IMAGE_OLD, 104);
		final Bitmap hImage = hAnswer.getParcelableExtra(ActionConstants.param(2));
		assertEquals(m_hService.getResources().getDisplayMetrics().widthPixels, hImage.getWidth());
		assertTrue(hAnswer.getStringExtra(ActionConstants.param(3)).startsWith("Picture 104:"));
	}

	@Test
	public void descriptionIsThePicturesLineOfImageInfo() throws Exception {
		final Intent hAnswer = send(ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DESCRIPTION_OLD, 0);
		assertEquals(0, hAnswer.getIntExtra(ActionConstants.param(1), -1));
		assertTrue(hAnswer.getStringExtra(ActionConstants.param(2)).startsWith("Picture 0:"));
	}

	@Test
	public void savedPictureIsAJpegInTheEnginesFolder() throws Exception {
		final File hFile = new File(Environment.getExternalStorageDirectory(), ActionConstants.getEngineFolderName() + "/" + m_sAddonId + "/image_3.jpg");
		// The test waits for the file to gain content instead of waiting for a broadcast, then
		// decodes only the JPEG's bounds to check the width.
		m_hService.onStartCommand(EngineSide.request(ActionConstants.ACTION_ID_VALUE_SAVE_IMAGE_OLD, 3), 0, 1);
		assertTrue(EngineSide.await(() -> hFile.length() > 0));
		final BitmapFactory.Options hOptions = new BitmapFactory.Options();
		hOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(hFile.getPath(), hOptions);
		assertEquals(320, hOptions.outWidth);
	}

	@Test
	public void exitRequestQueuesTheExit() throws Exception {
		// The exit request only queues the exit message; takeQueuedExit removes it before it runs.
		m_hService.onStartCommand(EngineSide.request(ActionConstants.ACTION_ID_VALUE_SYSTEM_EXIT_REQUEST), 0, 1);
		assertTrue(EngineSide.await(() -> EngineSide.takeQueuedExit(m_hService)));
	}

	@Test
	public void adKeyUpdateIsKeptForTheHelloResponse() throws Exception {
		m_hService.onStartCommand(EngineSide.request(ActionConstants.ACTION_ID_VALUE_UPDATE_AD_WHIRL_KEY), 0, 1);
		// Checks the ad key update through the preferences file named after the addon id, where
		// the hello response reads the key.
		assertTrue(EngineSide.await(() -> string("ad_whirl_key").equals(m_hService.getSharedPreferences(m_sAddonId, Context.MODE_PRIVATE).getString("ad_whirl_key", null))));
	}

	@Test
	public void requestWithoutItsPictureIndexIsAnsweredWithACrashReportAndExits() throws Exception {
		// Records and refuses System.exit so the service's crash path can run without ending the
		// test JVM; the array lets the anonymous class write the status.
		final int[] iExitStatus = {0};
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(final Permission hPermission) {
			}

			@Override
			public void checkExit(final int iStatus) {
				iExitStatus[0] = iStatus;
				throw new SecurityException("exit " + iStatus);
			}
		});
		try {
			// A picture request without param(1) fails inside the service, which broadcasts
			// ACTION_ID_VALUE_FORCE_CLOSE with a report naming the bad parameter and then calls
			// System.exit(-1).
			final Intent hAnswer = EngineSide.send(m_hService, EngineSide.request(ActionConstants.ACTION_ID_VALUE_GET_IMAGE_OLD));
			assertEquals(AddonHelper.getAddonResponseAction(m_sAddonId), hAnswer.getAction());
			assertEquals(ActionConstants.ACTION_ID_VALUE_FORCE_CLOSE, hAnswer.getIntExtra(ActionConstants.ACTION_ID_KEY, -1));
			assertTrue(hAnswer.getStringExtra(ActionConstants.param(1)).contains("Invalid param 1"));
			assertTrue(EngineSide.await(() -> iExitStatus[0] == -1));
		} finally {
			System.setSecurityManager(null);
		}
		// The crash path exits directly, so no exit message may be left queued.
		assertFalse(EngineSide.takeQueuedExit(m_hService));
	}
}
