/*
 * Receives Firebase Cloud Messaging events and turns incoming notification messages into system
 * notifications. Whenever a new registration token arrives it subscribes the device to a topic
 * named from a string resource. For each incoming message that has a notification payload,
 * showNotification builds an intent that opens frmSplash, wraps it in a PendingIntent and posts a
 * high-priority notification. It uses the channel-aware builder on Android 8.0 and later.
 */
package com.syvovan.apprender.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syvovan.apprender.Configuration;
import com.syvovan.apprender.R;
import com.syvovan.apprender.frmSplash;

public class MyAndroidFirebaseMsgService extends FirebaseMessagingService {


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The topic is "Android-" followed by the app_suscribe string resource, so a resource
        // value X gives topic "Android-X". The subscription is repeated on every token change.
        FirebaseMessaging.getInstance().subscribeToTopic("Android-"+getString(R.string.app_suscribe));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages carry no notification payload
        if (remoteMessage.getNotification() == null) {
            return;
        }
        // Only the title and body are passed on; any data fields in the message are not used here.
        showNotification(remoteMessage.getNotification().getTitle(),
                          remoteMessage.getNotification().getBody());
    }

    public void showNotification(String title, String message){
        Intent intent = new Intent(getApplicationContext(),frmSplash.class);
        // If frmSplash is already in the task, the activities above it are cleared and that
        // instance is brought to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;

        // The flag is chosen by SDK level. Request code 0 and an identical intent on every call
        // mean the same PendingIntent is reused.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
        {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,                   PendingIntent.FLAG_MUTABLE);
        } else
        {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8.0 (O) and later need a channel id on the builder; older versions use the
        // constructor without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The fixed id 1 makes each new notification replace the one still showing.
            // BigTextStyle lets a long body expand instead of being cut to one line.
            notificationManager.notify(1, new NotificationCompat.Builder(this,Configuration.channel_id)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSmallIcon(R.drawable.ic_notificacion)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build());
        }else {
            notificationManager.notify(1, new NotificationCompat.Builder(this)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSmallIcon(R.drawable.ic_notificacion)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build());
        }
    }
}
