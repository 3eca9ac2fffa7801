/*
 * Turns each incoming Firebase message's data payload into a system notification. onCreate caches
 * the NotificationManager that onMessageReceived later posts through. A "sound" key picks either
 * the default notification sound or a raw resource, and a raw resource also names the notification
 * channel, which createNotificationChannel makes on Android O and later before the builder uses
 * it. Title, body, light color and vibration come from further data keys. Tapping the notification
 * starts MainActivity with every data pair as extras, plus "open_outage" copied into the "url"
 * extra that MainActivity loads.
 */
package info.tbz.webapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushService extends FirebaseMessagingService {
    /**
     * Set in onCreate, which runs before any message is delivered to onMessageReceived.
     */
    NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Maps a sound name to a res/raw identifier; resource names can't hold hyphens, so "alarm-1"
     * is looked up as "alarm_1", and an unknown name yields 0.
     */
    private int nameToRawId(String name) {
        name = name.replaceAll("-", "_");
        return getResources().getIdentifier(name, "raw", getPackageName());
    }

    private void createNotificationChannel(String name, Uri sound) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A channel is only built when none with this id exists, so an existing channel keeps the
        // sound it was first created with; on Android O and later the channel, not the builder,
        // decides the sound.
        NotificationChannel channel = notificationManager.getNotificationChannel(name);
        if (channel == null) {
            channel = new NotificationChannel(name, name, NotificationManager.IMPORTANCE_HIGH);
            if (sound != null) {
                channel.setSound(sound, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
            }
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("FIREBASE", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("FIREBASE", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("FIREBASE", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        Log.v("FIREBASE", "onMessageReceived");

        // A custom sound from res/raw gets its own channel, named after the sound
        String channelId = "default";
        Uri sound = null;
        if (remoteMessage.getData().containsKey("sound")) {
            sound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The literal "default", or a name with no raw resource, keeps the default sound and
            // the "default" channel.
            if(remoteMessage.getData().get("sound").equals("default") || nameToRawId(remoteMessage.getData().get("sound")) == 0) {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            } else {
                try {
                    sound = Uri.parse(
                            ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                                    getPackageName() + "/" + nameToRawId(remoteMessage.getData().get("sound")));
                    // The channel id is the sound name as sent, hyphens included, so each custom
                    // sound gets its own channel.
                    channelId = remoteMessage.getData().get("sound");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        createNotificationChannel(channelId, sound);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        if (remoteMessage.getData().containsKey("body"))  builder.setContentText(remoteMessage.getData().get("body"));
        if (remoteMessage.getData().containsKey("title")) builder.setContentTitle(remoteMessage.getData().get("title"));
        // The color string goes through Color.parseColor, for example "#FF0000", and the light
        // blinks 300 ms on and 300 ms off.
        if (remoteMessage.getData().containsKey("color")) builder.setLights(Color.parseColor(remoteMessage.getData().get("color")), 300, 300);
        if (remoteMessage.getData().containsKey("vibrate")) {
            String vibrate = remoteMessage.getData().get("vibrate");
            if (vibrate.equals("true")) {
                // The pattern alternates wait and vibrate times in milliseconds: start at once,
                // vibrate 500, pause 200, vibrate 300.
                builder.setVibrate(new long[]{0, 500, 200, 300});
            } else if (vibrate.equals("false")) {
                // no vibration
            } else if (vibrate.matches("\\d+(,\\d+)*")) {
                try {
                    // Only comma-separated digits reach here, so "0,400,100" becomes {0, 400,
                    // 100}; a number too large for a long makes parseLong throw, which is logged
                    // and leaves vibration unset.
                    String[] vibrateArgs = remoteMessage.getData().get("vibrate").split(",");
                    long[] vibrateArgsLong = new long[vibrateArgs.length];
                    for (int i = 0; i < vibrateArgs.length; i++) {
                        vibrateArgsLong[i] = Long.parseLong(vibrateArgs[i]);
                    }
                    builder.setVibrate(vibrateArgsLong);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v("OutagemAPP", "Invalid vibrate pattern: " + vibrate);
                }
            } else {
                Log.v("OutagemAPP", "Invalid vibrate value: " + vibrate);
            }
        }
        if (sound != null) builder.setSound(sound);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setAutoCancel(true);
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        // Every data pair is copied as a string extra, so MainActivity receives the whole payload.
        for (String key : remoteMessage.getData().keySet()) {
            bundle.putString(key, remoteMessage.getData().get(key));
        }
        if (remoteMessage.getData().containsKey("open_outage")) {
            // Overwrites any "url" key from the payload; MainActivity resolves a relative value
            // against the webapp's directory.
            bundle.putString("url", remoteMessage.getData().get("open_outage"));
        }
        intent.putExtras(bundle);
        // Clearing the task makes the tap start a fresh MainActivity, whose onCreate reads these
        // extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Each notification gets its own PendingIntent, so that it opens what its own message names
        int notificationId = remoteMessage.getCollapseKey().hashCode();
        // Messages with the same collapse key share this id, so a newer one replaces the older
        // notification, and FLAG_UPDATE_CURRENT swaps in the newer extras.
        builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

}
