/*
 * Delivers push messages to PushService through the package manager, the way Android routes them,
 * and reads back what the service posted. A message is an Intent with action
 * com.google.firebase.MESSAGING_EVENT. The FirebaseMessagingService stub turns its extras into the
 * data fields of a RemoteMessage. Each posted notification is fetched from the shadow
 * NotificationManager under the id collapseKey.hashCode(). open() then fires its content intent
 * and builds MainActivity from the intent that was started, to see which page the tap would show.
 */
package info.tbz.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a message as Android does, to the service registered for it, and returns its notification. */
    private Notification deliver(String collapseKey, String... fields) {
        // setPackage keeps resolution inside this app, so only its own manifest registration can
        // answer.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        intent.putExtra("collapse_key", collapseKey);
        // Fields alternate key and value. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            intent.putExtra(fields[i], fields[i + 1]);
        }
        // Fails the test unless the manifest's intent filter routes this action to PushService.
        ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
        assertEquals(PushService.class.getName(), service.serviceInfo.name);
        // The stub's onStartCommand passes the message to onMessageReceived and then stops itself,
        // so one startCommand handles exactly one message.
        Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
        return shadowOf(notificationManager).getNotification(collapseKey.hashCode());
    }

    /** Taps the notification and returns the URL that the activity it starts loads. */
    private String open(Notification notification) throws Exception {
        // Sending the PendingIntent records the activity it starts on the application's shadow.
        // getNextStartedActivity then takes that intent off the list.
        notification.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        return shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void messagePostsNotificationThatOpensTheOutage() throws Exception {
        // Expected results: the colour "#ff0000" must reach the LED as Color.RED, and open_outage
        // "/stoerung.php?id=42" must open the full webapp URL.
        Notification notification = deliver("outage-42", "title", "Stromausfall", "body", "Koblenz-Mitte",
                "color", "#ff0000", "open_outage", "/stoerung.php?id=42");

        assertEquals("Stromausfall", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Koblenz-Mitte", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Color.RED, notification.ledARGB);
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
        assertEquals("https://outage-app.example/stoerung.php?id=42", open(notification));
    }

    @Test
    public void vibrateValues() {
        // "true" gives the pattern {0, 500, 200, 300} and a comma list is parsed into longs.
        // "false", a word, or a number too large for a long all give no vibration.
        assertArrayEquals(new long[]{0, 500, 200, 300}, deliver("a", "vibrate", "true").vibrate);
        assertNull(deliver("b", "vibrate", "false").vibrate);
        assertArrayEquals(new long[]{100, 50, 100}, deliver("c", "vibrate", "100,50,100").vibrate);
        assertNull(deliver("d", "vibrate", "lang").vibrate);
        assertNull(deliver("e", "vibrate", "99999999999999999999").vibrate);
    }

    @Test
    public void soundValues() {
        // Any sound value, even an unknown name, gives the default notification sound. Only a
        // missing field gives none.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, deliver("a", "sound", "default").sound);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, deliver("b", "sound", "sirene").sound);
        assertNull(deliver("c", "title", "Still").sound);
    }

    @Test
    public void eachNotificationOpensItsOwnOutage() throws Exception {
        Notification first = deliver("outage-1", "title", "Gas", "open_outage", "/stoerung.php?id=1");
        Notification second = deliver("outage-2", "title", "Wasser", "open_outage", "/stoerung.php?id=2");

        // The first notification is opened after the second was posted. So the second post must
        // not have replaced the first notification's intent.
        assertEquals("https://outage-app.example/stoerung.php?id=1", open(first));
        assertEquals("https://outage-app.example/stoerung.php?id=2", open(second));
    }
}
