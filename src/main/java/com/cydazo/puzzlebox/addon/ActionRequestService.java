/*
 * An Android service that answers request intents from a host engine by broadcasting reply
 * intents, mostly built through AddonHelper. Each request first checks that the engine's library
 * version matches the addon's. A hello request gets a reply and then the process exits. Any other
 * request is dispatched by its action id on a new background thread, and most branches end by
 * scheduling a delayed stopSelf. Stopping and exiting are posted to one Handler. A default
 * uncaught-exception handler is installed on every request, so a crash on any thread becomes a
 * force-close broadcast with a text log before the process exits.
 */
package com.cydazo.puzzlebox.addon;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

public final class ActionRequestService extends Service {
	private static final int MSG_ID_SYSTEM_EXIT = 0;
	private static final int MSG_ID_STOP_SELF = 1;
	/**
	 * Milliseconds before stopSelf. requestStopSelf cancels any pending stop first, so a burst of
	 * requests keeps the service alive until 5 s after the last one.
	 */
	private static final int DELAY_SEND_MSG_STOP_SELF = 5000;

	/**
	 * Builds a crash report from the addon id, the version code, the throwable and its stack
	 * frames, and replies on the addon's response action with the force-close action id and the
	 * log in param(1). It then ends the process with status -1.
	 */
	private Thread.UncaughtExceptionHandler m_hExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable hThrowable) {
			hThrowable.printStackTrace();

			String sAddonId = AddonHelper.getAddonId(ActionRequestService.this);
			final Intent hIntent = new Intent(AddonHelper.getAddonResponseAction(sAddonId));
			final StringBuilder sbCrashLog = new StringBuilder();
			sbCrashLog.append("Addon Id: " + sAddonId + "\n\n");
			sbCrashLog.append("Version: " + AddonHelper.getVersionCode(ActionRequestService.this) + "\n\n");
			sbCrashLog.append(hThrowable.toString() + "\n");
            for (final StackTraceElement hElementLoop: hThrowable.getStackTrace()) {
    			sbCrashLog.append("\n").append(hElementLoop.toString());
            }
			// Only the direct cause is appended; causes nested deeper than one level are not
			// walked.
			final Throwable hThrowableCause = hThrowable.getCause();
                if (hThrowableCause != null) {
    				sbCrashLog.append("\n\nCaused by: " + hThrowableCause.toString() + "\n");
                    for (final StackTraceElement hElementLoop: hThrowableCause.getStackTrace()) {
        				sbCrashLog.append("\n").append(hElementLoop.toString());
                    }
				}
			hIntent.putExtra(ActionConstants.ACTION_ID_KEY, ActionConstants.ACTION_ID_VALUE_FORCE_CLOSE);
			hIntent.putExtra(ActionConstants.param(1), sbCrashLog.toString());
			sendBroadcast(hIntent);
			System.exit(-1);
		}
	};
	/**
	 * A Handler built without a Looper binds to the thread that constructs the service, which is
	 * the main thread. stopSelf and System.exit therefore run there, not on the worker threads. An
	 * unknown message id throws, and that exception reaches the installed crash handler.
	 */
	private final Handler m_hHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ID_SYSTEM_EXIT:
                    stopSelf();
                    System.exit(1);
                    return;
                case MSG_ID_STOP_SELF:
                    stopSelf();
                    return;
                default:
                    throw new RuntimeException("Invalid msg id");
            }
            
        }
	};
	
	/**
	 * Binding is not supported, so the engine can only reach this service through start requests.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Pre-API-5 entry point. On newer platforms the framework's default onStartCommand would call
	 * onStart, but the override below does not call super, so each intent is handled once.
	 */
	@SuppressWarnings("deprecation") // old times support.
	@Override
	public void onStart(final Intent hIntentFromEngine, final int startId) {
		super.onStart(hIntentFromEngine, startId);
		handleIntentFromEngine(hIntentFromEngine);
	}

	@Override
	public int onStartCommand(final Intent hIntentFromEngine, final int flags, final int startId) {
		handleIntentFromEngine(hIntentFromEngine);
        // With START_STICKY, the system may restart a killed service with a null intent, which
        // handleIntentFromEngine turns into an immediate exit.
        return START_STICKY;
	}

	/**
	 * Runs under the service's monitor but only validates and dispatches; the real work happens on
	 * the threads it starts. Reinstalling the crash handler on every call is harmless because it
	 * is always the same instance.
	 */
	private synchronized void handleIntentFromEngine(final Intent hIntentFromEngine) {
		Thread.setDefaultUncaughtExceptionHandler(m_hExceptionHandler);

		if (hIntentFromEngine == null) {
			Log.v(getClass().getSimpleName(), "exit");
			m_hHandler.sendEmptyMessage(MSG_ID_SYSTEM_EXIT);
			return;
		}

        final boolean bDebug = hIntentFromEngine.getBooleanExtra(ActionConstants.DEBUG_KEY, false);
        // Any mismatch, whether the engine's lib is older or newer, ends the process without
        // sending a reply.
        if (AddonHelper.compareLibVersion(hIntentFromEngine) != ActionConstants.ENGINE_LIB_SAME_AS_ADDON_LIB) {
            if( bDebug ) {
                // app_name is resolved by identifier at runtime, so this log line only needs a
                // string resource with that name in the package.
                Log.v(getClass().getSimpleName(), getString(getResources().getIdentifier("app_name", "string", getPackageName())) + ":request with obsolete lib version");
            }
            m_hHandler.sendEmptyMessage(MSG_ID_SYSTEM_EXIT);
            return;
        }
        
	    final String sAddonId = AddonHelper.getAddonId(this);
		final String sAction = hIntentFromEngine.getAction();
        // Any intent whose action is null, empty or anything other than HELLO_REQUEST is treated
        // as an action request.
        if (TextUtils.isEmpty(sAction) || !sAction.equals(ActionConstants.HELLO_REQUEST)) {
            // A missing id yields ACTION_ID_VALUE_INVALID, which lands in the default branch: no
            // reply, just gc and the delayed stop.
            final int iActionId = hIntentFromEngine.getIntExtra(ActionConstants.ACTION_ID_KEY, ActionConstants.ACTION_ID_VALUE_INVALID);
            if( bDebug ) {
                Log.v(getClass().getSimpleName(), getString(getResources().getIdentifier("app_name", "string", getPackageName())) + ":action request received:" + iActionId);
            }
            new Thread(new Runnable() {
				@Override
				public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					// The branches that return (exit request, set or get launcher state,
					// updateAdWhirlKey) skip the gc and requestStopSelf at the end. Every branch
					// that breaks, including default, reaches them.
					switch (iActionId) {
					case ActionConstants.ACTION_ID_VALUE_PUZZLE_SOLVED:
						// Bad parameters make this throw, so the crash handler replies with force
						// close and no image data is sent.
						setPuzzleSolved(hIntentFromEngine);
						// falls through: reply with the image data after marking the puzzle solved
					case ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DATA_OLD:
						sendBroadcast(AddonHelper.getImageDataIntentOld(ActionRequestService.this, sAddonId, iActionId, hIntentFromEngine.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID)));
						break;
					case ActionConstants.ACTION_ID_VALUE_GET_THUMBNAIL_OLD:
						sendBroadcast(createIntentThumbnailOld(sAddonId, iActionId, hIntentFromEngine));
						break;
					case ActionConstants.ACTION_ID_VALUE_GET_IMAGE_OLD:
						sendBroadcast(createIntentImageOld(sAddonId, iActionId, hIntentFromEngine));
						break;
					case ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DESCRIPTION_OLD:
						sendBroadcast(createIntentImageInfoOld(sAddonId, iActionId, hIntentFromEngine));
						break;
					case ActionConstants.ACTION_ID_VALUE_SAVE_IMAGE_OLD:
						saveImageOld(sAddonId, hIntentFromEngine);
						break;
					case ActionConstants.ACTION_ID_VALUE_SYSTEM_EXIT_REQUEST:
						m_hHandler.sendEmptyMessage(MSG_ID_SYSTEM_EXIT);
						return;
					case ActionConstants.ACTION_ID_VALUE_SET_LAUNCHER_STATE:
						sendBroadcast(setLauncherState(sAddonId, iActionId, hIntentFromEngine, bDebug));
						// The kill flag in param(2) defaults to false. When true, the exit is
						// queued only after the reply has been broadcast.
						final boolean bKill = hIntentFromEngine.getBooleanExtra(ActionConstants.param(2), false);
						if (bKill) {
							m_hHandler.sendEmptyMessage(MSG_ID_SYSTEM_EXIT);
						}
						return;
                    case ActionConstants.ACTION_ID_VALUE_UPDATE_AD_WHIRL_KEY:
                    	updateAdWhirlKey(bDebug);
                        return;
                    case ActionConstants.ACTION_ID_VALUE_GET_LAUNCHER_STATE:
                    	sendBroadcast(getLauncherState(sAddonId, iActionId, hIntentFromEngine, bDebug));
                    	return;
                    default:
                    	break;
					}

					System.gc();
					requestStopSelf();
				}
			}).start();
        } else {
        	// An engine id of 1 gets no hello reply; the process just exits. A missing id reads as
        	// -1 and proceeds to the reply.
        	if (hIntentFromEngine.getIntExtra(ActionConstants.ENGINE_ID_KEY, -1) == 1) {
        		m_hHandler.sendEmptyMessage(MSG_ID_SYSTEM_EXIT);
        		return;
        	}

        	new Thread(new Runnable() {
				@Override
				public void run() {
		            if( bDebug ) {
		                Log.v(getClass().getSimpleName(), getString(getResources().getIdentifier("app_name", "string", getPackageName())) + ":hello request received");
		            }
		            sendBroadcast(AddonHelper.getHelloResponseIntentOld(ActionRequestService.this, sAddonId));
					// After the hello reply the process exits rather than waiting for a delayed
					// stop.
					m_hHandler.sendEmptyMessage(MSG_ID_SYSTEM_EXIT);
				}
			}).start();
        }
	}

	/**
	 * Acts as a debounce: with requests at t=0 s and t=3 s, the first pending stop is removed and
	 * stopSelf runs at t=8 s, not t=5 s.
	 */
	private synchronized void requestStopSelf() {
		m_hHandler.removeMessages(MSG_ID_STOP_SELF);
		m_hHandler.sendEmptyMessageDelayed(MSG_ID_STOP_SELF, DELAY_SEND_MSG_STOP_SELF);
	}

	/**
	 * Starts another thread for the update, so the dispatching thread returns at once without gc
	 * or a scheduled stop.
	 */
	private synchronized void updateAdWhirlKey(final boolean bDebug) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String sAdWhirlKey = AddonHelper.updateAdWhirlKey(ActionRequestService.this);
				if (bDebug) {
					Log.v(getClass().getSimpleName(), "Update adwhirlkey: " + sAdWhirlKey);
				}
			}
		}).start();
	}

	/**
	 * Needs the image index in param(1) and the size in param(2). Since -1 marks a missing extra,
	 * an explicit -1 is rejected too. The reply carries the index in param(1) and the decoded
	 * bitmap in param(2). A missing parameter or a failed decode throws and ends in a force-close
	 * reply.
	 */
	private synchronized Intent createIntentThumbnailOld(String sAddonId, int iActionId, Intent hIntentFromEngine) {
		final String sIntentId = hIntentFromEngine.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID);
        Intent hIntentToEngine = AddonHelper.getIntentToEngineBase(sAddonId, iActionId, sIntentId);
        
		final int iImageIndex = hIntentFromEngine.getIntExtra(ActionConstants.param(1), -1);
		final int iThumbnailSize = hIntentFromEngine.getIntExtra(ActionConstants.param(2), -1);
		if (iImageIndex == -1 || iThumbnailSize == -1){
			throw new RuntimeException("Invalid param 1 || 2");
		}

        hIntentToEngine.putExtra(ActionConstants.param(1), iImageIndex);
		final Uri hUri = AddonHelper.getImageUri(sAddonId, iImageIndex);
		final BitmapFactory.Options hOptions = new BitmapFactory.Options();
		// An inSampleSize of 4 asks BitmapFactory to decode a quarter of each side, e.g. 2048x1536
		// becomes 512x384.
		hOptions.inSampleSize = 4;
		final Bitmap hThumbnail = BitmapHelper.createBitmapFromUri(this, hUri, iThumbnailSize, hOptions);
		if( hThumbnail == null ) {
			throw new RuntimeException("Unable to create thumbnail: " + iImageIndex);
		}
		hIntentToEngine.putExtra(ActionConstants.param(2), hThumbnail);
		return hIntentToEngine;
	}
	
	/**
	 * Replies with the index in param(1) and the info string from AddonHelper.getImageInfo in
	 * param(2). A missing index throws.
	 */
	private synchronized Intent createIntentImageInfoOld(String sAddonId, int iActionId, Intent hIntentFromEngine) {
		final String sIntentId = hIntentFromEngine.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID);
        Intent hIntentToEngine = AddonHelper.getIntentToEngineBase(sAddonId, iActionId, sIntentId);
        
        final int iImageIndex = hIntentFromEngine.getIntExtra(ActionConstants.param(1), -1);
		if (iImageIndex == -1){
			throw new RuntimeException("Invalid param 1");
		}
		final String sImageInfo = AddonHelper.getImageInfo(this, sAddonId, iImageIndex);
        hIntentToEngine.putExtra(ActionConstants.param(1), iImageIndex);
        hIntentToEngine.putExtra(ActionConstants.param(2), sImageInfo);
		return hIntentToEngine;
	}
	
    @SuppressWarnings("deprecation")
	private synchronized Intent createIntentImageOld(String sAddonId, int iActionId, Intent hIntentFromEngine) {
		final String sIntentId = hIntentFromEngine.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID);
        Intent hIntentToEngine = AddonHelper.getIntentToEngineBase(sAddonId, iActionId, sIntentId);
        
        final int iImageIndex = hIntentFromEngine.getIntExtra(ActionConstants.param(1), -1);
		if (iImageIndex == -1){
			throw new RuntimeException("Invalid param 1");
		}
		hIntentToEngine.putExtra(ActionConstants.param(1), iImageIndex);
		final DisplayMetrics hMetrics = getResources().getDisplayMetrics();
		final Uri hUri = AddonHelper.getImageUri(sAddonId, iImageIndex);
		final Bitmap hImage = BitmapHelper.createBitmapFromUri(this, hUri, hMetrics.widthPixels, null);
		if (hImage == null) {
			throw new RuntimeException("Unable to create image: " + iImageIndex);
		}
		hIntentToEngine.putExtra(ActionConstants.param(2), hImage);
		final String sImageInfo = AddonHelper.getImageInfo(this, sAddonId, iImageIndex);
		hIntentToEngine.putExtra(ActionConstants.param(3), sImageInfo);
		return hIntentToEngine;
	}

	/**
	 * All four values are required. Index, time and moves use -1 as the missing marker, and a null
	 * or empty user is rejected. Any failure throws before AddonHelper.setPuzzleSolved is called,
	 * so nothing is recorded.
	 */
	private synchronized void setPuzzleSolved(Intent hIntentFromEngine) {
        final int iImageIndexSolved = hIntentFromEngine.getIntExtra(ActionConstants.param(1), -1);
        final String sUser = hIntentFromEngine.getStringExtra(ActionConstants.param(2));
        final long lTimeInMS = hIntentFromEngine.getLongExtra(ActionConstants.param(3), -1);
        final int iMoves = hIntentFromEngine.getIntExtra(ActionConstants.param(4), -1);
        if (iImageIndexSolved == -1) {
        	throw new RuntimeException("Invalid param 1");
        }
        if (TextUtils.isEmpty(sUser)) {
        	throw new RuntimeException("Invalid param 2");
        }
        if (lTimeInMS == -1) {
        	throw new RuntimeException("Invalid param 3");
        }
        if (iMoves == -1) {
        	throw new RuntimeException("Invalid param 4");
        }
        AddonHelper.setPuzzleSolved(this, iImageIndexSolved, sUser, lTimeInMS, iMoves);
	}

	/**
	 * Reads the enabled setting of ActivityStartGame in this package and replies with the raw
	 * PackageManager constant in param(1). The setting is only read, never changed.
	 */
	private synchronized Intent getLauncherState(String sAddonId, int iActionId, Intent hIntentFromEngine, boolean bDebug) {
		final String sIntentId = hIntentFromEngine.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID);
        Intent hIntentToEngine = AddonHelper.getIntentToEngineBase(sAddonId, iActionId, sIntentId);

        final String sPackageName = getPackageName();
        final String sClassName = ActivityStartGame.class.getName();
        final PackageManager hPackageManager = getPackageManager();
        final ComponentName hComponentName = new ComponentName(sPackageName, sClassName);
        final int iState = hPackageManager.getComponentEnabledSetting(hComponentName);
        hIntentToEngine.putExtra(ActionConstants.param(1), iState);

		return hIntentToEngine;
	}

	/**
	 * param(1) must be present. true maps to COMPONENT_ENABLED_STATE_DEFAULT, which falls back to
	 * the manifest's setting, and false maps to DISABLED. Example: false while the old state is
	 * DEFAULT writes DISABLED and replies DISABLED.
	 */
	private synchronized Intent setLauncherState(String sAddonId, int iActionId, Intent hIntentFromEngine, boolean bDebug) {
		final String sIntentId = hIntentFromEngine.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID);
        Intent hIntentToEngine = AddonHelper.getIntentToEngineBase(sAddonId, iActionId, sIntentId);

        if (!hIntentFromEngine.hasExtra(ActionConstants.param(1))) {
			throw new RuntimeException("Invalid param 1");
		}

        final String sPackageName = getPackageName();
        final String sClassName = ActivityStartGame.class.getName();
        final PackageManager hPackageManager = getPackageManager();
        final ComponentName hComponentName = new ComponentName(sPackageName, sClassName);
        final int iStateOld = hPackageManager.getComponentEnabledSetting(hComponentName);
        final boolean bEnable = hIntentFromEngine.getBooleanExtra(ActionConstants.param(1), true);
        final int iState = bEnable ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if (iState != iStateOld) {
			// Written only on change. DONT_KILL_APP keeps this process alive so the reply can
			// still be broadcast.
			hPackageManager.setComponentEnabledSetting(hComponentName, iState, PackageManager.DONT_KILL_APP);
		}
        // The reply reports the state that was requested, not a fresh read of the setting.
        hIntentToEngine.putExtra(ActionConstants.param(1), iState);

		return hIntentToEngine;
	}

	/**
	 * Decodes the image with BitmapHelper's two-argument overload and hands it to ImageSaver.save.
	 * No reply is broadcast; the caller only schedules the delayed stop.
	 */
	private synchronized void saveImageOld(String sAddonId, Intent hIntentFromEngine) {
	    final int iImageIndex = hIntentFromEngine.getIntExtra(ActionConstants.param(1), -1);
		if (iImageIndex == -1) {
			throw new RuntimeException("Invalid param 1");
		}
		final Uri hUri = AddonHelper.getImageUri(sAddonId, iImageIndex);
		final Bitmap hImage = BitmapHelper.createBitmapFromUri(this, hUri);
		ImageSaver.save(this, sAddonId, iImageIndex, hImage);
	}
}
