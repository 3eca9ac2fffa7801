package info.tbz.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in Robolectric, its host here. Launches the app's launcher activity as
 * Android's launcher does, with the url extra that a notification carries when one is given, and
 * prints what it shows. Not a test: the README's start command runs it.
 */
public class Launcher {

    public static void main(String[] args) {
        // JUnitCore builds the test class itself and passes it no arguments, so the url goes
        // through a system property. An empty value means no url extra.
        System.setProperty("launcher.url", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the run passed, so a failure shows in the calling shell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {

        @Test
        public void start() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            String url = System.getProperty("launcher.url");
            if (!url.isEmpty()) {
                intent.putExtra("url", url);
            }
            // The class that the launch intent names must be MainActivity or a subclass of it;
            // otherwise asSubclass throws.
            Class<?> activity = Class.forName(intent.getComponent().getClassName());
            WebView webView = Robolectric.buildActivity(activity.asSubclass(MainActivity.class), intent)
                    .setup().get().findViewById(R.id.webview);
            // The push token arrives a moment after the start, and the app's next refresh shows it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // This prints the URL that the WebView was last asked to load.
            System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        }
    }
}
