package com.selnevo.solakuten.activities.classes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.selnevo.solakuten.R;

public class SelnevoNotificationManager {

  private static final int ID_NOTIFICATION = 57; // Number Id of Notification
  private Context ctx;

  public SelnevoNotificationManager(Context ctx) {
    this.ctx = ctx;
  }

  public void showNotification(String title, String text, Intent intent) {
    PendingIntent pendingIntent = PendingIntent.getActivity(ctx, ID_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // Create Notification
    Notification notification = new NotificationCompat.Builder(ctx, ctx.getString(R.string.packageName))
            .setSmallIcon(R.drawable.ic_launcher) //Required
            .setTicker(title)
            .setWhen(0)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
            .setContentText(text)
            .build();

    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(ID_NOTIFICATION, notification);
  }


}
