/*
 * Builds and posts a single notification with the launcher icon that opens the given Intent when
 * tapped and clears itself. ID_NOTIFICATION is both the PendingIntent request code and the
 * notification id. So each call replaces the notification already shown, and FLAG_UPDATE_CURRENT
 * updates the earlier PendingIntent's extras.
 */
package com.selnevo.solakuten.activities.classes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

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
    // From Android 8 a notification posted to a missing channel isn't shown, so the channel is
    // created before notify. Creating an existing channel again is allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      notificationManager.createNotificationChannel(new NotificationChannel(ctx.getString(R.string.packageName), ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
    notificationManager.notify(ID_NOTIFICATION, notification);
  }


}
