/*
 * Firebase Cloud Messaging service that turns data messages into system notifications and forwards
 * refreshed registration tokens. onMessageReceived passes any non-empty data map to
 * showNotification. showNotification parses the map into a PushMessage, builds a notification on
 * the default channel, downloads optional picture and icon bitmaps, and sets a tap action that
 * opens the link or the splash screen. After posting, a link that marks an invite triggers an
 * invite refresh. The notification part of a message is only logged.
 */
package com.draritia.garrinix.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.draritia.garrinix.ChannelNotifier;
import com.draritia.garrinix.Logger2;
import com.draritia.garrinix.InviteManager;
import com.draritia.garrinix.NotificationChannelType;
import com.draritia.garrinix.PushMessage;
import com.draritia.garrinix.R;
import com.draritia.garrinix.StringUtils;
import com.draritia.garrinix.ui.SplashActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class FbMessagingService extends FirebaseMessagingService {

    public static final String TAG = FbMessagingService.class.getSimpleName();
    /**
     * Replaced with a fresh builder by each showNotification call.
     */
    public NotificationCompat.Builder notificationBuilder;

    /**
     * Downloads and decodes the image on the calling thread. Any exception, or data that
     * BitmapFactory cannot decode, yields null.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            InputStream in = new URL(url).openStream();
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger2.error(e);
        }
        return bitmap;
    }

    public final void handleInvite(String targetUrl) {
        // Only links whose text contains eventType=Invite refresh the invites; null or empty links
        // do nothing.
        if (!StringUtils.isEmpty(targetUrl)
                && targetUrl.contains("eventType=Invite")) {
            InviteManager.getInstance().refresh(null, null);
        }
    }

    public final void showNotification(Map<String, String> data) {
        PushMessage message = PushMessage.fromData(data);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = ChannelNotifier.INSTANCE.createBuilder(this, NotificationChannelType.DEFAULT);
        notificationBuilder.setSmallIcon(R.drawable.ic_noti_start)
                .setContentTitle(message.getTitle())
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(message.getMessage());
        if (message.getTicker() != null) {
            notificationBuilder.setTicker(message.getTicker());
        }
        // With an image URL, the big-picture style is set only if the download succeeds; a failed
        // download leaves no expanded style. Without an image URL, the big-text style repeats the
        // title and message.
        if (message.getImageUrl() != null) {
            Bitmap bitmap = downloadBitmap(message.getImageUrl());
            if (bitmap != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(message.getMessage()).setBigContentTitle(message.getTitle()));
            }
        } else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(message.getMessage()).setBigContentTitle(message.getTitle()));
        }

        if (message.getIconUrl() != null) {
            Bitmap bitmap = downloadBitmap(message.getIconUrl());
            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap);
            }
        }

        PendingIntent pendingIntent;
        // A link opens through a generic VIEW intent; without a link, a tap opens SplashActivity.
        if (message.getLinkUrl() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getLinkUrl()));
            // FLAG_ONE_SHOT makes the pending intent usable only once.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent intent = new Intent(this, SplashActivity.class);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }
        notificationBuilder.setContentIntent(pendingIntent);

        // The fixed id 128 means each new push replaces the one shown before it instead of
        // stacking.
        notificationManager.notify(128, notificationBuilder.build());

        // Runs after posting, with the raw link, which may be null.
        handleInvite(message.getLinkUrl());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger2.debug(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger2.debug(TAG, "Message data payload: " + remoteMessage.getData());

            // Only data payloads produce a notification here; a message carrying only a
            // notification part is logged below and nothing more.
            showNotification(remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Logger2.debug(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Logger2.debug(TAG, "Refreshed token");
        // Each refreshed token is handed to MessagingManager to be sent to the server.
        MessagingManager.Companion.getInstance().sendTokenToServer(token);
    }
}
