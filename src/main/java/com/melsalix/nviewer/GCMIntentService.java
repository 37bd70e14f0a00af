/*
 * Receives Firebase Cloud Messaging callbacks and turns them into notifications. A new
 * registration token is stored in the shared ITX.regId. Each message with a data payload is parsed
 * into text, camera and event fields and posted as a high-priority notification. Tapping the
 * notification opens PushMessageActivity, with those fields packed into the query of the intent's
 * data URI. On Android 8 and later, the constructor builds the channel object and
 * generateNotification registers it, so an instance must exist before a notification is posted.
 */
package com.melsalix.nviewer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.push_message.PushMessageActivity;
import com.melsalix.nviewer.view.ConvertLogChannel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService {

    public static final String SENDER_ID = "YOUR_SENDER_ID";
    private static final String CHANNEL_NAME = "SEQURINET_NOTIFICATION_CHANNEL";
    private static final String CHANNEL_ID = "SEQURINET_NOTIFICATION";
    /**
     * Static, so every instance shares it, and each constructor call replaces it. Below API 26 it
     * stays null and is never read.
     */
    private static NotificationChannel notificationChannel;
    private Map<String, JSONObject> msgMap = new LinkedHashMap<String, JSONObject>();

    public GCMIntentService() {
        super();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Sequrinet push-alarm channel");
        }
    }


    @Override
    public void onNewToken(String s) {
        // The token is only stored here; nothing in this class sends it anywhere.
        ITX.regId = s;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d("FCM TEST", "Message data payload: " + message.getData());
            // The data carries the fields of a push list item; "message" and "alert" are JSON text.
            Map<String, String> data = message.getData();
            try {
                // A missing "message" or "alert" key, bad JSON, or a missing "body" or
                // "unixtimestamp" field throws JSONException, which is caught below, so no
                // notification is posted. The Integer.parseInt calls throw NumberFormatException
                // on non-numeric text, and this catch does not handle that.
                JSONObject logMessage = new JSONObject(data.get("message"));
                JSONObject alert = new JSONObject(data.get("alert"));
                generateNotification(this, alert.getString("body"), data.get("camMacAddress"),
                        new ConvertLogChannel().getLogChannel(logMessage), logMessage.getInt("unixtimestamp"),
                        data.get("camUrl"), Integer.parseInt(data.get("camHttpPort")), Integer.parseInt(data.get("camRtspPort")),
                        data.get("camAdvanced"), Integer.parseInt(data.get("camIdx")), Integer.parseInt(data.get("msgIdx")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static void generateNotification(Context context, String message, String id, int channel, int timestamp, String url, int httpPort, int rtspPort, String inputMode, int camIdx, int msgIdx) {

        long when = System.currentTimeMillis();
        // API 21 and later get the white icon; earlier versions get the regular one.
        int icon = (Build.VERSION.SDK_INT >= 21 ? R.drawable.whiteicon : R.drawable.icon);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not add a second one, so it is
            // allowed to run on every notification.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Uri uri;
        Intent notificationIntent;
        PendingIntent contentIntent;

        String title = context.getString(R.string.app_name);
        // The push parameters are carried to PushMessageActivity as query parameters of a placeholder URI
        uri = Uri.parse("http://192.168.0.0/test?"+"id="+id+"&ch="+channel+"&timestamp="+timestamp
                +"&url="+url+"&httpport="+httpPort+"&rtspport="+rtspPort+"&inputmode="+inputMode+"&camidx="+camIdx+"&msgidx="+msgIdx);

        notificationIntent = new Intent(context, PushMessageActivity.class);
        notificationIntent.setData(uri);
        notificationIntent.setAction("sequrinet");
        // With SINGLE_TOP plus CLEAR_TOP, a PushMessageActivity already at the top receives this
        // intent through onNewIntent instead of a new instance being started.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Every call uses request code 0. PendingIntents whose intents differ in data URI are
        // still distinct, so each notification keeps its own parameters.
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // The notification ID is always 0, so each new push replaces the one already shown instead
        // of stacking.
        notificationManager.notify(0, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(when)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(message).build());
    }


}
