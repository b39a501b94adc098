/*
 * Posts a high-priority low-stock notification that opens StoreActivityLog when tapped.
 * runJobImmediately stores the title, item name and quantity in static fields and then schedules a
 * one-off job under TAG, which DemoJobCreator maps to this class. When the job manager runs
 * onRunJob, it reads those statics to build the text, so a second call made before the job runs
 * replaces the first call's values. On Android O and later the notification goes through a channel
 * created on first use. Older versions set priority on the notification itself.
 */
package com.fenrevo.druginventory.BackgroundTasks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.User.StoreActivityLog;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

public class ReorderNotifierJob extends Job {

    public static final String TAG = "job_demo_tag";
    /**
     * Every notification is posted with id 0, so a new one replaces any that is still showing
     * instead of stacking.
     */
    int NOTIFY_ID = 0;
    static final String GROUP_KEY_EMAILS = "group_key_emails";
    private NotificationManager notifManager;
    /**
     * The channel id is reused across runs, and the channel is created only when the system does
     * not already have one with this id.
     */
    String channelId = "default_channel_id";
    String channelName = "Default Channel";
    /**
     * Written by runJobImmediately and read later by onRunJob, possibly on another thread.
     */
    static  String notificationTitle;
    static String item_name;
    static String item_qty;

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {

        Notification notification;
        NotificationCompat.Builder builder;
        // Tapping opens StoreActivityLog, reusing an existing instance on top of the task instead
        // of stacking another.
        PendingIntent pi = PendingIntent.getActivity(getContext(), 0, new Intent(getContext(), StoreActivityLog.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0);
        Uri alarmSound=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (notifManager == null) {
            notifManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;
            // A channel's importance and vibration cannot be changed by the app once the channel
            // exists, so they are set only when the channel is first created.
            NotificationChannel mChannel = notifManager.getNotificationChannel(channelId);

            if (mChannel == null) {
                mChannel = new NotificationChannel(channelId, channelName, importance);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notifManager.createNotificationChannel(mChannel);
            }

            builder = new NotificationCompat.Builder(getContext(), channelId);
            builder.setSmallIcon(R.mipmap.posicon)
                    .setContentTitle(notificationTitle)
                    .setContentText("You have " +item_qty+ " " +item_name+ " items left")
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setTicker(notificationTitle +"!")
                    .setColor(Color.parseColor("#422F2B"))
                    .setLocalOnly(true)
                    .setSound(alarmSound)
                    .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.posicon))
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        }
        else {
            // Before O there are no channels, so setPriority on the notification controls how
            // prominently it is shown.
            builder = new NotificationCompat.Builder(getContext());

            builder.setContentTitle(notificationTitle)
                    .setContentText("You have " +item_qty+ " " +item_name+ " items left")
                    .setSmallIcon(R.mipmap.posicon)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setColor(Color.parseColor("#422F2B"))
                    .setLocalOnly(true)
                    .setSound(alarmSound)
                    .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.posicon))
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);
        }

        notification = builder.build();
        notifManager.notify(NOTIFY_ID, notification);
        return Result.SUCCESS;
    }

    /**
     * Copies the values into the statics, then asks for the job to start as soon as possible. For
     * example, ("Low stock", "Paracetamol", "3") produces the text "You have 3 Paracetamol items
     * left".
     */
    public static void runJobImmediately(String title ,String item ,String qty) {
        notificationTitle = title;
        item_name = item;
        item_qty = qty;
        new JobRequest.Builder(ReorderNotifierJob.TAG)
                .startNow()
                .build()
                .schedule();
    }
}
