/*
 * Posts a notification that opens the main screen with an ID number attached. On Android 8 and
 * later it first creates the notification channel, because builders there need one.
 */
package com.galtevia.guojing.wlq.face.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galtevia.guojing.wlq.face.R;
import com.galtevia.guojing.wlq.face.activity.MainActivity;

public class PushService {

    private static final String CHANNEL_ID = "auth_notice";
    private static final String CHANNEL_NAME = "认证提醒";

    /**
     * 发送通知，点击后打开主界面
     */
    public static void addNotification(int id, String ticker, String title, String content, String IDCard) {
        // Relies on MainActivity.getContext() returning a usable context, since the manager and
        // the intent are both built from it.
        Context context = MainActivity.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose ID already exists does not add a second channel, so calling
            // this for every notification leaves one channel.
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("IDCard", IDCard);
        // The notification id also serves as the request code, so each id keeps its own
        // PendingIntent. FLAG_UPDATE_CURRENT makes a repeat with the same id carry the newest
        // IDCard extra, and FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = builder.setSmallIcon(R.drawable.logo)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);
    }
}
