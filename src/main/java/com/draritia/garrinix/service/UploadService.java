/*
 * An upload service that sends recorded videos to YouTube one at a time and reports progress and
 * results as notifications. onHandleIntent adds the requested video IDs to a static pending list
 * shared by all instances, then calls startUpload for each video that has a file but no YouTube
 * URL. startUpload builds an UploadInfo and records it against its Video in uploadVideoMap, then
 * hands it to YoutubeUploader with this service as listener, so onProgress, onUploadFinished and
 * onUploadFailed look the video up from that map. The static helpers either start the service with
 * an intent or, when something subscribes to VideoIdsEvent, post the IDs over EventHub to the
 * instance registered in onCreate.
 */
package com.draritia.garrinix.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.draritia.android.app.IntentHelper;
import com.draritia.android.log.LogByCodeLab;
import com.draritia.android.util.StringUtils;
import com.draritia.garrinix.AutoIntent;
import com.draritia.garrinix.R;
import com.draritia.garrinix.AppHolder;
import com.draritia.garrinix.Preferences;
import com.draritia.garrinix.VideoUploadedEvent;
import com.draritia.garrinix.VideoIdsEvent;
import com.draritia.garrinix.VideoApi;
import com.draritia.garrinix.UploadDetailActivity;
import com.draritia.garrinix.ActivityIntents;
import com.draritia.garrinix.PurchaseActivity;
import com.draritia.garrinix.Analytics;
import com.draritia.garrinix.AppLogger;
import com.draritia.garrinix.NetworkUtils;
import com.draritia.garrinix.ApiRequest;
import com.draritia.garrinix.YoutubeUploader;
import com.draritia.garrinix.EventHub;
import com.draritia.garrinix.Notifications;
import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.model.VideoManager;
import com.draritia.garrinix.network.model.UploadVideoResponse;
import com.draritia.garrinix.receiver.UploadEventReceiver;
import com.draritia.garrinix.ui.preference.MainPreferenceFragment_;
import com.draritia.network.DefaultHttpResponse;
import com.draritia.youtube.UploadInfo;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLHandshakeException;

public class UploadService extends IntentService implements YoutubeUploader.UploadListener {
	static final String TAG = UploadService.class.getSimpleName();

	/**
	 * Static so every instance and the EventHub path share one queue. Copy-on-write means an
	 * iterator sees a snapshot, so ids added by onEvent during a pass do not disturb the loop in
	 * onHandleIntent.
	 */
	static List<Long> pendingVideoIds = new CopyOnWriteArrayList<>();
	/**
	 * Listener callbacks receive only the UploadInfo, so this map is how they find the Video being
	 * uploaded.
	 */
	static ConcurrentHashMap<UploadInfo, Video> uploadVideoMap = new ConcurrentHashMap<>();

	NotificationManager	notificationManager;
	/**
	 * Shared by startUpload and onProgress, which keeps updating the builder that startUpload
	 * created for the foreground notification.
	 */
	Notifications.NotificationBuilder notificationBuilder;

	YoutubeUploader uploader;
	/**
	 * Static so uploads started from different instances or threads run one at a time.
	 */
	static ReentrantLock uploadLock = new ReentrantLock();

	/**
	 * Last percentage shown, used by onProgress to skip rebuilding the notification when the value
	 * has not changed.
	 */
	int				lastProgress = 0;

	/**
	 * Created lazily by registerCancelReceiver and unregistered in onDestroy.
	 */
	BroadcastReceiver	cancelReceiver;

	public UploadService() {
		super(UploadService.class.getSimpleName());
		// Uses the application holder's context because the service's own base context is not yet
		// attached while the constructor runs.
		notificationManager = (NotificationManager) AppHolder.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without a pro account, a purchase prompt is posted under ID Integer.MAX_VALUE, the
		// stored pro flag is removed and nothing is queued or uploaded.
		if (Preferences.Account.isPro(this) == false) {
			notificationBuilder = new Notifications.NotificationBuilder(this)
					.setSmallIcon(R.drawable.ic_cloud_upload_24)
					.setWhen(System.currentTimeMillis());
			notificationBuilder
					.setContentTitle(getString(R.string.dialog_pro_title))
					.setContentText(getString(R.string.dialog_pro_message))
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(this, 0, AutoIntent.getPurchaseIntent("Upload Service"), Intent.FLAG_ACTIVITY_NEW_TASK));
			notificationManager.notify(Integer.MAX_VALUE, notificationBuilder.build());
			Preferences.getPreferences().edit().remove(Preferences.KEY_PRO).apply();
			return;
		}

		boolean isAutoUpload = intent.getBooleanExtra("KEY_AUTO_UPLOAD", false);
		if (isAutoUpload) {
			// Auto-triggered requests give up when the auto-upload preference is on and no network
			// is available; with the preference off, they go ahead.
			if (Preferences.getBoolean(Preferences.KEY_AUTO_UPLOAD, false) && NetworkUtils.isAvailable(this) == false) {
				return;
			}
		}
		final String action = intent.getAction();
		if ("com.draritia.garrinix.action.UPLOAD_VIDEO".equals(action)) {
			long[] videoIds = intent.getLongArrayExtra("KEY_VIDEO_IDS");

			for (long id : videoIds) {
				// The contains check keeps each id in the queue at most once, even when several
				// intents name the same video.
				if (pendingVideoIds.contains(id) == false) {
					pendingVideoIds.add(id);
				}
			}

			Iterator<Long> iter = pendingVideoIds.iterator();

			// The isEmpty check lets onUploadFailed, which clears the shared list, stop the rest
			// of this pass even though the snapshot iterator still holds ids.
			while(iter.hasNext() && pendingVideoIds.isEmpty() == false) {
				final Long id = iter.next();
				// Ids are video start times in milliseconds, the key used by both uploadVideo and
				// uploadPendingVideos.
				Video video = VideoManager.getInstance().getVideoMap().get(id);
				if (video == null) {
					continue;
				}

				// A video that already has a YouTube URL was uploaded before and is skipped.
				if (StringUtils.isEmpty(video.getYoutubeUrl()) == false) {
					continue;
				}
				// Only videos that still have a local file path can be uploaded; the rest stay in
				// the queue untouched.
				if (StringUtils.isEmpty(video.getFileUri()) == false) {
					UploadInfo.Options options = intent.getParcelableExtra("KEY_OPTIONS");
					startUpload(video, options);
					Bundle b = new Bundle();
					// The start time is logged as the item id because it is the video's identifier
					// throughout this service.
					b.putLong("item_id", video.getStartAt());
					b.putString("content_type", String.valueOf(video.getType()));
					Analytics.log("upload", b);
				}
			}
		}
	}

	/**
	 * Called by EventHub while this instance is registered; ids added here are not in the running
	 * pass's snapshot and are picked up by the next pass over the list.
	 */
	public void onEvent(VideoIdsEvent event) {
		for (long id : event.getVideoIds()) {
			if (pendingVideoIds.contains(id) == false) {
				pendingVideoIds.add(id);
			}
		}
	}

	/**
	 * Starts one upload under the shared lock: posts the foreground notification, builds the
	 * UploadInfo, then either reports a missing account or starts YoutubeUploader. Any exception
	 * is logged and the lock is always released in finally.
	 */
	void startUpload(Video video, UploadInfo.Options options) {
		uploadLock.lock();
		try {
			registerCancelReceiver();
			notificationBuilder = new Notifications.NotificationBuilder(this)
					.setSmallIcon(R.drawable.ic_cloud_upload_24)
					.setWhen(System.currentTimeMillis());
			// From Ice Cream Sandwich on an indeterminate bar is shown; older versions put a
			// percentage in the title instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				notificationBuilder.setContentTitle(getString(R.string.upload_in_progress) + "..");
				notificationBuilder.setProgress(0, 0, true);
			} else {
				notificationBuilder.setContentTitle(getString(R.string.upload_in_progress) + "..0%");
			}

			// Intent for showing upload detail
			Intent notificationIntent = new Intent(getApplicationContext(), UploadDetailActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK));

			notificationBuilder.setLargeIcon(video.getThumbnail());
			notificationBuilder.setStyle(new Notifications.TextStyle().setBigText(video.toStringSimple()));

			// Intent for canceling
			Intent cancelIntent = new Intent("com.draritia.garrinix.action.UPLOAD_CANCEL");
			notificationBuilder.addAction(R.drawable.ic_menu_close_clear_cancel, getString(R.string.cancel),
					PendingIntent.getBroadcast(getApplicationContext(), 0, cancelIntent, Intent.FLAG_ACTIVITY_NEW_TASK));

			// Foreground ID 144 is reused by onProgress so each progress update replaces this
			// notification.
			startForeground(144, notificationBuilder.build());

			// Title is the short date and time of the recording start, followed by the address in
			// parentheses when one is known.
			String videoTitle = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(video.getStartAt()));
			if (StringUtils.isEmpty(video.getAddress()) == false) {
				videoTitle += " (" + video.getAddress() + ")";
			}
			final String fileUri = video.getFileUri();
			final String appName = getResources().getString(R.string.app_name);
			// The subtitle file shares the video's path with the extension swapped, e.g.
			// "/x/clip.mp4" gives "/x/clip.srt". A path with no '.' makes substring throw, which
			// the catch below logs, and no upload starts.
			UploadInfo uploadInfo = UploadInfo.builder()
					.setTitle(videoTitle)
					.setVideoFile(new File(video.getFileUri()))
					.setDescription(video.toString() + "\n\nThis video is recorded and uploaded by " + appName + ".")
					.setTags(Arrays.asList(appName,"DashCam","Android","Camera","Blackbox"))
					.setSubtitleFile(new File(fileUri.substring(0, fileUri.lastIndexOf('.')).concat(".srt")))
					.setOptions(options)
					.build();

			// Stored before the account check because onUploadFailed, called just below, needs
			// this entry to find the video.
			uploadVideoMap.put(uploadInfo, video);

			String userName = Preferences.Account.getGoogleAccount();
			if (StringUtils.isEmpty(userName)) {
				onUploadFailed(uploadInfo,
						new YoutubeUploader.AccountNotLinkedException(userName + " is not linked to a YouTube account."));
				// Returning inside try still runs the finally block, so the lock is released.
				return;
			}

			uploader = YoutubeUploader.create(userName);
			uploader.upload(uploadInfo, this);

		} catch (Throwable e) {
			AppLogger.w(e);
		} finally {
			uploadLock.unlock();
		}
	}

	/**
	 * Registers the cancel broadcast once per instance. A broadcast cancels whichever uploader
	 * startUpload created last and removes the foreground notification.
	 */
	void registerCancelReceiver() {
		if (cancelReceiver == null) {
			cancelReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					uploader.cancel();
					UploadService.this.stopForeground(true);
				}
			};
			registerReceiver(cancelReceiver, new IntentFilter("com.draritia.garrinix.action.UPLOAD_CANCEL"));
		}
	}

	@Override
	public void onUploadFailed(UploadInfo uploadInfo, Throwable error) {
		final Video video = uploadVideoMap.get(uploadInfo);
		boolean showNotification = true;

		Notifications.NotificationBuilder notificationBuilder = new Notifications.NotificationBuilder(this)
				.setSmallIcon(R.drawable.ic_cloud_off_24)
				.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentTitle(getString(R.string.upload_failed));

		if (error instanceof YoutubeUploader.AccountNotLinkedException) {
			AppLogger.w(error);
			notificationBuilder
					.setContentText(getString(R.string.select_google_account))
					.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
							new Intent(Intent.ACTION_VIEW, ActivityIntents.getUri(MainPreferenceFragment_.class)),
							Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (error instanceof UserRecoverableAuthIOException) {
			AppLogger.w(error);
			notificationBuilder
					.setContentText(error.getCause().getMessage())
					.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, ((UserRecoverableAuthIOException) error).getIntent(),
							Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (error instanceof YoutubeUploader.AuthException) {
			AppLogger.w(error);
			notificationBuilder
					.setContentText(error.getMessage())
					.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
							new Intent(Intent.ACTION_VIEW, ActivityIntents.getUri(PurchaseActivity.class)), Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (error instanceof YoutubeUploader.WifiDisconnectedException) {
			AppLogger.w(error);
			notificationBuilder
					.setContentText(getString(R.string.wifi_disconnected))
					.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
							new Intent(Settings.ACTION_WIFI_SETTINGS), Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (error instanceof YoutubeUploader.CancelledException) {
			AppLogger.w(error);
			// Cancellation returns early, with no notification, and leaves the pending queue as it
			// is.
			stopForeground(true);
			stopSelf();
			return;
		} else if (error.getMessage() != null && error.getMessage().contains("401")
				&& IntentHelper.isPackageExists(getApplicationContext(), "com.google.android.apps.uploader")) {
			AppLogger.error(error);
			notificationBuilder
					.setContentText(error.getMessage())
					.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
							Video.getShareIntent(getApplicationContext(), video)
									.setPackage("com.google.android.apps.uploader"),
							Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (error instanceof GoogleJsonResponseException) {
			AppLogger.error(error);
			final GoogleJsonResponseException e = (GoogleJsonResponseException) error;
			notificationBuilder.setContentText(e.getLocalizedMessage());
			switch(e.getStatusCode()) {
				// A 401 JSON response replaces the default text with a prompt to create a YouTube
				// channel in the browser.
				case 401: // Unauthorized
					try {
						notificationBuilder
								.setContentTitle(getString(R.string.create_channel_title))
								.setContentText(getString(R.string.error_no_linked_youtube_account))
								.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
										AutoIntent.getBrowserIntent("https://www.youtube.com/create_channel"),
										Intent.FLAG_ACTIVITY_NEW_TASK));
					} catch (Exception ex) {
						LogByCodeLab.e(ex);
					}
					break;
				default:
					break;
			}
		} else if (error instanceof SSLHandshakeException){
			AppLogger.error(error);
			// Handshake failures are logged only, with no notification and no retry.
			showNotification = false;
		} else {
			AppLogger.error(error);
			showNotification = false;
			// Any other error stays silent and schedules a retry alarm instead.
			scheduleRetry();
		}

		if (showNotification) {
			notificationBuilder.setAutoCancel(true);
			// ID 145 is the result notification, separate from the foreground ID 144, so it
			// survives stopForeground(true).
			notificationManager.notify(145, notificationBuilder.build());
		}
		pendingVideoIds.clear();
		stopForeground(true);
		stopSelf();
	}

	void clearRetryFlag() {
		// Removing the stored delay resets the backoff, so the next failure waits two minutes
		// again.
		Preferences.getEditor().remove("KEY_RETRY_UPLOAD").apply();
	}

	/**
	 * Arms a one-shot alarm that broadcasts to UploadEventReceiver after the backoff delay. The
	 * condition subtracts the current time from the last success time and compares the result with
	 * one hour.
	 */
	void scheduleRetry() {
		long lastSuccess = Preferences.getLong("KEY_SUCCESSFUL_UPLOAD_MILLIS");
		if (lastSuccess - System.currentTimeMillis() < DateUtils.HOUR_IN_MILLIS) {
			// Retry delay doubles on every failure
			long delay = 2L * Preferences.getLong("KEY_RETRY_UPLOAD", DateUtils.MINUTE_IN_MILLIS);
			Context context = getApplicationContext();
			Intent intent = new Intent(context, UploadEventReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Cancelling first means that at most one retry alarm is pending for this intent.
			alarmMgr.cancel(pendingIntent);
			alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
			Preferences.getEditor().putLong("KEY_RETRY_UPLOAD", delay).apply();

		}
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration makes onEvent reachable and makes hasSubscriberFor report a subscriber, so
        // uploadPendingVideos posts to this instance instead of starting a new intent.
        EventHub.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
		if (cancelReceiver != null) {
	        unregisterReceiver(cancelReceiver);
		}
        EventHub.getInstance().unregister(this);
        super.onDestroy();
    }

	@Override
	public void onUploadFinished(UploadInfo uploadInfo, String url) {
        Preferences.getEditor().putLong("KEY_SUCCESSFUL_UPLOAD_MILLIS", System.currentTimeMillis()).apply();
        clearRetryFlag();
		Video video = uploadVideoMap.get(uploadInfo);

		if (LogByCodeLab.d()) {
			LogByCodeLab.d(TAG, "onFinished() - Video file: " + video.getFileUri());
		}

		notificationBuilder = new Notifications.NotificationBuilder(this)
				.setSmallIcon(R.drawable.ic_cloud_done_24)
				.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentTitle(getString(R.string.upload_finished_notification_title));
		notificationBuilder.setContentText(getString(R.string.tap_here_to_see));

		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setLargeIcon(video.getThumbnail());

        final Bitmap thumbnail = video.getThumbnail();
        // The big-picture style is used only when the thumbnail has a positive width; otherwise
        // the summary goes in the subtext.
        if (thumbnail != null && thumbnail.getWidth() > 0) {
			notificationBuilder.setStyle(new Notifications.ImageStyle()
                    .setPicture(thumbnail)
                    .setTitle(getString(R.string.upload_finished_notification_title))
                    .setSummary(video.toStringSimple()));
		} else {
			notificationBuilder.setSubText(video.toStringSimple());
		}

		notificationBuilder.setContentIntent(
				PendingIntent.getActivity(getApplicationContext(), 0,
						AutoIntent.getVideoIntent(this, video.getStartAt()),
						Intent.FLAG_ACTIVITY_NEW_TASK));

		// Cancelling ID 145 first removes any earlier failure notification before the success one
		// is posted.
		notificationManager.cancel(145);
		notificationManager.notify(145, notificationBuilder.build());

		// The local file is deleted before the URL is saved; video.save() then still writes the
		// record with the URL.
		if (Preferences.getBoolean(Preferences.KEY_DELETE_AFTER_UPLOAD, false)) {
			video.deleteFileOnly();
		}

        // Saving the URL is what makes later passes skip this video, both in onHandleIntent and in
        // uploadPendingVideos.
        video.setYoutubeUrl(url);

		video.save();

		EventHub.getInstance().post(new VideoUploadedEvent(video));

		// Removes the id by value from the shared queue. IntentService itself stops once its
		// queued intents are handled.
		UploadService.pendingVideoIds.remove(Long.valueOf(video.getStartAt()));
		stopForeground(true);

        sendVideoToServer(video);
	}

    /**
     * Posts an uploaded video's URL, times, type and start and end coordinates to the app's
     * server. It runs only when the privacy setting is PUBLIC or debug logging is on, an account
     * name is stored, and the video has both a start location and a URL.
     */
    public static void sendVideoToServer(Video video) {
        if (UploadInfo.PrivacyStatus.PUBLIC == Preferences.Privacy.getPrivacy() || LogByCodeLab.d()) {
            if (StringUtils.isEmpty(Preferences.Account.getAccountName()) == false) {
                LatLng latLng = video.getLatLngStart();
                if (latLng != null && StringUtils.isEmpty(video.getYoutubeUrl()) == false) {
                    final ApiRequest.RequestBuilder api = new VideoApi.Builder(VideoApi.Endpoints.Video)
                            .addParam("id", Preferences.Account.getGoogleAccount())
                            .addParam("url", video.getYoutubeUrl())
                            .addParam("latStart", String.valueOf(latLng.latitude))
                            .addParam("lonStart", String.valueOf(latLng.longitude))
                            .addParam("startAt", String.valueOf(video.getStartAt()))
                            .addParam("stopAt", String.valueOf(video.getStopAt()))
                            .addObjectParam("type", video.getType());

					// Off the main thread the request runs synchronously
					if (Thread.currentThread().getId() != 1) {
						api.setSynchronous(true);
					}

					// End coordinates are optional and are added only when known.
					LatLng latLngEnd = video.getLatLngEnd();
                    if (latLngEnd != null) {
						api.addParam("latEnd", String.valueOf(latLngEnd.latitude))
                                .addParam("lonEnd", String.valueOf(latLngEnd.longitude));
                    }
					api.build()
							.execute(UploadVideoResponse.class, new ApiRequest.Callback() {
								@Override
								public void onSuccess(int responseCode, Object result, String plainResponse) {
									handleVideoResponse(responseCode, (UploadVideoResponse) result, plainResponse);
								}

								public void handleVideoResponse(int responseCode, UploadVideoResponse result, String plainResponse) {}

								@Override
								public void onFail(int responseCode, DefaultHttpResponse response, Throwable e) {

								}
							})
					;
                }
            }
        }
    }

    @Override
	public void onProgress(UploadInfo uploadInfo, int progress) {
		// Identical percentages are ignored. Since lastProgress starts at 0, a first callback of 0
		// does not repost.
		if (lastProgress != progress) {
			lastProgress = progress;
			notificationBuilder.setProgress(100, progress, false);
			if (LogByCodeLab.d()) {
				LogByCodeLab.d(TAG, "onProgress() - Video file: " + uploadInfo.getVideoFile() + ", progress: "
						+ progress);
			}
			// Calling startForeground again with ID 144 updates the existing foreground
			// notification in place.
			startForeground(144, notificationBuilder.build());
		}
	}

	/**
	 * On Wi-Fi, pending uploads always start. On any other network type they start only when the
	 * Wi-Fi-only preference (default true) is off, and with no active network nothing happens.
	 */
	public static void onNetworkChanged(Context context) {
		ConnectivityManager conMan =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null) {
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			if (netInfo != null) {
				switch(netInfo.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						uploadPendingVideos(context);
						break;
					default:
						if (Preferences.getBoolean(Preferences.KEY_AUTO_UPLOAD_ON_WIFI, true) == false) {
							uploadPendingVideos(context);
						}
						break;
				}
			}
		}
	}

	/**
	 * Collects videos without a YouTube URL that match the selective-upload mode: "all", "archive"
	 * for kept videos, or "accident" for accident-type videos. Any other mode selects none.
	 */
	static void uploadPendingVideos(Context context) {
		List<Video> videos = new ArrayList<>();
		String selectiveUpload = Preferences.getString(Preferences.KEY_SELECTIVE_UPLOAD, "all");
		for (Video video : VideoManager.getInstance().getVideoMap().values()) {
			if (StringUtils.isEmpty(video.getYoutubeUrl())) {
				if ("all".equals(selectiveUpload)
						|| ("archive".equals(selectiveUpload) && video.getIsKept())
						|| ("accident".equals(selectiveUpload) && Video.Type.ACCIDENT == video.getType())) {
					videos.add(video);
				}
			}
		}
		// Sorting and then reversing puts the videos in descending order of Video's own
		// comparison.
		Collections.sort(videos);
		Collections.reverse(videos);
		long[] videoIds = new long[videos.size()];
		for (int i = 0; i < videos.size(); i++) {
			videoIds[i] = videos.get(i).getStartAt();
		}
		// When something subscribes to VideoIdsEvent, such as a live instance of this service, the
		// ids are posted to it; otherwise a new intent starts the service.
		if (EventHub.getInstance().hasSubscriberFor(VideoIdsEvent.class)) {
			EventHub.getInstance().post(new VideoIdsEvent(videoIds));
		} else {
			Intent uploadIntent = new Intent(context, UploadService.class);
			uploadIntent.setAction("com.draritia.garrinix.action.UPLOAD_VIDEO");
			uploadIntent.putExtra("KEY_VIDEO_IDS", videoIds);
			uploadIntent.putExtra("KEY_AUTO_UPLOAD", true);
			// Options come from the Wi-Fi-only, auto-upload and privacy preferences, with the same
			// defaults as the checks above.
			UploadInfo.Options options = new UploadInfo.Options()
					.setWifiOnly(Preferences.getBoolean(Preferences.KEY_AUTO_UPLOAD_ON_WIFI, true))
					.setAutoUpload(Preferences.getBoolean(Preferences.KEY_AUTO_UPLOAD, false));
			options.setPrivacyStatus(Preferences.Privacy.getPrivacy());

			uploadIntent.putExtra("KEY_OPTIONS", options);
			context.startService(uploadIntent);
		}
	}

	/**
	 * Queues a single video with the caller's options. It is still flagged as auto-upload, so the
	 * network check in onHandleIntent applies.
	 */
	public static void uploadVideo(Context context, Video video, UploadInfo.Options options) {
		Intent intent = new Intent(context, UploadService.class);
		intent.setAction("com.draritia.garrinix.action.UPLOAD_VIDEO");
		intent.putExtra("KEY_VIDEO_IDS", new long[] { video.getStartAt() });
		intent.putExtra("KEY_AUTO_UPLOAD", true);
		intent.putExtra("KEY_OPTIONS", options);
		context.startService(intent);
	}
}
