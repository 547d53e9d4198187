package com.draritia.garrinix.network;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.draritia.android.log.LogByCodeLab;
import com.draritia.android.util.StringUtils;
import com.draritia.garrinix.R;
import com.draritia.garrinix.InviteManager;
import com.draritia.garrinix.PushMessage;
import com.draritia.garrinix.ui.SplashActivity_;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.InputStream;
import java.net.URL;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

    final static String logTag = GcmIntentService.class.getSimpleName();
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder notificationBuilder;

    public GcmIntentService() {
        super(logTag);
    }

    /**
     * Messages with null or empty extras are ignored, but the wake lock is still released at the
     * end.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {
            // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message type
             * is ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // Error and deleted-message notifications replace content and title with the raw
                // extras. They are shown only when debug logging is on.
                extras.putString("content", extras.toString());
                extras.putString("title", "Send error");
                if (LogByCodeLab.d())
                    showNotification(extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                extras.putString("content", extras.toString());
                extras.putString("title", "Deleted messages on server");
                if (LogByCodeLab.d())
                    showNotification(extras);
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // Post notification of received message.
                showNotification(extras);
                LogByCodeLab.i(logTag, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void showNotification(Bundle data) {
        PushMessage message = PushMessage.fromBundle(data);
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_noti_garrinix)
                .setContentTitle(message.getTitle()).setAutoCancel(true)
                .setContentText(message.getContent());

        if (message.getTicker() != null) {
            notificationBuilder.setTicker(message.getTicker());
        }

        // With an image URL whose download fails, no expanded style is set at all; the big-text
        // style is used only when there is no image URL.
        if (message.getImageUrl() != null) {
            Bitmap bitmap = downloadBitmap(message.getImageUrl());
            if (bitmap != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setSummaryText(message.getContent())
                        .setBigContentTitle(message.getTitle())
                );
            }
        } else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .setSummaryText(message.getContent())
                    .setBigContentTitle(message.getTitle())
            );
        }

        if (message.getIconUrl() != null) {

            Bitmap bitmap = downloadBitmap(message.getIconUrl());

            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap);
            }
        }

        PendingIntent contentIntent;

        // A link opens as a VIEW intent; otherwise the notification launches the splash screen.
        // Request code 0 and flags 0 mean the same PendingIntent slot is shared between both
        // cases.
        if (message.getLink() != null) {
            contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(message.getLink())), 0);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, SplashActivity_.class), 0);
        }

        notificationBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        // Runs after the notification is posted, and only for links containing "eventType=Invite".
        handleInviteLink(message.getLink());
    }

    private void handleInviteLink(String url) {

        if (!StringUtils.isEmpty(url)) {

            if (url.contains("eventType=Invite")) {

                InviteManager.getInstance().refresh(null, null);
            }
        }

    }

    /**
     * Returns null on any network or decode failure. The input stream is not closed here.
     */
    Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            InputStream inputStream = new URL(url).openStream();

            // decoding stream data back into image Bitmap that android understands
            bitmap = BitmapFactoryInstrumentation.decodeStream(inputStream);
        } catch (Exception e) {
            LogByCodeLab.w(e);
        }
        return bitmap;
    }


}
