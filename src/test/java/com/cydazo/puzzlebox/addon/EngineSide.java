package com.cydazo.puzzlebox.addon;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

/**
 * Plays the engine's side under Robolectric: builds requests as the engine sends them and reads
 * the service's broadcast answers without running the main looper, where the service queues its
 * System.exit.
 */
final class EngineSide {
	private static final int WAIT_STEPS = 1000;
	private static final int WAIT_STEP_MS = 10;
	private static int s_iRequestCount = 0;

	private EngineSide() {
	}

	static ActionRequestService startService() {
		return Robolectric.buildService(ActionRequestService.class).create().get();
	}

	/** What every request of the engine's carries: its library version and the request's id. */
	private static Intent base() {
		return new Intent()
			.putExtra(ActionConstants.LIB_VERSION_KEY, ActionConstants.LIB_VERSION_VALUE)
			.putExtra(ActionConstants.INTENT_KEY_INTENT_ID, "request-" + (++s_iRequestCount));
	}

	static Intent hello(final int iEngineId) {
		return base().setAction(ActionConstants.HELLO_REQUEST).putExtra(ActionConstants.ENGINE_ID_KEY, iEngineId);
	}

	/** A request for an action, its parameters under param(1), param(2), … */
	static Intent request(final int iActionId, final Object... hParams) {
		final Intent hIntent = base().putExtra(ActionConstants.ACTION_ID_KEY, iActionId);
		for (int i = 0; i < hParams.length; i++) {
			final String sKey = ActionConstants.param(i + 1);
			if (hParams[i] instanceof Integer) {
				hIntent.putExtra(sKey, (Integer) hParams[i]);
			} else if (hParams[i] instanceof Long) {
				hIntent.putExtra(sKey, (Long) hParams[i]);
			} else if (hParams[i] instanceof Boolean) {
				hIntent.putExtra(sKey, (Boolean) hParams[i]);
			} else {
				hIntent.putExtra(sKey, (String) hParams[i]);
			}
		}
		return hIntent;
	}

	static List<Intent> answers() {
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	/** Sends the request and returns the service's next broadcast, or null when none comes. */
	static Intent send(final ActionRequestService hService, final Intent hRequest) throws Exception {
		final int iAnswered = answers().size();
		hService.onStartCommand(hRequest, 0, 1);
		return await(() -> answers().size() > iAnswered) ? answers().get(iAnswered) : null;
	}

	/** Whether the service has queued its System.exit; the message is taken off the queue unrun. */
	static boolean takeQueuedExit(final ActionRequestService hService) throws Exception {
		final Field hField = ActionRequestService.class.getDeclaredField("m_hHandler");
		hField.setAccessible(true);
		final Handler hHandler = (Handler) hField.get(hService);
		final boolean bQueued = hHandler.hasMessages(0);
		hHandler.removeMessages(0);
		return bQueued;
	}

	static boolean await(final Callable<Boolean> hCondition) throws Exception {
		// counted steps: Robolectric's clock stands still while the main looper is not run
		for (int i = 0; i < WAIT_STEPS; i++) {
			if (hCondition.call()) {
				return true;
			}
			Thread.sleep(WAIT_STEP_MS);
		}
		return hCondition.call();
	}
}
