/*
 * Uploads recorded videos to YouTube from a background IntentService and reports each outcome as a
 * notification. Callers queue video ids by starting the service with the UPLOAD_VIDEO action or,
 * when an instance is already registered on the EventBus, by posting a VideosQueuedEvent; both
 * feed the static pendingVideoIds list that onHandleIntent walks. Each upload runs under a static
 * lock and shows a foreground progress notification. It is tracked in uploadingVideos so the
 * YouTubeUploader callbacks can find its Video. Success saves the YouTube id, resets the retry
 * backoff and may report the video to the app's server; a failure leads to a notification, a
 * silent stop or a doubling retry alarm.
 */
package com.draritia.garrinix.upload;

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
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.draritia.android.app.IntentHelper;
import com.draritia.android.util.StringUtils;
import com.draritia.garrinix.Analytics;
import com.draritia.garrinix.ApiRequest;
import com.draritia.garrinix.AppConfig;
import com.draritia.garrinix.AutoIntent;
import com.draritia.garrinix.ClassUri;
import com.draritia.garrinix.EventBus;
import com.draritia.garrinix.HttpRequest;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.MainActivity;
import com.draritia.garrinix.NetworkUtils;
import com.draritia.garrinix.NotificationCompat;
import com.draritia.garrinix.Prefs;
import com.draritia.garrinix.R;
import com.draritia.garrinix.VideoUpdatedEvent;
import com.draritia.garrinix.VideosQueuedEvent;
import com.draritia.garrinix.YouTubeUploader;
import com.draritia.garrinix.AccountSettingsActivity;
import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.model.VideoManager;
import com.draritia.garrinix.network.model.UploadVideoResponse;
import com.draritia.garrinix.receiver.UploadEventReceiver_;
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

public class UploadService extends IntentService implements YouTubeUploader.UploadListener {
    static final String TAG = UploadService.class.getSimpleName();

    /**
     * Static, so ids queued by onEvent, onHandleIntent and later service instances share one list;
     * CopyOnWriteArrayList iterators walk a snapshot, so additions made during a loop don't affect
     * it.
     */
    static List<Long> pendingVideoIds = new CopyOnWriteArrayList<>();
    /**
     * Maps each UploadInfo built in uploadVideo to its Video, so onUploadFailed and
     * onUploadFinished can look the video up from the callback argument.
     */
    static ConcurrentHashMap<UploadInfo, Video> uploadingVideos = new ConcurrentHashMap<>();
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Last percentage shown; onUploadProgress skips repeated values so the notification isn't
     * rebuilt on every callback.
     */
    int lastProgress = 0;
    BroadcastReceiver cancelReceiver;
    YouTubeUploader uploader;
    /**
     * Static, so only one uploadVideo body runs at a time across all instances of the service.
     */
    static ReentrantLock uploadLock = new ReentrantLock();

    public UploadService() {
        super(UploadService.class.getSimpleName());

        // A service's own context is not attached yet inside its constructor, so the system
        // service is fetched through the application context from AppConfig.
        notificationManager = (NotificationManager) AppConfig.getInstance().getContext().getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Users who aren't pro get a notification prompting them to upgrade instead of an upload.
        if (Prefs.accounts.isProUser(this)) {
            // An auto-upload request is dropped entirely when the auto upload preference is on and
            // Wi-Fi is not connected; manual uploads carry KEY_AUTO_UPLOAD false and skip this
            // check.
            if (intent.getBooleanExtra("KEY_AUTO_UPLOAD", false) && Prefs.getBoolean(Prefs.PREF_AUTO_UPLOAD, false)) {
                if (!NetworkUtils.isWifiConnected(this)) {
                    return;
                }
            }

            if ("com.draritia.garrinix.action.UPLOAD_VIDEO".equals(intent.getAction())) {
                long[] videoIds = intent.getLongArrayExtra("KEY_VIDEO_IDS");
                // Ids are added only if absent, so a video queued twice appears once in the list.
                for (long videoId : videoIds) {
                    if (!pendingVideoIds.contains(videoId))
                        pendingVideoIds.add(videoId);
                }

                Iterator<Long> iterator = pendingVideoIds.iterator();
                // onUploadFailed clears pendingVideoIds, but the snapshot iterator would keep
                // going; checking isEmpty ends the loop after such a failure.
                while (iterator.hasNext() && pendingVideoIds.isEmpty() == false) {
                    Long videoId = iterator.next();
                    Video video = VideoManager.getInstance().getVideoMap().get(videoId);
                    // Skips unknown ids, videos that already have a YouTube URL and videos with no
                    // file.
                    if (video == null)
                        continue;
                    if (!StringUtils.isEmpty(video.getYoutubeUrl()))
                        continue;
                    if (StringUtils.isEmpty(video.getFileUri()))
                        continue;

                    uploadVideo(video, intent.getParcelableExtra("KEY_OPTIONS"));

                    Bundle bundle = new Bundle();
                    // The video's start time serves as its id throughout this class, so it is
                    // logged as the item id.
                    bundle.putLong("item_id", video.getStartAt());
                    bundle.putString("content_type", String.valueOf(video.getType()));
                    Analytics.logEvent("upload", bundle);
                }
            }
        } else {
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_cloud_upload_24)
                    .setWhen(System.currentTimeMillis());
            notificationBuilder.setContentTitle(getString(R.string.dialog_pro_title))
                    .setContentText(getString(R.string.dialog_pro_message))
                    .setAutoCancel(true)
                    .setContentIntent(
                            PendingIntent.getActivity(
                                    this, 0, AutoIntent.getProIntent("Upload Service"),
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                    );
            // Integer.MAX_VALUE keeps this prompt apart from the upload notification ids 144 and
            // 145.
            notificationManager.notify(Integer.MAX_VALUE, notificationBuilder.build());

            Prefs.getPreferences().edit().remove(Prefs.PREF_PRO_KEY).apply();
        }
    }

    public void onEvent(VideosQueuedEvent event) {
        long[] videoIds = event.getVideoIds();
        for (long videoId : videoIds) {
            // Same de-duplicating append as onHandleIntent; it lets queueAutoUploads hand ids to
            // an instance that is already running instead of sending a new start command.
            if (!pendingVideoIds.contains(videoId))
                pendingVideoIds.add(videoId);
        }
    }

    void uploadVideo(Video video, UploadInfo.Options options) {
        uploadLock.lock();
        try {
            // The cancel action added below broadcasts UPLOAD_CANCEL, which this receiver turns
            // into uploader.cancel().
            registerCancelReceiver();

            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_cloud_upload_24)
                    .setWhen(System.currentTimeMillis());

            notificationBuilder.setContentTitle(getString(R.string.upload_in_progress) + "..");
            // Indeterminate until onUploadProgress reports a percentage on this same builder.
            notificationBuilder.setProgress(0, 0, true);

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                    getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK
            ));
            notificationBuilder.setLargeIcon(video.getThumbnail());
            notificationBuilder.setStyle(
                    new NotificationCompat.BigTextStyle()
                            .bigText(video.toStringSimple()));
            Intent cancelIntent = new Intent("com.draritia.garrinix.action.UPLOAD_CANCEL");
            notificationBuilder.addAction(
                    R.drawable.ic_menu_close_clear_cancel,
                    getString(R.string.cancel),
                    PendingIntent.getBroadcast(
                            getApplicationContext(), 0, cancelIntent, Intent.FLAG_ACTIVITY_NEW_TASK
                    )
            );

            // Id 144 is the ongoing upload notification; onUploadProgress reposts under it, while
            // results use 145.
            startForeground(144, notificationBuilder.build());

            // The title is the video's start time in short date-time form, followed by the address
            // in parentheses when one is known.
            String title = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(video.getStartAt()));
            if (!StringUtils.isEmpty(video.getAddress())) {
                title += " (" + video.getAddress() + ")";
            }

            String fileName = video.getFileUri();
            String appName = getResources().getString(R.string.app_name);

            UploadInfo uploadInfo = UploadInfo.builder()
                    .title(title)
                    .file(new File(video.getFileUri()))
                    .description(video.toString() + "\n\nThis video is recorded and uploaded by " + appName + ".")
                    .tags(Arrays.asList(appName, "DashCam", "Android", "Camera", "Blackbox"))
                    .subtitleFile(new File(fileName.substring(0, fileName.lastIndexOf('.')).concat(".srt")))
                    .options(options)
                    .build();

            // Stored before the upload starts, so even the immediate account failure below can
            // find its Video.
            uploadingVideos.put(uploadInfo, video);

            String account = Prefs.accounts.getAccount();
            if (StringUtils.isEmpty(account)) {
                // With no stored account the failure handler runs directly and shows the
                // select-account notification.
                onUploadFailed(uploadInfo, new YouTubeUploader.AccountNotLinkedException(account + " is not linked to a YouTube account."));
            } else {
                uploader = YouTubeUploader.forAccount(account);
                uploader.upload(uploadInfo, this);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        } finally {
            uploadLock.unlock();
        }
    }

    void registerCancelReceiver() {
        // Registered once per instance and unregistered in onDestroy; it cancels the uploader set
        // by the most recent uploadVideo call.
        if (cancelReceiver == null) {
            cancelReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    uploader.cancel();
                    stopForeground(true);
                }
            };
            registerReceiver(cancelReceiver, new IntentFilter("com.draritia.garrinix.action.UPLOAD_CANCEL"));
        }
    }

    @Override
    public void onUploadFailed(UploadInfo uploadInfo, Throwable throwable) {
        Video video = uploadingVideos.get(uploadInfo);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_cloud_off_24)
                .setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(getString(R.string.upload_failed));
        boolean notify = true;
        // Branches are checked in order, and each sets the notification text and what a tap opens;
        // the 401-message check comes before GoogleJsonResponseException, so a 401 with that
        // uploader app installed offers sharing there instead of channel creation.
        if (throwable instanceof YouTubeUploader.AccountNotLinkedException) {
            Logger.logError(throwable);

            notificationBuilder.setContentText(getString(R.string.select_google_account));
            Intent intent = new Intent(Intent.ACTION_VIEW, ClassUri.of(MainPreferenceFragment_.class));
            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                    getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK
            ));
        } else if (throwable instanceof UserRecoverableAuthIOException) {
            Logger.logError(throwable);

            UserRecoverableAuthIOException error = (UserRecoverableAuthIOException) throwable;
            notificationBuilder.setContentText(error.getCause().getMessage());
            // A tap opens the recovery intent the auth exception carries, so the user can resolve
            // the authorization problem.
            Intent intent = error.getIntent();
            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                    getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK
            ));
        } else if (throwable instanceof YouTubeUploader.InvalidConfigException) {
            Logger.logError(throwable);

            notificationBuilder.setContentText(throwable.getMessage());
            Intent intent = new Intent(Intent.ACTION_VIEW, ClassUri.of(AccountSettingsActivity.class));
            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                    getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK
            ));
        } else if(throwable instanceof YouTubeUploader.WifiRequiredException) {
            Logger.logError(throwable);

            notificationBuilder.setContentText(getString(R.string.wifi_disconnected));
            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                    getApplicationContext(), 0, new Intent(Settings.ACTION_WIFI_SETTINGS), Intent.FLAG_ACTIVITY_NEW_TASK
            ));
        } else if(throwable instanceof YouTubeUploader.UploadCancelledException) {
            // A cancel returns before the shared cleanup below: no notification is posted and
            // pendingVideoIds keeps its ids.
            Logger.logError(throwable);

            stopForeground(true);
            stopSelf();

            return;
        } else if (throwable.getMessage() != null && throwable.getMessage().contains("401")
                && IntentHelper.isPackageExists(getApplicationContext(), "com.google.android.apps.uploader")) {
            Logger.logException(throwable);

            notificationBuilder.setContentText(throwable.getMessage());
            // A share intent for the video, limited to that package, lets the user upload through
            // that app instead.
            Intent intent = Video.getShareIntent(getApplicationContext(), video);
            intent.setPackage("com.google.android.apps.uploader");
            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                    getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK
            ));
        } else if (throwable instanceof GoogleJsonResponseException) {
            Logger.logException(throwable);

            GoogleJsonResponseException error = (GoogleJsonResponseException) throwable;
            notificationBuilder.setContentText(error.getLocalizedMessage());
            // A 401 status replaces the title and text with a prompt to create a YouTube channel,
            // and a tap opens the channel creation page.
            if (error.getStatusCode() == 401) {
                // The account has no YouTube channel yet
                try {
                    notificationBuilder.setContentTitle(getString(R.string.create_channel_title))
                            .setContentText(getString(R.string.error_no_linked_youtube_account))
                            .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, AutoIntent.getViewIntent("https://www.youtube.com/create_channel"), Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        } else if(throwable instanceof SSLHandshakeException) {
            Logger.logException(throwable);
            // Handshake failures are logged without a notification or retry.
            notify = false;
        } else {
            Logger.logException(throwable);
            notify = false;

            // Unrecognised errors show no notification but schedule a retry alarm.
            scheduleRetry();
        }

        if (notify) {
            notificationBuilder
                    .setAutoCancel(true);
            notificationManager.notify(
                    145,
                    notificationBuilder.build()
            );
        }

        // Every failure except a cancel drops the rest of the queue and stops the service.
        pendingVideoIds.clear();
        stopForeground(true);
        stopSelf();
    }

    void clearRetryDelay() {
        // Removing the key makes scheduleRetry fall back to its one-minute base, so the next retry
        // again waits two minutes.
        Prefs.edit().remove("KEY_RETRY_UPLOAD").apply();
    }

    void scheduleRetry() {
        long successfulTimeMillis = Prefs.getLong("KEY_SUCCESSFUL_UPLOAD_MILLIS");
        long nowMillis = System.currentTimeMillis();
        if (successfulTimeMillis - nowMillis < DateUtils.HOUR_IN_MILLIS) {
            // Worked example: with no stored value the delay is 2 × 60000 = 120000 ms; that value
            // is stored, so the next failure waits 240000 ms, then 480000 ms.
            long delayMillis = 2 * Prefs.getLong("KEY_RETRY_UPLOAD", DateUtils.MINUTE_IN_MILLIS); // doubles each time, first retry after 2 minutes

            Context context = getApplicationContext();
            Intent retryIntent = new Intent(context, UploadEventReceiver_.class);
            // The same target and request code are used each time, so cancel removes any earlier
            // retry alarm before the new one is set.
            PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(retryPendingIntent);
                // RTC does not wake the device, so the alarm fires at the first wake after the
                // delay has passed.
                alarmManager.set(AlarmManager.RTC, nowMillis + delayMillis, retryPendingIntent);
            }
            Prefs.edit().putLong("KEY_RETRY_UPLOAD", delayMillis).apply();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering lets onEvent receive VideosQueuedEvent and makes queueAutoUploads post to
        // this instance rather than start the service.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        if(cancelReceiver != null) {
            unregisterReceiver(cancelReceiver);
        }
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onUploadFinished(UploadInfo uploadInfo, String youtubeId) {
        // Records the success time that scheduleRetry reads and resets the retry backoff.
        Prefs.edit().putLong("KEY_SUCCESSFUL_UPLOAD_MILLIS", System.currentTimeMillis()).apply();
        clearRetryDelay();

        Video video = uploadingVideos.get(uploadInfo);
        if (AppConfig.getInstance().isDebugMode())
            Logger.debug(TAG, "onFinished() - Video file: " + video.getFileUri());

        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_cloud_done_24)
                .setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(getString(R.string.upload_finished_notification_title));
        notificationBuilder.setContentText(getString(R.string.tap_here_to_see));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setLargeIcon(video.getThumbnail());

        Bitmap thumbnail = video.getThumbnail();
        // The big-picture layout needs a real bitmap; without one, the summary goes into the sub
        // text.
        if (thumbnail != null && thumbnail.getWidth() > 0) {
            notificationBuilder.setStyle(
                    new NotificationCompat.BigPictureStyle()
                            .bigPicture(thumbnail)
                            .setBigContentTitle(getString(R.string.upload_finished_notification_title))
                            .setSummaryText(video.toStringSimple())
            );
        } else {
            notificationBuilder.setSubText(video.toStringSimple());
        }

        notificationBuilder.setContentIntent(PendingIntent.getActivity(
                getApplicationContext(), 0, AutoIntent.getVideoIntent(this, video.getStartAt()),
                Intent.FLAG_ACTIVITY_NEW_TASK
        ));

        // Cancelling first replaces any earlier failure or result notification posted under the
        // same id 145.
        notificationManager.cancel(145);
        notificationManager.notify(145, notificationBuilder.build());

        // Calls deleteFileOnly only when the preference is on; the Video record is still updated
        // and saved below.
        if (Prefs.getBoolean(Prefs.PREF_DELETE_FILE_AFTER_UPLOAD, false)) {
            video.deleteFileOnly();
        }

        // The uploader's returned id is stored as the video's YouTube URL, saved, and announced
        // with a VideoUpdatedEvent.
        video.setYoutubeUrl(youtubeId);
        video.save();
        EventBus.getDefault().post(new VideoUpdatedEvent(video));

        // Removes the finished video's id from the shared queue.
        pendingVideoIds.remove(video.getStartAt());

        // Unlike the failure path, this does not call stopSelf.
        stopForeground(true);

        reportToServer(video);
    }

    /**
     * Reports an uploaded video and its location to the server if uploads are public.
     */
    public static void reportToServer(final Video video) {
        // Verbose logging also allows reporting uploads that aren't public; an account name, a
        // start location and a YouTube URL are all required.
        if (UploadInfo.Privacy.PUBLIC != Prefs.PrivacySetting.getPrivacy() && !AppConfig.getInstance().isVerboseLogging())
            return;
        if(StringUtils.isEmpty(Prefs.accounts.getAccountName()))
            return;

        LatLng latLngStart = video.getLatLngStart();
        if(latLngStart == null || StringUtils.isEmpty(video.getYoutubeUrl()))
            return;

        HttpRequest.Builder request = new ApiRequest.RequestBuilder(ApiRequest.ApiEndpoints.Video)
                .param("id", Prefs.accounts.getAccount())
                .param("url", video.getYoutubeUrl())
                .param("latStart", String.valueOf(latLngStart.latitude))
                .param("lonStart", String.valueOf(latLngStart.longitude))
                .param("startAt", String.valueOf(video.getStartAt()))
                .param("stopAt", String.valueOf(video.getStopAt()))
                .param("type", video.getType());
        // Calls from any thread whose id is not 1 mark the request as async.
        if(Thread.currentThread().getId() != 1) {
            request.setAsync(true);
        }

        LatLng latLngEnd = video.getLatLngEnd();
        // End coordinates are sent only when they are known.
        if(latLngEnd != null) {
            request.param("latEnd", String.valueOf(latLngEnd.latitude))
                    .param("lonEnd", String.valueOf(latLngEnd.longitude));
        }

        request.build().send(UploadVideoResponse.class, new HttpRequest.ResponseCallback() {
            @Override
            public void onFail(int code, DefaultHttpResponse defaultHttpResponse, Throwable e) {

            }

            @Override
            public void onSuccess(int code, Object response, String data) {
                handleUploadResponse(code, (UploadVideoResponse) response, data);
            }

            public void handleUploadResponse(int code, UploadVideoResponse response, String data) {

            }
        });
    }

    @Override
    public void onUploadProgress(UploadInfo uploadInfo, int progress) {
        // A repeated percentage is ignored; a new one updates the builder from uploadVideo and
        // reposts it under the foreground id 144.
        if (lastProgress != progress) {
            lastProgress = progress;
            notificationBuilder.setProgress(100, progress, false);
            if (AppConfig.getInstance().isVerboseLogging()) {
                Logger.debug(TAG, "onProgress() - Video file: " + uploadInfo.getFile() + ", progress: " + progress);
            }

            startForeground(144, notificationBuilder.build());
        }
    }

    public static void autoUploadIfAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null)
            return;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null)
            return;

        // Mobile data is allowed by default; auto uploads stop on a network other than Wi-Fi only
        // when that preference is off.
        if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI
                && !Prefs.getBoolean(Prefs.PREF_MOBILE_DATA_ALLOWED, true)) {
            return;
        }

        queueAutoUploads(context);
    }

    static void queueAutoUploads(Context context) {
        List<Video> videos = new ArrayList<>();
        // Filter values: all takes every video not yet uploaded, archive takes only kept ones, and
        // accident takes only the ACCIDENT type; any other value selects none.
        String filter = Prefs.getString(Prefs.PREF_AUTO_UPLOAD_FILTER, "all");
        for (Video video : VideoManager.getInstance().getVideoMap().values()) {
            if (StringUtils.isEmpty(video.getYoutubeUrl())) {
                if ("all".equals(filter) || ("archive".equals(filter) && video.getIsKept()) || ("accident".equals(filter)
                        && Video.Type.ACCIDENT == video.getType()))
                    videos.add(video);
            }
        }
        // Sorting and then reversing puts the videos in descending order of Video's natural
        // ordering.
        Collections.sort(videos);
        Collections.reverse(videos);

        long[] videoIds = new long[videos.size()];
        for (int i = 0; i < videos.size(); i++) {
            videoIds[i] = videos.get(i).getStartAt();
        }

        // A subscriber means an instance is running and registered, so the ids join its pending
        // list; otherwise the service is started with options built from the current preferences.
        if (EventBus.getDefault().hasSubscriberForEvent(VideosQueuedEvent.class)) {
            EventBus.getDefault().post(new VideosQueuedEvent(videoIds));
        } else {
            Intent intent = new Intent(context, UploadService.class);
            intent.setAction("com.draritia.garrinix.action.UPLOAD_VIDEO");
            intent.putExtra("KEY_VIDEO_IDS", videoIds);
            // Marks the request as automatic, so onHandleIntent applies its Wi-Fi check.
            intent.putExtra("KEY_AUTO_UPLOAD", true);
            UploadInfo.Options options = new UploadInfo.Options()
                    .setMobileDataAllowed(Prefs.getBoolean(Prefs.PREF_MOBILE_DATA_ALLOWED, true))
                    .setAutoUpload(Prefs.getBoolean(Prefs.PREF_AUTO_UPLOAD, false));
            options.setPrivacy(Prefs.PrivacySetting.getPrivacy());
            intent.putExtra("KEY_OPTIONS", options);
            context.startService(intent);
        }
    }

    public static void startUpload(Context context, Video video, UploadInfo.Options options) {
        Intent intent = new Intent(context, UploadService.class);
        intent.setAction("com.draritia.garrinix.action.UPLOAD_VIDEO");
        intent.putExtra("KEY_VIDEO_IDS", new long[] {video.getStartAt()});
        // Manual single-video upload; KEY_AUTO_UPLOAD false bypasses the Wi-Fi check in
        // onHandleIntent.
        intent.putExtra("KEY_AUTO_UPLOAD", false);
        intent.putExtra("KEY_OPTIONS", options);
        context.startService(intent);
    }
}
