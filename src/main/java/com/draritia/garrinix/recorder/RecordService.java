/*
 * Runs a foreground Android service that moves a background video recorder between STANDBY, GUARD
 * and EMERGENCY in response to start, stop, toggle and restart intents and to event-bus requests.
 * handleCommand debounces incoming actions. onStateChanged filters each transition, stores the new
 * state and posts the service itself to the inherited handler. run then dispatches on that state
 * to startGuarding, enterStandby or the recorder controller. startGuarding sets up the camera
 * preview window, its listener, the widget blinker and the idle monitor, and on failure falls back
 * to standby with a retry notification. enterStandby undoes that setup and stops the service 10
 * seconds later if it is still in standby; the ReentrantLock keeps the two from running at once.
 */
package com.draritia.garrinix.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.draritia.garrinix.App;
import com.draritia.garrinix.Analytics;
import com.draritia.garrinix.CameraFactory;
import com.draritia.garrinix.CameraPreview;
import com.draritia.garrinix.ChannelNotifier;
import com.draritia.garrinix.IdleMonitor;
import com.draritia.garrinix.IntentScheduler;
import com.draritia.garrinix.Logger2;
import com.draritia.garrinix.NotificationChannelType;
import com.draritia.garrinix.PreviewService;
import com.draritia.garrinix.PrefKeys;
import com.draritia.garrinix.PrefReader;
import com.draritia.garrinix.ProStatus;
import com.draritia.garrinix.R;
import com.draritia.garrinix.RecorderController;
import com.draritia.garrinix.TaskQueue;
import com.draritia.garrinix.WakeLockManager;
import com.draritia.garrinix.WidgetRefresher;
import de.greenrobot.event.EventBus;
import com.draritia.garrinix.widget.RecordWidgetProvider;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("Registered")
public class RecordService extends PreviewService
		implements RecorderState.StateListener, Runnable {
	/**
	 * Every startForeground call in this class uses this id, so each one replaces the same
	 * notification. It comes from the identity hash of the class object, so it stays fixed only
	 * within one process.
	 */
	public static final int NOTIFICATION_ID = RecordService.class.hashCode() - 1;
	/**
	 * Static and in elapsedRealtime milliseconds, so the 500 ms debounce applies across service
	 * instances. Starting at 0 lets the first command through once the clock has passed 500 ms.
	 */
	public static long lastCommandTime = 0L;

	/**
	 * Written by onStateChanged and also assigned directly in handleCommand and in startGuarding's
	 * failure path. run reads it to choose what to do.
	 */
	public RecorderState state = RecorderState.STANDBY;
	// true while guarding is being started
	public boolean starting;
	/**
	 * Cleared by START_RECORD and set on the first successful startGuarding after it, so
	 * guardPolicy.markStarted runs once per start command.
	 */
	public boolean started;

	public CameraFactory previewFactory = CameraFactory.getInstance();
	/**
	 * isAllowed is checked before every entry into GUARD, and markStarted is called after the
	 * first successful start.
	 */
	public TaskQueue guardPolicy = new TaskQueue();
	public RecorderController recorderController = new RecorderController(this);

	public WindowManager windowManager;
	public WidgetRefresher widgetRefresher = WidgetRefresher.INSTANCE;

	public WakeLockManager.WakeLockHandle handleStartWakeLock = WakeLockManager.create(App.getInstance().getContext(), "RecordService-handleStart");
	public NotificationManager notificationManager;
	public WakeLockManager.WakeLockHandle stateWakeLock = WakeLockManager.create(App.getInstance().getContext(), "RecordService-stateThread");
	public PowerManager powerManager;
	/**
	 * Holds the delayed stopIfStandby. startGuarding cancels it so that a service going back into
	 * guard is not stopped 10 seconds after an earlier standby.
	 */
	public ScheduledFuture<?> pendingStop;
	/**
	 * A single thread, so the delayed screen check and the delayed stop never run at the same time
	 * and never run on the handler thread.
	 */
	public ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor();
	public ReentrantLock lock = new ReentrantLock();
	public RecordBlinker blinker;
	public IdleMonitor idleMonitor;
	public Notification foregroundNotification;

	/**
	 * Runs on its own thread from restartGuarding and acts only when waitUntilStopped returns
	 * true. It polls every 10 ms, up to 1000 times (about 10 s), until enterStandby has cleared
	 * previewController, then asks for GUARD even if the wait timed out.
	 */
	private void awaitPreviewReleased() {
		if (CamcorderRecorder.waitUntilStopped()) {
			try {
				for (int j = 0; j < 1000; j++) {
					if (previewController != null)
						Thread.sleep(10);
					else
						break;
				}
			} catch (Throwable e) {
				Logger2.error(e);
			}
			onStateChanged(RecorderState.GUARD);
		}
	}

	/**
	 * Runs 5 s after startGuarding. It wakes the screen with a dim wake lock held for 2000 ms only
	 * if the start is still in progress and the screen is off.
	 */
	private void checkScreenOn() {
		if (starting && !powerManager.isInteractive()) {
			WakeLockManager.createWithLevel(this, (PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP), "Screen On")
					.acquireFor(2 * 1000L);
		}
	}

	/**
	 * Scheduled 10 s after enterStandby. It stops the service only if no later command has left
	 * STANDBY in the meantime.
	 */
	private void stopIfStandby() {
		if (App.isDebug())
			Logger2.info("RecordService", "stopServiceTask - " + state);
		if (RecorderState.STANDBY == state) {
			stopForeground(STOP_FOREGROUND_REMOVE);
			stopSelf();
		}
	}

	@Override
	public synchronized void onStateChanged(RecorderState newState) {
		if (App.isDebug())
			Logger2.debug("RecordService", "newState() - newState: " + newState);
		// A repeated state is ignored. EMERGENCY to GUARD is blocked, so EMERGENCY can only be
		// left for STANDBY. For example, STANDBY to GUARD proceeds, but EMERGENCY to GUARD leaves
		// the state as EMERGENCY.
		if (this.state != newState && (RecorderState.EMERGENCY != this.state || RecorderState.GUARD != newState)) {
			if (newState == RecorderState.GUARD) {
				// When guarding is not allowed, the service stops and the state is left unchanged.
				if (!guardPolicy.isAllowed()) {
					stopForeground(STOP_FOREGROUND_REMOVE);
					stopSelf();
					return;
				}
				if (previewController != null) {
					// The preview is already recording, so only the state is updated and run is
					// not posted; posting it would start guarding a second time.
					if (previewController.isRecordingActive()) {
						this.state = newState;
						return;
					}
				}
			}
			state = newState;
			// run executes later through the inherited handler, outside this synchronized method.
			handler.post(this);
		}

	}

	@Override
	public Notification getPersistentNotification(int id) {
		return createNotification();
	}

	@SuppressLint("PrivateResource")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public Notification createNotification() {
		NotificationCompat.Builder notification = ChannelNotifier.INSTANCE.createBuilder(getApplicationContext(), NotificationChannelType
				.RECORD);
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_record);

		notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		// The base is the current time and the chronometer counts up, so it shows the time since
		// this notification was built.
		contentView.setChronometer(R.id.time, SystemClock.elapsedRealtime(), null, true);

		Intent intent = new Intent(
				"com.draritia.garrinix.action.RECORD_EVENT",
				null,
				getApplicationContext(), RecordEventReceiver.class);
		intent.putExtra("KEY_TYPE", RecorderEvent.EventType.CRASH.name());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 1, intent,
				PendingIntent.FLAG_CANCEL_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);
		contentView.setOnClickPendingIntent(R.id.buttonCollision,
				pendingIntent);

		intent = new Intent("com.draritia.garrinix.action.RECORD_EVENT",
				null,
				getApplicationContext(), RecordEventReceiver.class);
		intent.putExtra("KEY_TYPE", RecorderEvent.EventType.REQUEST_ARCHIVE.name());
		pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 2, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		contentView.setOnClickPendingIntent(R.id.buttonArchive,
				pendingIntent);

		// The stop button sends its action with no KEY_TYPE extra.
		intent = new Intent("com.draritia.garrinix.action.STOP_RECORD",
				null,
				getApplicationContext(), RecordEventReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 3, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		contentView.setOnClickPendingIntent(R.id.buttonStop,
				pendingIntent);

		intent = new Intent(
				"com.draritia.garrinix.action.RECORD_CONTEXT_EVENT", null,
				getApplicationContext(), RecordEventReceiver.class);
		intent.putExtra("KEY_TYPE", RequestEvent.RequestType.TOGGLE_PREVIEW.name());
		pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 4, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		contentView.setOnClickPendingIntent(R.id.buttonPreview,
				pendingIntent);

		notification
				.setDefaults(0)
				.setSmallIcon(getAppIcon())
				.setTicker(getString(R.string.app_name) + ": " + getString(R.string.settings_background_record))
				.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
						new Intent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true);

		notification.setContent(contentView);

		// Blinking is on when the preference is unset. The light is on for 300 ms and off for 2500
		// ms.
		if (PrefReader.getBoolean(PrefKeys.ledBlinkingPref,
				true))
			notification.setLights(0xffaa0000, 300, 2500);
		return notification.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// With START_STICKY the system may restart the service with a null intent, which
		// handleCommand answers by stopping.
		return START_STICKY;
	}

	/**
	 * Called at the start of every handleCommand, so the service enters the foreground before any
	 * state work begins.
	 */
	public final synchronized void ensureForeground() {
		// Builds the placeholder "wait" notification only once per service instance. Later calls
		// reuse it, and in standby, whose enterStandby removed the foreground, show it again.
		if (foregroundNotification == null) {
			NotificationCompat.Builder builder = ChannelNotifier.INSTANCE.createBuilder(getApplicationContext(), NotificationChannelType.RECORD);
			builder.setContentTitle(getString(R.string.settings_background_record))
					.setContentText(getString(R.string.wait))
					.setDefaults(0)
					.setSmallIcon(getAppIcon())
					.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent
							.FLAG_IMMUTABLE)).setAutoCancel(true);
			foregroundNotification = builder.build();
			startForegroundNotification(foregroundNotification);
		} else if (RecorderState.STANDBY == state) {
			startForegroundNotification(foregroundNotification);
		}
	}

	public void handleCommand(Intent intent) {

		try {
			handleStartWakeLock.acquire();
			ensureForeground();

			// Without Pro, only TOGGLE_RECORD is refused; every other action goes on.
			if (!PrefKeys.PermissionChecker.canUsePro(this)) {
				if (intent != null && intent.getAction() != null && ("com.draritia.garrinix.action.TOGGLE_RECORD".equals(intent.getAction())))
				{
					ProStatus.notifyLimited();
					stopForeground(STOP_FOREGROUND_REMOVE);
					stopSelf();
					return;
				}
			}

			if (intent != null && intent.getAction() != null) {
				// For example, a command at 10,000 ms followed by one at 10,300 ms gives a
				// difference of 300. The second is queued again for 500 ms later and checked once
				// more when it returns.
				long timeDiff = SystemClock.elapsedRealtime() - lastCommandTime;
				// commands arriving within 500 ms of the previous one are rescheduled
				if (timeDiff >= 500L) {
					lastCommandTime = SystemClock.elapsedRealtime();
					if (App.isDebug())
						Logger2.info("RecordService", "handleCommand(), action: " + intent.getAction());
					switch (intent.getAction()) {
						case "com.draritia.garrinix.action.START_RECORD":
							// Clearing this lets the next successful startGuarding call
							// markStarted again.
							started = false;
							onStateChanged(RecorderState.GUARD);
							break;
						case "com.draritia.garrinix.action.STOP_RECORD":
							onStateChanged(RecorderState.STANDBY);
							break;
						case "com.draritia.garrinix.action.TOGGLE_RECORD":
							if (RecorderState.STANDBY == this.state) {
								onStateChanged(RecorderState.GUARD);
							} else {
								onStateChanged(RecorderState.STANDBY);
							}
							break;
						case "com.draritia.garrinix.action.SCHEDULE_RECORD_RESTART":
							// A lighter restart is used when the screen is interactive or the
							// device runs Android 10 or later, the preview is guarding, and the
							// extra is not false (its default is true). Any other case falls
							// through to a full restartGuarding.
							if (powerManager.isInteractive() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								if (previewController != null && previewController.isGuarding() && intent.getBooleanExtra(
										"CAN_RESTART_RECORDING", true)) {
									restartRecording();
									// Assigned directly, so run is not posted and the guard setup
									// is not repeated.
									state = RecorderState.GUARD;
									break;
								}
							}

							restartGuarding();
							break;
					}
				} else {
					if (App.isDebug())
						Logger2.debug("RecordService", ": handleCommand() delayed. " + intent.getAction() + ", difference: " + (SystemClock.elapsedRealtime() -
								lastCommandTime));
					IntentScheduler.schedule(this, intent, 500L);
				}
			} else {
				// intent Won't exist when call START_STICKY
				stopForeground(STOP_FOREGROUND_REMOVE);
				stopSelf();
			}
		} finally {
			handleStartWakeLock.release();
		}
	}

	/**
	 * Going to STANDBY first is required. Without it the later GUARD request would match the
	 * current state and be ignored. The waiting thread then re-enters GUARD once enterStandby has
	 * cleared the preview.
	 */
	public void restartGuarding() {
		if (App.isDebug())
			Logger2.info("RecordService", "restartGuarding()");
		onStateChanged(RecorderState.STANDBY);
		new Thread(
				this::awaitPreviewReleased).start();
	}

	/**
	 * Hands the current video off through getVideo, then restarts the preview and the recorder
	 * with the normal record interval.
	 */
	public void restartRecording() {
		if (App.isDebug())
			Logger2.info("RecordService", "restartRecording()");
		stopRecording();
		startRecording();
	}

	/**
	 * On Android 10 and later the location, camera and microphone foreground service types are
	 * declared. Earlier versions use the two-argument form.
	 */
	public final void startForegroundNotification(Notification notification) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			startForeground(NOTIFICATION_ID,
					notification);
		}else {
			startForeground(NOTIFICATION_ID,
					notification,
					ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
							| ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
							| ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// startGuarding skips all window setup when this is null.
		this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (App.isDebug())
			Logger2.info("RecordService", "RecordService.onCreate()");
	}

	@Override
	public void onDestroy() {
		// This only requests standby. The teardown runs later, when the handler executes run.
		onStateChanged(RecorderState.STANDBY);

		if (App.isDebug())
			Logger2.info("RecordService", "onDestroy()");
		super.onDestroy();
	}

	/**
	 * Delivered by EventBus while the service is registered, which is from startGuarding until
	 * enterStandby. Other request types are ignored.
	 */
	public void onEvent(RequestEvent event) {
		if (App.isDebug())
			Logger2.info("RecordService", "onEvent() - " + event.getType());
		switch (event.getType()) {
			case TOGGLE_PREVIEW:
				togglePreview();
				break;
			case REQUEST_STOP:
				onStateChanged(RecorderState.STANDBY);
				break;
		}

	}

	public void startGuarding() {
		if (App.isDebug())
			Logger2.info("RecordService", "startGuarding()");
		lock.lock();
		try {
			// Prevents the same subscriber from being registered twice when guarding restarts.
			if (!EventBus.getDefault().isRegistered(this))
				EventBus.getDefault().register(this);

			starting = true;
			// Cancels the delayed stop left by an earlier standby, so the service is not stopped
			// while guarding.
			if (pendingStop != null) {
				pendingStop.cancel(true);
				pendingStop = null;
			}
			// starting is cleared only at the end of a successful start. A start that is still
			// running, or one that failed, therefore still has it set when this check runs.
			scheduler.schedule(
					this::checkScreenOn, 5L, TimeUnit.SECONDS);


			if (windowManager != null) {
				if (previewController == null)
					previewController = previewFactory.create(this);
				// When the preview is not on screen, its view is still attached, as a 1×1
				// non-focusable translucent overlay at the top right.
				if (isPreviewShown()) {
					show(1);
				} else {
					WindowManager.LayoutParams params = new WindowManager.LayoutParams(
							1, 1,
							WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
							PixelFormat.TRANSLUCENT);
					params.gravity = Gravity.TOP | Gravity.RIGHT;
					windowManager.addView(previewController.getView(), params);
				}
				// Replaces the placeholder wait notification under the same id.
				startForegroundNotification(createNotification());
			}

			// When the preview starts, the current video is handed off. When it stops, recording
			// resumes. Any progress callback forces STANDBY.
			previewController.setListener(new CameraPreview.RecorderListener() {
				@Override
				public void onStart() {
					stopRecording();
				}

				@Override
				public void onStop() {
					startRecording();
				}

				@Override
				public void onProgress(int percent) {
					onStateChanged(RecorderState.STANDBY);
				}
			});
			widgetRefresher.refresh(new Intent("com.draritia.garrinix.action.START_RECORD"));

			blinker = new RecordBlinker();
			blinker.start();

			if (!started) {
				started = true;
				guardPolicy.markStarted();
			}

			// Reached only when the start succeeds; the catch branch leaves starting set.
			starting = false;
			idleMonitor = new IdleMonitor();
			idleMonitor.register();

			Bundle bundle = new Bundle();
			bundle.putInt("recording_type", 1);
			Analytics.logEvent("start_recording", bundle);
		} catch (Exception e) {
			Logger2.error(e);

			// A failed start shows a separate tap-to-retry notification under id 144, which sends
			// START_RECORD back to this service. The state is set to STANDBY and enterStandby
			// undoes what the start had done.
			NotificationCompat.Builder builder = ChannelNotifier.INSTANCE.createBuilder(getApplicationContext(), NotificationChannelType.RECORD);
			Notification retryNotification = builder.setContentTitle(getString(R.string.tap_to_retry))
					.setContentText(getString(R.string.settings_background_record))
					.setSmallIcon(getAppIcon())
					.setTicker(getString(R.string.app_name) + ": " + getString(R.string.settings_background_record))
					.setContentIntent(PendingIntent.getService(getApplicationContext(), 0,
							new Intent("com.draritia.garrinix.action.START_RECORD",
									null,
									getApplicationContext(), RecordService.class), PendingIntent
									.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true).build();
			notificationManager.notify(144,
					retryNotification);

			// Assigned directly, then enterStandby runs at once on this thread. The lock is
			// reentrant, so enterStandby can take it again while startGuarding still holds it.
			state = RecorderState.STANDBY;
			enterStandby();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void run() {
		try {
			stateWakeLock.acquire();
			if (App.isDebug())
				Logger2.info("RecordService", "run() - State: " + state);
			switch (state) {
				case STANDBY:
					enterStandby();
					break;
				case GUARD:
					startGuarding();
					break;
				case EMERGENCY:
					recorderController.start(PrefKeys.ResolutionSupport.getEmergencyIntervalMillis());
					break;
			}
		} finally {
			stateWakeLock.release();
		}
	}

	/**
	 * Tears down in order: the event bus, the recorder, any scheduled START_RECORD intents, the
	 * preview video, the widgets, the blinker, the preview window and the foreground notification.
	 * It then schedules the delayed self-stop.
	 */
	public void enterStandby() {
		lock.lock();
		try {
			EventBus.getDefault().unregister(this);
			recorderController.stop();
			IntentScheduler.cancel(this, "com.draritia.garrinix.action.START_RECORD");

			if (previewController != null) {
				if (App.isDebug())
					Logger2.debug("RecordService", "Stop Background Recording");
				previewController.getVideo();
				previewController.stop();
			}

			widgetRefresher.refresh(new Intent(
					"com.draritia.garrinix.action.STOP_RECORD"));

			Bundle bundle = new Bundle();
			bundle.putInt("recording_type", 1);
			Analytics.logEvent("stop_recording", bundle);

			if (blinker != null) {
				blinker.stop();
				blinker = null;
			}

			try {
				// An open preview window 1 is closed through the inherited close. Otherwise the
				// 1×1 overlay view added by startGuarding is removed. Errors are logged so that
				// the remaining teardown still runs.
				if (getWindow(1) != null) {
					close(1);
				} else if (previewController != null) {
					windowManager
							.removeView(previewController.getView());
					previewController = null;
				}
			} catch (Exception e) {
				Logger2.error(e);
			}

			stopForeground(STOP_FOREGROUND_REMOVE);
			// Cleared on every path; awaitPreviewReleased polls for this null.
			previewController = null;
			if (idleMonitor != null) {
				idleMonitor.reset();
				idleMonitor = null;
			}
			// The future is kept so that startGuarding can cancel it.
			pendingStop = scheduler.schedule(
					this::stopIfStandby,  10L,
					TimeUnit.SECONDS);
		} finally {
			lock.unlock();
		}
	}

	public void startRecording() {
		if (previewController != null) {
			if (App.isDebug())
				Logger2.info("RecordService", "startRecording() - cameraPreview : " + previewController);
			previewController.startPreview();
		}
		recorderController.start(PrefKeys.ResolutionSupport.getRecordIntervalMillis());
	}

	/**
	 * Only hands off the current video and leaves recorderController running.
	 */
	public void stopRecording() {
		if (previewController != null) {
			if (App.isDebug())
				Logger2.info("RecordService", "stopRecording() - cameraPreview : " + previewController);
			previewController.getVideo();
		}
	}

	/**
	 * Alternates the widget state icon on the main looper. The first run shows yellow, the next
	 * red, and so on, once a second until stop removes the pending callback.
	 */
	public class RecordBlinker implements Runnable {
		public RemoteViews remoteViews;
		public Context context;
		public volatile int[] widgetIds;
		public Handler handler;
		public boolean wasRed = false;

		public RecordBlinker() {
			// Read once here. If there are no widget ids, run updates the widgets a single time
			// and does not repost.
			widgetIds = widgetRefresher.getWidgetIds();
			remoteViews = widgetRefresher.buildViews(true);
			handler = new Handler(Looper.getMainLooper());
			context = getApplicationContext();
		}

		public void start() {
			handler.post(this);
		}

		public void stop() {
			handler.removeCallbacks(this);
		}

		@Override
		public void run() {
			try {
				remoteViews
						.setImageViewResource(
								R.id.imageState,
								wasRed ? R.drawable.ic_rec_red : R.drawable.ic_rec_yellow);
				wasRed = !wasRed;
				// Updates every instance of the widget provider through its ComponentName, not
				// through the stored ids.
				AppWidgetManager.getInstance(context).updateAppWidget(
						new ComponentName(context, RecordWidgetProvider.class),
						remoteViews);
				if (widgetIds.length > 0)
					handler.postDelayed(this, 1000);
			} catch (Exception e) {
				Logger2.error(e);
			}

		}
	}
}
