/*
 * Receives Firebase Cloud Messaging pushes and turns each message with a data payload into a
 * single system notification. onMessageReceived passes the data map to showNotification, which
 * parses it into a PushPayload and fills a builder held in a field. It downloads the optional
 * picture and icon with downloadBitmap, picks the tap target, posts the notification, and then
 * hands the payload link to handleInviteEvent. onNewToken forwards each refreshed registration
 * token to PushTokenStore.
 */
package com.draritia.garrinix.network;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.draritia.android.log.LogByCodeLab;
import com.draritia.android.util.StringUtils;
import com.draritia.garrinix.EventManager;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.NotificationChannelId;
import com.draritia.garrinix.NotificationChannels;
import com.draritia.garrinix.NotificationSupport;
import com.draritia.garrinix.PushPayload;
import com.draritia.garrinix.PushTokenStore;
import com.draritia.garrinix.R;
import com.draritia.garrinix.ui.SplashActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class FbMessagingService extends FirebaseMessagingService {
    
    /**
     * Log tag passed to Logger in this service.
     */
    public static final String TAG = FbMessagingService.class.getSimpleName();
    
    /**
     * Fetches and decodes an image over a plain URLConnection; returns null when decoding fails,
     * and any exception is logged as a warning and also yields null, so callers must null-check.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            InputStream inputStream = conn.getInputStream();
            bm = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            LogByCodeLab.w(e);
        }
        return bm;
    }
    
    /**
     * Reports an invite only when the link contains the substring "eventType=Invite" anywhere; a
     * null or empty link, or any other link, is ignored.
     */
    public final void handleInviteEvent(String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        
        if (!url.contains("eventType=Invite")) {
            return;
        }
        
        EventManager.getInstance().onInviteReceived(null, null);
    }
    
    /**
     * Builds and posts the notification from the data map; title and body come from PushPayload,
     * and the default notification sound and auto-cancel are always set.
     */
    public final void showNotification(Map<String, String> data) {
        PushPayload payload = PushPayload.fromData(data);
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = NotificationChannels.INSTANCE.createBuilder(this, NotificationChannelId.DEFAULT)
                .setSmallIcon(R.drawable.ic_noti_start)
                .setContentTitle(payload.getTitle())
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(payload.getBody());
        
        // The ticker is optional and is set only when the payload has one.
        if (payload.getTicker() != null) {
            notificationBuilder.setTicker(payload.getTicker());
        }
        
        // With a picture URL, the big-picture style is used only if the download succeeds; if it
        // fails, no style is set at all. The text style applies only when there is no picture URL.
        if (payload.getPictureUrl() != null) {
            Bitmap bitmap = downloadBitmap(payload.getPictureUrl());
            if (bitmap != null) {
                notificationBuilder.setStyle(new NotificationSupport.PictureStyle().setPicture(bitmap).setSummaryText(payload.getBody())
                      .setTitle(payload.getTitle()));
            }
        } else {
            notificationBuilder.setStyle(new NotificationSupport.TextStyle().setText(payload.getBody()).setTitle(payload.getTitle
                  ()));
        }
        
        // A failed icon download leaves the notification without a large icon.
        if (payload.getIconUrl() != null) {
            Bitmap bitmap = downloadBitmap(payload.getIconUrl());
            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap);
            }
        }
        
        // A tap opens the payload link with ACTION_VIEW when there is one, and SplashActivity
        // otherwise; both use request code 0 and FLAG_ONE_SHOT.
        PendingIntent contentIntent;
        if (payload.getLink() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payload.getLink()));
            contentIntent = PendingIntent.getActivity(FbMessagingService.this, 0, intent, PendingIntent
                  .FLAG_ONE_SHOT);
        } else {
            Intent intent = new Intent(FbMessagingService.this, SplashActivity.class);
            contentIntent = PendingIntent.getActivity(FbMessagingService.this, 0, intent, PendingIntent
                  .FLAG_ONE_SHOT);
        }
        
        notificationBuilder.setContentIntent(contentIntent);
        // The fixed id means each new push replaces the previous notification from this service if
        // it is still showing.
        notificationManager.notify(128, notificationBuilder.build());
        
        // Invite handling runs after the notification is posted, using the same link that set the
        // tap target.
        handleInviteEvent(payload.getLink());
    }
    
    /**
     * Builder from the latest showNotification call; it is overwritten on every call.
     */
    public NotificationSupport.NotificationBuilder notificationBuilder;
    
    /**
     * Only the data payload produces a notification; a notification payload is only logged. A
     * message carrying both goes through both branches.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "From: " + remoteMessage.getFrom());
        
        // Check if message contains a data payload.
        if (!remoteMessage.getData().isEmpty()) {
            Logger.d(TAG, "Message data payload: " + remoteMessage.getData());
            showNotification(remoteMessage.getData());
        }
        
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.d(TAG, "Message Notification Body: " + remoteMessage.getNotification()
                  .getBody());
        }
    }
    
    
    /**
     * Each refreshed token is stored through PushTokenStore so the app keeps using the current
     * registration.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    
        Logger.d(TAG, "Refreshed token: " + token);
        
        PushTokenStore.Companion.getInstance().updateToken(token);
    }
}
