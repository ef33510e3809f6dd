/*
 * Schedules wake-up alarms that broadcast back to this receiver, which then posts a notification
 * with the intent's "title" and "text" extras. If an activity is showing, the receiver also shows
 * the text in a dialog. scheduleNotification and cancelNotification build matching PendingIntents
 * keyed by alarmCode, so a cancel has to pass the same code used to schedule. createChannel
 * registers the "my_channel_01" channel that onReceive posts to; on API 26 and later that channel
 * has to exist before the notification can be shown.
 */
package com.PRIDATIA.SMPos;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {

    public static void scheduleNotification(Context context, long triggerTime, String title, String text, int alarmCode) {
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.putExtra("text", text);
        notificationIntent.putExtra("title", title);
        // PendingIntent matching ignores extras, so alarmCode is what tells alarms apart;
        // scheduling again with the same code updates the extras and replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Below API 23 no alarm is set at all.
        if (Build.VERSION.SDK_INT >= 23)
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    /**
     * Rebuilds a PendingIntent equal to the scheduled one; equality rests on the receiver class
     * and alarmCode, not on the title and text.
     */
    public static void cancelNotification(Context context, String title, String text, int alarmCode) {
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("text", text);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) AppContext.appContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // Must match the setChannelId value in onReceive, or notifications go to a channel
            // that was never created.
            String channelId = "my_channel_01";
            CharSequence channelName = AppContext.getResourceString(R.string.fserver_zreportNotification);
            String channelDescription = AppContext.getResourceString(R.string.fserver_zreportNotificationChannelDescription);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            // Alternates off and on durations in milliseconds, starting with the delay before the
            // first vibration.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        // Tapping the notification opens Application in a fresh task, with any existing task
        // cleared.
        Intent notificationIntent = new Intent(context, Application.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The setChannelId call at the end replaces the channel id given to the constructor, so
        // the channel from createChannel is used.
        NotificationCompat.Builder build
                = new NotificationCompat.Builder(context, context.getString(R.string.fserver_zreportNotificationChannel))
                .setSmallIcon(R.drawable.sm_icon_dark)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("text"))
                .setPriority(1)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setChannelId("my_channel_01");

        NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        // The fixed id 42 makes each new notification replace the one before it.
        manager.notify(42, build.build());

        // The dialog appears only while an activity is attached; the notification is posted either
        // way.
        if (AppContext.activity != null)
            Dialogs.showMessage(intent.getStringExtra("text"));
    }

}
