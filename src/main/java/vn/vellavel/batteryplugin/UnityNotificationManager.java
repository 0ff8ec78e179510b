/*
 * Schedules local notifications with AlarmManager and posts them when the alarm fires.
 * SetNotification packs every setting into an intent aimed back at this receiver and sets an alarm
 * for it, and onReceive rebuilds the notification from those extras. The notification id doubles
 * as the PendingIntent request code, which ties the alarm, the shown notification and its tap
 * intent together. That lets CancelNotification reach both with the id alone. Both static methods
 * take their context from MainActivity.instance().
 */
package vn.vellavel.batteryplugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;

/**
 * Local notifications for the game. SetNotification sets an alarm that comes back to this
 * receiver after delayMs, and the receiver posts the notification. Both go through the context of
 * the running MainActivity.
 */
public class UnityNotificationManager extends BroadcastReceiver {
    /**
     * Channel id used on Oreo and later; the visible name is given where the channel is created.
     */
    private static final String CHANNEL_ID = "battery";

    /**
     * sound, vibrate and lights are 0 or 1. The icons are drawable names in this app's resources.
     * executeMode 0 is inexact, 1 exact and 2 exact while idle too.
     */
    public static void SetNotification(int id, long delayMs, String title, String message, String ticker, int sound, int vibrate, int lights, String largeIconResource, String smallIconResource, int bgColor, int executeMode, String unityClass) {
        Context context = MainActivity.instance();
        Intent intent = new Intent(context, UnityNotificationManager.class)
                .putExtra("id", id).putExtra("title", title).putExtra("message", message).putExtra("ticker", ticker)
                .putExtra("sound", sound).putExtra("vibrate", vibrate).putExtra("lights", lights)
                .putExtra("largeIcon", largeIconResource).putExtra("smallIcon", smallIconResource)
                .putExtra("color", bgColor).putExtra("unityClass", unityClass);
        // The same request code and component as an earlier call yield the same PendingIntent.
        // FLAG_UPDATE_CURRENT then swaps in the new extras, and the alarm manager replaces the
        // earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time, so with delayMs 60000 the alarm is due one minute from now; RTC_WAKEUP
        // wakes the device for it.
        long triggerAt = System.currentTimeMillis() + delayMs;
        if (executeMode == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else if (executeMode != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    /**
     * Removes the shown notification with this id and the pending one not yet shown.
     */
    public static void CancelNotification(int id) {
        Context context = MainActivity.instance();
        // No extras are needed, because Intent matching ignores extras; this intent with the same
        // id still finds the PendingIntent SetNotification made.
        Intent intent = new Intent(context, UnityNotificationManager.class);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves the existing one in place, so this can
            // run on every alarm.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Battery", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        int defaults = 0;
        // Only the value 1 turns a default on; with sound 1, vibrate 1 and lights 0 the mask is
        // DEFAULT_SOUND | DEFAULT_VIBRATE.
        if (intent.getIntExtra("sound", 0) == 1) defaults |= Notification.DEFAULT_SOUND;
        if (intent.getIntExtra("vibrate", 0) == 1) defaults |= Notification.DEFAULT_VIBRATE;
        if (intent.getIntExtra("lights", 0) == 1) defaults |= Notification.DEFAULT_LIGHTS;

        Resources res = context.getResources();
        int id = intent.getIntExtra("id", 0);
        // Tapping the notification opens the activity named by unityClass in this app's package.
        Intent openIntent = new Intent().setClassName(context, intent.getStringExtra("unityClass"));
        builder.setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setTicker(intent.getStringExtra("ticker"))
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setSmallIcon(res.getIdentifier(intent.getStringExtra("smallIcon"), "drawable", context.getPackageName()))
                .setContentIntent(PendingIntent.getActivity(context, id, openIntent, 0));
        // getIdentifier returns 0 when no drawable has that name, as with an empty string, and
        // then no large icon is set.
        int largeIcon = res.getIdentifier(intent.getStringExtra("largeIcon"), "drawable", context.getPackageName());
        if (largeIcon != 0) builder.setLargeIcon(BitmapFactory.decodeResource(res, largeIcon));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setColor(intent.getIntExtra("color", 0));

        notificationManager.notify(id, builder.build());
    }
}
