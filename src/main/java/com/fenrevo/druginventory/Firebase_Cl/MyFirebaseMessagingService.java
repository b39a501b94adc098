/*
 * Handles incoming Firebase push messages by recording each one in the activity log, setting a
 * "NewNotification" preference flag and posting a notification that opens SplashScreen. The data
 * map supplies the "text", "title" and "payload" values, and payload is kept in a field, so one
 * message's value can carry over to the next on the same service instance. sendNotification builds
 * the notification with a channel on Android 8.0 and later and with a priority on older versions.
 * A refreshed token is only logged.
 */
package com.fenrevo.druginventory.Firebase_Cl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.SplashScreen;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";
    private NotificationManager notifManager;
    /**
     * The id stays fixed, so each new notification replaces the one still shown instead of adding
     * another.
     */
    int NOTIFY_ID = 1;
    String channelId = "default_channel_id";
    String channelName = "Default Channel";
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    String payload;

    String message = "You received a new product request";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From -> " + remoteMessage.getFrom());
        Log.d(TAG, "Demo Notification Body -> " + remoteMessage.getData());


        // Each message is written to the activity log under the "Virtual Rx" label before the
        // notification is posted.
        ActivityLogDataSource activity = new ActivityLogDataSource(this);
        // The payload is kept only when its trimmed length is over one character. Otherwise payload
        // keeps whatever value this instance held before.
        if (remoteMessage.getData().get("payload") != null && remoteMessage.getData().get("payload").trim().length() > 1 ) {
            payload = remoteMessage.getData().get("payload");

        }


        // KK is the 0 to 11 hour with a separate AM/PM marker, so a time of 14:05 gives "02:05 PM"
        // in an English locale.
        String dateCurrent = new SimpleDateFormat("dd/MM/yyyy KK:mm a", Locale.getDefault()).format(new Date());

        message = remoteMessage.getData().get("text");
        // Messages containing "Congratulations" are logged with no read status and no payload.
        // Clearing payload also makes the notification below carry null. Every other message is
        // logged as "unread" with the current payload.
        if(message != null && message.contains("Congratulations")){
            activity.createActivity("Virtual Rx", message, dateCurrent, null, null);

          payload = null;

        }else{
            activity.createActivity("Virtual Rx", message, dateCurrent, "unread", payload);
        }

        // The flag goes into the app's private preferences, and commit writes it synchronously
        // before the notification is posted.
        pref =  getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.putBoolean("NewNotification", true);
        editor.commit();



        // Title and body come straight from the data map. If the "text" key is missing, the
        // notification is posted with no body text.
        sendNotification(remoteMessage.getData().get("text"), remoteMessage.getData().get("title"), payload);

    }

    private void sendNotification(String messageBody, String messageTitle, String payload) {
        // Tapping the notification starts SplashScreen with the payload as an extra. SINGLE_TOP
        // reuses that activity if it is already at the top of its task.
        Intent intent = new Intent(this, SplashScreen.class);
        intent.putExtra("payload", payload);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Log.d("payload_f", "Payload: " + payload);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, and each call replaces its payload extra with the latest one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        getString(R.string.default_notification_channel_id);

        NotificationCompat.Builder notificationBuilder;


        // The manager is fetched once and cached for later calls on this service instance.
        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // From Android 8.0 a notification needs a channel. The channel is created only if it is
        // missing, and the system keeps it, so its importance and vibration stay as set the first
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
            NotificationChannel mChannel = notifManager.getNotificationChannel(channelId);
            if (mChannel == null) {
                mChannel = new NotificationChannel(channelId, channelName, importance);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notifManager.createNotificationChannel(mChannel);
            }
            notificationBuilder =  new NotificationCompat.Builder(this, channelId);;
            notificationBuilder.setContentTitle(messageTitle)  // required

                    .setSmallIcon(R.drawable.simi_white)   // required
                    .setContentText(messageBody) // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker("SIMI")
                    .setColor(Color.parseColor("#8D1F79"))
                    .setLocalOnly(true)
                    .setSound(defaultSoundUri)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.posicon))
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        }else {


            // Before Android 8.0 there are no channels, so the priority set on this builder
            // decides how prominently the notification is shown.
            notificationBuilder = new NotificationCompat.Builder(this
            );
            notificationBuilder.setContentTitle(messageTitle)  // required
                    .setSmallIcon(R.drawable.simi_white)   // required
                    .setContentText(messageBody) // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setColor(Color.parseColor("#8D1F79"))
                    .setLocalOnly(true)
                    .setSound(defaultSoundUri)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.posicon))
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);
        }




        Notification notification = notificationBuilder.build();
        notifManager.notify(NOTIFY_ID, notification);
    }

    /**
     * Called when Firebase issues a new registration token for this app install.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received");

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // Only logs that a token arrived; nothing is sent anywhere.
        Log.d("tokenfy", "tokenfy: token received");
    }


}
