/*
 * Runs background camera recording as a small state machine over RecordState. Intent actions reach
 * handleCommand, which debounces them and maps each to a setState call. setState tears everything
 * down for STANDBY and posts run() on the handler for the other states. run() builds the preview
 * window, starts the recorder and schedules a periodic RESTART_RECORD. It also goes foreground and
 * starts a widget blink thread. The fields state, preview, widgetThread and startPending are
 * shared between these steps, and teardown is posted to the same handler as run() so the two stay
 * in order.
 */
package com.draritia.garrinix.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.google.analytics.tracking.android.EasyTracker;
import com.draritia.android.app.PermissionManager;
import com.draritia.android.log.LogByCodeLab;
import com.draritia.android.service.ServiceUtil;
import com.draritia.garrinix.ActionUtil;
import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.BaseService;
import com.draritia.garrinix.CameraPreview;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.R;
import com.draritia.garrinix.RecordEvents;
import com.draritia.garrinix.RecordState;
import com.draritia.garrinix.control.NotificationDialog;
import com.draritia.garrinix.provider.model.LocationModel;
import com.draritia.garrinix.provider.model.VideoModel;
import com.draritia.garrinix.ui.preference.MainPreferenceActivity;
import com.draritia.garrinix.widget.RecordWidgetProvider;
import com.draritia.garrinix.widget.RecordWidgetService;

import java.util.List;

public class RecordService extends BaseService implements RecordState.StateListener, Runnable {
	final String logTag = RecordService.class.getSimpleName();
	final static boolean DISABLE_RECORDING = false;
	/**
	 * Time of the last accepted command, used to debounce commands that arrive less than 500 ms
	 * apart.
	 */
	static long lastCommandTime = 0;
	WindowManager windowManager = null;
	static boolean blinkOn = false;
	RecordState state = RecordState.STANDBY;
	Thread widgetThread;
	/**
	 * Set true at the start of a GUARD start and cleared only on success, so the CHECK_RECORD
	 * watchdog five seconds later can tell a start that never finished.
	 */
	boolean startPending = false;
	/**
	 * Makes bringAppToFront run only after the first successful start in this service instance.
	 */
	boolean firstStartDone = false;



	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY lets the system recreate the service with a null intent, which
		// handleCommand answers with stopSelf.
		return START_STICKY;
	}

	public void handleCommand(Intent intent) {
		// An uncertified install turns only TOGGLE_RECORD into a certification request, and every
		// other action goes on to the normal path.
		if (!AppPrefs.isCertified(this) && intent != null && intent.getAction() != null && "com.draritia.garrinix.action.TOGGLE_RECORD".equals(intent.getAction())) {
			CertService.requestCertification();
		} else if (intent != null
				&& intent.getAction() != null) {
			// A command within 500 ms of the last accepted one is handed back to
			// ServiceUtil.startSchedule with a 1000 ms delay, and lastCommandTime is not updated.
			// For example, commands at 1000 ms and 1300 ms leave the second to come back about a
			// second later.
			if (SystemClock.elapsedRealtime() - lastCommandTime < 500) {
				if (Logger.isDebug()) {
					Logger.w(logTag + ": handleCommand() delayed. " + intent.getAction());
				}
				ServiceUtil.startSchedule(this, intent.getAction(), 1000);
			} else {
				lastCommandTime = SystemClock.elapsedRealtime();
				if (Logger.isDebug()) {
					Logger.d(logTag + ": handleCommand(), action = " + intent.getAction());
				}
				if ("com.draritia.garrinix.action.START_RECORD".equals(intent.getAction())) {
					// Cancels the ACTION_STOP_SERVICE that STOP_RECORD schedules, so a new
					// recording is not followed by the service stopping itself.
					ServiceUtil.stopSchedule(this, "com.draritia.garrinix.action.ACTION_STOP_SERVICE");
					setState(RecordState.GUARD);
				} else if ("com.draritia.garrinix.action.STOP_RECORD".equals(intent.getAction())) {
					setState(RecordState.STANDBY);
					// The service stops ten seconds later, but only if the state is still STANDBY
					// by then.
					ServiceUtil.startSchedule(this, "com.draritia.garrinix.action.ACTION_STOP_SERVICE", 10000);
				} else if ("com.draritia.garrinix.action.RESTART_RECORD".equals(intent.getAction())) {
					setState(RecordState.RESTART);
				} else if ("com.draritia.garrinix.action.TOGGLE_RECORD".equals(intent.getAction())) {
					if (RecordState.STANDBY == state) {
						setState(RecordState.GUARD);
					} else {
						setState(RecordState.STANDBY);
					}
				} else if ("com.draritia.garrinix.action.EMERGENCY_RECORD".equals(intent.getAction())) {
					setState(RecordState.EMERGENCY);
				} else if ("com.draritia.garrinix.action.SNAP".equals(intent.getAction())) {
					if ((RecordState.GUARD.equals(state) || RecordState.EMERGENCY.equals(state))
							&& preview != null && preview.getRecorder() != null) {
						preview.getRecorder().snap();
					}
				} else if ("com.draritia.garrinix.action.TOGGLE_PREVIEW".equals(intent.getAction())) {
					togglePreview();
				} else if ("com.draritia.garrinix.action.CHECK_RECORD".equals(intent.getAction())) {
					// startPending is still true here only if the GUARD start scheduled five
					// seconds earlier never reached its end. The screen is woken for 2 s before
					// the retry. setState ignores a repeat of a current non-STANDBY state, so the
					// retry only reposts run() if the state has left GUARD.
					if (startPending) {
						ActionUtil.reportException(new RuntimeException("Exception from RecordService"), "Fail to start a recording when screen is off!!");
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						if (!pm.isScreenOn()) {
							PermissionManager.getWakeLockInstance(this, PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Screen On").acquire(2000);
						}

						setState(RecordState.GUARD);
					}
				}
				else if ("com.draritia.garrinix.action.ACTION_STOP_SERVICE".equals(intent.getAction()) && RecordState.STANDBY == state) {
					stopSelf();
				}
			}
		} else {
			// auto restart attempt
			stopSelf();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			EasyTracker.getInstance().setContext(this);
			EasyTracker.getTracker().sendView(RecordService.class.getCanonicalName());
		} catch (Throwable e) {
			LogByCodeLab.w(e);
		}

	}

	@Override
	public void onDestroy() {
		// Going to STANDBY before super.onDestroy cancels the scheduled restarts and removes the
		// preview window and foreground notification.
		setState(RecordState.STANDBY);
		super.onDestroy();
	}

	@Override
	public synchronized void setState(RecordState newState) {
		// STANDBY is always processed, even when repeated, so teardown and the widget stop are
		// sent again. Other states act only on a change.
		if (state != newState || newState == RecordState.STANDBY) {
			// EMERGENCY cannot drop to GUARD, so a START_RECORD during an emergency is ignored.
			// Emergency ends through STANDBY or the RESTART that run() schedules.
			if (!(RecordState.EMERGENCY == state && RecordState.GUARD == newState)) {
				state = newState;
				if (newState == RecordState.STANDBY) {
					// Cancels pending RESTART_RECORD and START_RECORD actions so a stopped
					// recording is not revived by an earlier schedule.
					ServiceUtil.stopSchedule(this, "com.draritia.garrinix.action.RESTART_RECORD");
					ServiceUtil.stopSchedule(this, "com.draritia.garrinix.action.START_RECORD");
					if (preview != null) {
						if (Logger.isDebug()) {
							Logger.d(logTag + ": Stop Background Recording");
						}
						preview.stopRecording();
						// Window removal and preview = null run on the same handler as run(). A
						// GUARD posted after this therefore sees preview as null and builds a new
						// one.
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									// Window 1 exists only when run() used show(1) in lock-screen
									// mode. Otherwise the 1x1 overlay added through windowManager
									// is removed.
									if (getWindow(1) != null) {
										close(1);
									} else {
										windowManager.removeView(preview);
									}
								} catch (Exception e) {
									LogByCodeLab.e(e);
								}
								if (widgetThread != null && widgetThread.isAlive()) {
									// Interrupting the sleeping BlinkThread throws
									// InterruptedException in it, which ends its loop.
									widgetThread.interrupt();
									widgetThread = null;
								}
								stopForeground(true);
								preview = null;
							}
						});
					}
					Intent intent = new Intent(getApplicationContext(), RecordWidgetService.class);
					intent.setAction("com.draritia.garrinix.action.STOP_RECORD");
					startService(intent);
					// No record listener is set, so none is told of the change.
				} else {
					// GUARD, RESTART and EMERGENCY are all carried out in run(), which reads the
					// state field when the posted task runs.
					handler.post(this);
				}
			}
		}
	}

	@Override
	public void run() {
		switch (state) {
		case GUARD:
			if (Logger.isDebug()) {
				Logger.d(logTag + ": Start Background Recording");
			}
			try {
				// Arms the watchdog: CHECK_RECORD fires after 5000 ms and retries if startPending
				// has not been cleared by then.
				startPending = true;
				ServiceUtil.startSchedule(this, "com.draritia.garrinix.action.CHECK_RECORD", 1000 * 5);
				if (windowManager == null) {
					windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
				}
				if (windowManager != null) {
					if (preview == null) {
						preview = new CameraPreview(this, (AutoApplication) getApplication());
					}
					// Lock-screen mode hosts the preview in window 1. Otherwise a 1x1 system-alert
					// overlay is used that takes neither focus nor touches.
					if (isLockScreenMode()) {
						show(1);
					} else {
						// 1x1 overlay window that hosts the camera preview
						WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
								1, 1,
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
								PixelFormat.TRANSLUCENT);
						lp.gravity = Gravity.TOP | Gravity.RIGHT;
						windowManager.addView(preview, lp);
					}
				}
				preview.startRecording(true);
				// Schedules a RESTART_RECORD after the stored number of milliseconds. With the
				// default 1200000 ms, every 20 minutes RESTART goes to STANDBY and then starts
				// GUARD again 500 ms later. A non-numeric value makes parseInt throw into the
				// catch below.
				ServiceUtil.startSchedule(this, "com.draritia.garrinix.action.RESTART_RECORD", Integer.parseInt(AppPrefs.getString("fpzhemdlsxjqjf", "1200000")));
				Intent intent = new Intent(getApplicationContext(), RecordWidgetService.class);
				intent.setAction("com.draritia.garrinix.action.START_RECORD");
				startService(intent);
				widgetThread = new BlinkThread();
				widgetThread.start();
				// The foreground notification is removed again by stopForeground(true) in the
				// STANDBY teardown.
				startForeground(25363, buildNotification());
				// No record listener is set, so none is told of the change.
				if (!firstStartDone) {
					firstStartDone = true;
					bringAppToFront();
				}
				// Stays true if anything above throws, so the watchdog also fires on a failed
				// start.
				startPending = false;
			} catch (Exception e) {
				if (Logger.isDebug()) {
					Logger.e(e, "Starting Background recording failed !!!");
				}
				ActionUtil.reportException(e);
				// retry START_RECORD
				ServiceUtil.startSchedule(this, "com.draritia.garrinix.action.START_RECORD", 2000);
				// Assigned directly instead of through setState, so no STANDBY teardown or widget
				// stop runs. This lets the START_RECORD retry pass setState's change check.
				state = RecordState.STANDBY;
			}
			break;
		case RESTART:
			// A restart is a full STANDBY teardown followed by a fresh GUARD start 500 ms later.
			setState(RecordState.STANDBY);
			ServiceUtil.startSchedule(this, "com.draritia.garrinix.action.START_RECORD", 500);
			break;
		case EMERGENCY:
			// Emergency lasts the stored number of milliseconds, 60000 by default, before
			// RESTART_RECORD returns the service to GUARD.
			ServiceUtil.startSchedule(this, "com.draritia.garrinix.action.RESTART_RECORD", Integer.parseInt(AppPrefs.getString("dlajfwjstldlsxjqjf", "60000")));
			if (preview != null && preview.getRecorder() != null) {
				preview.getRecorder().startEmergency();
			}
			break;
		case STANDBY:
		default:
			// do nothing
			break;
		}
	}

	@Override
	public void onVideoReady(VideoModel videoModel, LocationModel locationModel) {
	}

	/**
	 * Launches the stored target activity unless it is already on top of a running task.
	 */
	@SuppressWarnings("deprecation")
	public boolean bringAppToFront() {
		
		// The value is expected as "package:activity". "p:q" gives package p and activity q, while
		// "p" or "p:q:r" fails the length check and returns false without launching.
		String packageActivity = AppPrefs.getString("ajfxlxotmzlddoq", null);
		String packageName = null;
		if (packageActivity != null) {
			try {
				String[] activityInfo = packageActivity.split(":");
				if (activityInfo.length == 2) {
					packageName = activityInfo[0];
					String activityName = activityInfo[1];
					// Only the top two tasks are checked, and if either shows the package on top
					// nothing is launched.
					List<ActivityManager.RunningTaskInfo> taskList = ((ActivityManager)AutoApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(2);
					for (int i = 0; i < taskList.size(); i++) {
						String pName = taskList.get(i).topActivity.getPackageName();
						if (pName.equals(packageName)) {
							return true;
						}
					}
					launchActivity(packageName, activityName);
					return true;
				}
			} catch (Exception e) {
				// If the stored activity fails, the first launcher activity of the same package is
				// saved in its place and launched.
				if (packageName != null) {
					// look for another launchable activity of the same package
					List<ResolveInfo> appList = MainPreferenceActivity.queryLauncherApps(getPackageManager());
					for (ResolveInfo app: appList) {
						if (app.activityInfo != null && app.activityInfo.packageName.equals(packageName)) {
							AppPrefs.getPreferences().edit().putString("ajfxlxotmzlddoq", app.activityInfo.packageName
									+ ":" + app.activityInfo.name).apply();
							launchActivity(packageName, app.activityInfo.name);
							return true;
						}
					}
				}

				// failed to start activity and no more activity we can handle with.
				AppPrefs.getPreferences().edit().remove("ajfxlxotmzlddoq").apply();
				Logger.e(e);
			}
		}
		return false;
	}

	void launchActivity(String packageName, String activityName) {
		Intent intent = new Intent();
		intent.setClassName(packageName, activityName);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service context
		// rather than an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);
	}

	Notification buildNotification() {
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(getApplicationContext());
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_record);
		// Both branches start the chronometer from now, and only older platforms also set the
		// title text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			contentView.setChronometer(R.id.time, SystemClock.elapsedRealtime(), null, true);
		} else {
			contentView.setTextViewText(R.id.title, getString(R.string.state_guard) + " by " + getString(R.string.app_name));
			contentView.setChronometer(R.id.time, SystemClock.elapsedRealtime(), null, true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The buttons send broadcasts rather than service intents. Sharing request code 0 is
			// fine because each intent has a different action, so each gets its own PendingIntent.
			contentView.setOnClickPendingIntent(R.id.buttonCollision,
					PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("com.draritia.garrinix.action.EMERGENCY_RECORD"),
							PendingIntent.FLAG_UPDATE_CURRENT));
			contentView.setOnClickPendingIntent(R.id.buttonArchive,
					PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("com.draritia.garrinix.action.ARCHIVE"),
							PendingIntent.FLAG_UPDATE_CURRENT));
			contentView.setOnClickPendingIntent(R.id.buttonStop,
					PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("com.draritia.garrinix.action.STOP_RECORD"),
							PendingIntent.FLAG_UPDATE_CURRENT));
			contentView.setOnClickPendingIntent(R.id.buttonPreview,
					PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("com.draritia.garrinix.action.TOGGLE_PREVIEW"),
							PendingIntent.FLAG_UPDATE_CURRENT));
		}

		Intent notificationDialogIntent = new Intent(getApplicationContext(), NotificationDialog.class);
		notificationDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notiBuilder.setDefaults(0)
			.setPriority(Notification.PRIORITY_MAX)
			.setSmallIcon(R.drawable.ic_small_rec)
			.setTicker(getString(R.string.app_name) + ": " + getString(R.string.settings_background_record))
			.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationDialogIntent,
				PendingIntent.FLAG_UPDATE_CURRENT))
			.setAutoCancel(true)
			.setContent(contentView);
		// The notification light blinks 300 ms on and 2500 ms off while the preference is true,
		// which is the default.
		if (AppPrefs.getBoolean("dpfdlelvmffldzld", true)) {
			notiBuilder.setLights(0xffaa0000, 300, 2500);
		}
		return notiBuilder.build();
	}
	/**
	 * Blinks the record icon on every home-screen widget once a second until interrupted or until
	 * no widgets exist.
	 */
	static class BlinkThread extends Thread {
		volatile int[] appWidgetIds;
		RemoteViews widgetViews;

		/**
		 * Widget ids and views are read once here, so widgets added later are not updated by this
		 * thread.
		 */
		BlinkThread() {
			Context context = AutoApplication.getContext();
			appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
					new ComponentName(context, RecordWidgetProvider.class));
			widgetViews = RecordWidgetService.buildViews(true);
		}

		@Override
		public void run() {
			try {
				while (true) {
					Thread.sleep(1000);
					// blinkOn is toggled before the empty check, so it flips even when the thread
					// exits at once.
					blinkOn = !blinkOn;
					if (appWidgetIds.length == 0) {
						break;
					}
					for (int appWidgetId: appWidgetIds) {
						widgetViews.setImageViewResource(R.id.imageState, blinkOn ? R.drawable.ic_small_rec
								: R.drawable.ic_small_rec_on);
						AppWidgetManager.getInstance(AutoApplication.getContext()).updateAppWidget(appWidgetId,
								widgetViews);
					}
				}
			} catch (Exception e) {
				// do nothing for now
			}
		}
	}

}
