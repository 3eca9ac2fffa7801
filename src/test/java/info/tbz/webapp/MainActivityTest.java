/*
 * Runs MainActivity under Robolectric as Android's launcher would start it. Each test builds the
 * launch intent, sometimes with a url extra, sets the activity up, and then checks the URL last
 * loaded into the webview, the user agent string, the intents the activity started, or what the
 * back key does. Main-looper time is fake, so tests advance it with idleFor. That lets the
 * FirebaseInstanceId stub store its token after 1000 ms, and lets the activity's delayed refresh
 * run.
 */
package info.tbz.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;

import java.net.HttpCookie;
import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the same intent the home screen sends, from getLaunchIntentForPackage. A null url
     * adds no extra, which matches a plain tap on the icon. setup() drives the activity through
     * create, start and resume. The controller is returned so a test can drive later lifecycle
     * steps, as tokenRefreshedWhileStarted does with pause and stop.
     */
    private ActivityController<MainActivity> start(String url) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (url != null) {
            intent.putExtra("url", url);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Reads the last URL handed to loadUrl from the WebView's shadow, so every check is on what
     * the activity asked to load, not on page content.
     */
    private static String loaded(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static String userAgent(MainActivity activity) {
        return webView(activity).getSettings().getUserAgentString();
    }

    @Test
    public void startOnlineLoadsWebappWithTokenAndCookies() {
        // The cookie goes into CookieHelper's java.net cookie store for the webapp URL. The last
        // assertion expects the started activity to copy it into Android's CookieManager as
        // "session=abc".
        HttpCookie cookie = new HttpCookie("session", "abc");
        cookie.setDomain("outage-app.example");
        CookieHelper.getInstance().getCookieManager().getCookieStore().add(URI.create(Constants.URL_WEBAPP), cookie);

        MainActivity activity = start(null).get();
        // Five fake seconds cover the stub's 1000 ms token registration and the activity's next
        // refresh, so the user agent carries the stored token rather than null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(Constants.URL_WEBAPP, loaded(activity));
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(userAgent(activity).endsWith(" Outagemapp/android XToken/" + token));
        assertTrue(CookieManager.getInstance().getCookie(Constants.URL_WEBAPP).contains("session=abc"));
    }

    @Test
    public void startOfflineLoadsFallback() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. The url extra passed below is then
        // ignored and the local fallback is loaded instead.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals(Constants.URL_LOCAL_FALLBACK, loaded(start("/stoerung.php?id=42").get()));
    }

    @Test
    public void urlExtraRules() {
        // Pairs of url extra and expected loaded URL. A path starting with "/" is appended to the
        // webapp host. "@evil.example/x" stays a path and is not read as user info. An absolute
        // URL on the same host is kept, but another host falls back to URL_WEBAPP. A file URL
        // inside android_asset is kept, while one that climbs out with ".." or points elsewhere
        // falls back. An unknown scheme such as httpx also falls back.
        String[][] cases = {
                {"/stoerung.php?id=42", "https://outage-app.example/stoerung.php?id=42"},
                {"@evil.example/x", "https://outage-app.example/@evil.example/x"},
                {"https://outage-app.example/liste.php", "https://outage-app.example/liste.php"},
                {"https://other.example/a", Constants.URL_WEBAPP},
                {"file:///android_asset/smartphone_index.html", "file:///android_asset/smartphone_index.html"},
                {"file:///android_asset/../data/x", Constants.URL_WEBAPP},
                {"file:///data/x", Constants.URL_WEBAPP},
                {"httpx://other.example/a", Constants.URL_WEBAPP},
        };
        for (String[] c : cases) {
            // The first element is the assertion message, so a failure names the input. Each case
            // builds a fresh activity.
            assertEquals(c[0], c[1], loaded(start(c[0]).get()));
        }
    }

    @Test
    public void linksInThePage() {
        MainActivity activity = start(null).get();
        WebView view = webView(activity);
        // The client is called directly, as the WebView would call it on a link tap. A true result
        // means the activity handled the URL and the WebView must not load it.
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0800123"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0800123"), dial.getData());

        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:info@outage-app.example"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:info@outage-app.example"), mail.getData());

        // The calendar link carries t for the title and e for the end time in milliseconds, so the
        // edit intent must carry "Wartung" and an end of 2000.
        assertTrue(client.shouldOverrideUrlLoading(view, "tbz://addcal?t=Wartung&s=1000&e=2000"));
        Intent cal = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, cal.getAction());
        assertEquals("Wartung", cal.getStringExtra("title"));
        assertEquals(2000, cal.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        assertTrue(client.shouldOverrideUrlLoading(view, "https://outage-app.example/liste.php"));
        assertEquals("https://outage-app.example/liste.php", loaded(activity));
        assertTrue(client.shouldOverrideUrlLoading(view, "tbz://reload"));
        assertEquals(Constants.URL_WEBAPP, loaded(activity));

        // The oaExtLnk=true marker sends a link to an outside app through ACTION_VIEW with the
        // marker stripped. The webview stays on URL_WEBAPP, the page left by the reload above.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://maps.example/?q=Koblenz&oaExtLnk=true"));
        Intent external = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("https://maps.example/?q=Koblenz"), external.getData());
        assertEquals(Constants.URL_WEBAPP, loaded(activity));
        // Each getNextStartedActivity call consumes one intent. Null here proves that the in-app
        // loads above started nothing.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void externalMarkerRemovedWhereverItStands() {
        MainActivity activity = start(null).get();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The marker is removed wherever it stands in the query, together with its joining "&".
        // For example, "?a=1&oaExtLnk=true&b=2" becomes "?a=1&b=2", and a lone marker leaves no
        // "?" behind.
        String[][] cases = {
                {"https://x.example/?oaExtLnk=true", "https://x.example/"},
                {"https://x.example/?oaExtLnk=true&a=1", "https://x.example/?a=1"},
                {"https://x.example/?a=1&oaExtLnk=true", "https://x.example/?a=1"},
                {"https://x.example/?a=1&oaExtLnk=true&b=2", "https://x.example/?a=1&b=2"},
        };
        for (String[] c : cases) {
            client.shouldOverrideUrlLoading(view, c[0]);
            assertEquals(c[0], c[1], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void failedLoadShowsFallback() {
        MainActivity activity = start(null).get();
        WebView view = webView(activity);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, the error a page load reports when there is no
        // network.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", Constants.URL_WEBAPP);
        assertEquals(Constants.URL_LOCAL_FALLBACK, loaded(activity));
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        MainActivity activity = start(null).get();
        WebView view = webView(activity);
        // The WebView records each page that it shows
        shadowOf(view).pushEntryToHistory(Constants.URL_WEBAPP);
        shadowOf(view).pushEntryToHistory("https://outage-app.example/liste.php");

        // With two history entries the WebView can go back, so the first press calls goBack once
        // and the activity stays open. The shadow's goBack drops that entry, so the second press
        // finds no history and finishes the activity without another goBack.
        activity.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tokenRefreshedWhileStarted() {
        ActivityController<MainActivity> controller = start(null);
        MainActivity activity = controller.get();
        // No token yet: the next try comes after 5 seconds, though the token arrives before
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        // The user agent was built before the token existed, so it ends with the literal text
        // "null".
        assertTrue(userAgent(activity).endsWith("XToken/null"));
        // The extra millisecond reaches 5000 ms. The retry then reads the token the stub stored at
        // 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(userAgent(activity).endsWith("XToken/" + FirebaseInstanceId.getInstance().getToken()));
        // Once a token is read, the next refresh is scheduled 10 minutes ahead, so the next task
        // time is now plus 600000 ms.
        assertEquals(SystemClock.uptimeMillis() + 10 * 60 * 1000,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

        // After pause and stop, no message with what 23 remains on mHandler, so the timed refresh
        // does not keep running while the activity is stopped.
        controller.pause().stop();
        assertFalse(activity.mHandler.hasMessages(23));
    }
}
