package info.tbz.webapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.net.HttpCookie;

/**
 * Shows the webapp in a webview and keeps the push token in the webview's user agent.
 */
public class MainActivity extends Activity {

    // Indices for menu items
    private final static int ITEM_REFRESH = 1;
    private final static int ITEM_MORE = 11;

    WebView mWebView;

    /**
     * With a token, the user agent is refreshed every 10 minutes (600000 ms). Without one, it is
     * retried every 5 s (5000 ms) until a token arrives.
     */
    private static final long REFRESH_TOKEN_INTERVAL_HAS_TOKEN = 10 * 60 * 1000;
    private static final long REFRESH_TOKEN_INTERVAL_NO_TOKEN = 5 * 1000;
    /**
     * This is the Message.what code of the refresh loop. onStop removes pending messages by this
     * code.
     */
    private static final int REFRESH_TOKEN = 23;

    Handler mHandler;
    private String defaultUserAgentString = "";

    // This method will be executed once the activity is starting.
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // Colorize statusbar if set so
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Constants.COLORIZE_STATUSBAR) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Constants.STATUSBAR_COLOR);
        }
        // Each REFRESH_TOKEN message schedules the next one, so a single message keeps the loop
        // running until onStop removes it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == REFRESH_TOKEN) {
                    sendEmptyMessageDelayed(REFRESH_TOKEN, refreshToken() ? REFRESH_TOKEN_INTERVAL_HAS_TOKEN : REFRESH_TOKEN_INTERVAL_NO_TOKEN);
                }
            }
        };
        Log.v("FIREBASE", "Token present: " + (FirebaseInstanceId.getInstance().getToken() != null));

        setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.webview);

        // Configure webview's background color
        mWebView.setBackgroundColor(Constants.COLOR_WEBVIEW_BACKGROUND);

        // Configure webview, so user gets the same experience regarding the cache as in a browser app
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        mWebView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // The unmodified agent is captured before refreshToken appends the token. Each refresh
        // then rebuilds from this value instead of appending the token again.
        defaultUserAgentString = mWebView.getSettings().getUserAgentString();
        // The token-bearing user agent is set before the first loadUrl, so the initial request
        // already carries it.
        refreshToken();

        // Copy cookies from the shared cookie store into the webview
        CookieManager manager = CookieManager.getInstance();
        // Only name and value are copied, with the cookie's domain used as the URL. Path, expiry
        // and flags are not carried over.
        for (HttpCookie cookie : CookieHelper.getInstance().getCookieManager().getCookieStore().getCookies()) {
            manager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue());
        }
        // Persists the copied cookies: flush() on API 21 and later, CookieSyncManager on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        // Check, if internet connection is present
        if (Utils.hasInternetConnection(this)) {
            // PushService puts a notification's open_outage value into this "url" extra.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("url")) {
                String url = getIntent().getExtras().getString("url");
                // Relative urls are resolved against the webapp's directory
                if (!url.startsWith("http") && !url.startsWith("file")) {
                    String baseUrl = Constants.URL_WEBAPP.substring(0, Constants.URL_WEBAPP.lastIndexOf('/') + (url.startsWith("/") ? 0 : 1));
                    String resolvedUrl = baseUrl + url;
                    // Anything isLoadableUrl rejects falls back to the webapp's start page.
                    if (isLoadableUrl(resolvedUrl)) {
                        mWebView.loadUrl(resolvedUrl);
                    } else {
                        mWebView.loadUrl(Constants.URL_WEBAPP);
                    }
                } else if (isLoadableUrl(url)) {
                    mWebView.loadUrl(url);
                } else {
                    mWebView.loadUrl(Constants.URL_WEBAPP);
                }

            } else {
                mWebView.loadUrl(Constants.URL_WEBAPP);
            }
        } else {
            // If not, refer to a local website
            mWebView.loadUrl(Constants.URL_LOCAL_FALLBACK);
        }

        mWebView.getSettings().setJavaScriptEnabled(Constants.ENABLE_JAVASCRIPT_IN_WEBVIEW);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Intercept "tel:" uri´s and use android´s native dialer app for them
                Log.v("OutagemAPP", "shouldOverrideUrlLoading");
                // ACTION_DIAL only opens the dialer with the number filled in. The call itself is
                // left to the user.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // Calendar links become an intent through Utils.getCalEditIntent and are never
                // loaded in the webview.
                if (url.startsWith("tbz://addcal")) {
                    Intent calEdit = Utils.getCalEditIntent(url);
                    startActivity(calEdit);
                    return true;
                }
                // Special intent to reload current content

                else if (url.equals("tbz://reload")) {
                    // This loads the webapp's start page, not the page currently shown.
                    view.loadUrl(Constants.URL_WEBAPP);
                    return true;
                }
                else if(url.startsWith("mailto:")) {
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(emailIntent);
                    return true;
                }

                /*
                 * Format: For custom scheme url "example://info" <a
                 * href="example://info?a=1&b=2&oaExtLnk=true">Click</a>
                 *
                 * Format: For URL starting with http or https "https://www.whatsapp.com/"
                 * <a
                 * href="https://www.whatsapp.com/?a=1&b=2&oaExtLnk=true">click</a>
                 */

                if (url.contains("oaExtLnk=true")) {
                    url = url.replace("?oaExtLnk=true&", "?")
                            .replace("?oaExtLnk=true", "")
                            .replace("oaExtLnk=true&", "")
                            .replace("&oaExtLnk=true", "");

                    final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Every other URL stays inside this webview; returning true stops the default
                // handling.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // If we have an error and it's for the webapp, load a local fallback content
                if (failingUrl.equals(Constants.URL_WEBAPP)) {
                    view.loadUrl(Constants.URL_LOCAL_FALLBACK);
                } else {
                    // Go to local error page, without error message for any other errors
                    view.loadUrl(Constants.URL_LOCAL_FALLBACK);
                }
            }
        });

    }

    /**
     * onResume is is always called after onStart, even if userApp didn't stop
     * <p/>
     * onResume is also always called after Activity said as partly visible.
     * Like while reaching this activity's view, by exiting other activity
     * on top of it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and starts the refresh loop again after onStop cleared it.
        mHandler.sendEmptyMessage(REFRESH_TOKEN);
    }

    /**
     * Accepts http(s) only on URL_WEBAPP's host, and file URLs only under /android_asset/ with no
     * ".." segment. Every other scheme, including none at all, is rejected.
     */
    private static boolean isLoadableUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // equalsIgnoreCase with a null scheme returns false, so URLs without a scheme fall through
        // to the final false.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // Web addresses only on the webapp's own host, which gets the push token in the user agent
            return Uri.parse(Constants.URL_WEBAPP).getHost().equalsIgnoreCase(uri.getHost());
        }
        if ("file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            // Rejecting ".." segments keeps the path from walking out of /android_asset/.
            return path != null && path.startsWith("/android_asset/") && !uri.getPathSegments().contains("..");
        }
        return false;
    }

    /**
     * Returns whether a token exists. Without one, the agent ends in "XToken/null", since Java
     * concatenation prints null as "null".
     */
    private boolean refreshToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.v("OutagemAPP", "refreshToken " + (token != null));
        mWebView.getSettings().setUserAgentString(defaultUserAgentString + " Outagemapp/android XToken/" + token);

        return token != null;
    }

    /**
     * onStop is called after onPause and not always called,
     * like when your app get killed by android in background
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Stops the refresh loop while the activity is not visible.
        mHandler.removeMessages(REFRESH_TOKEN);
    }

    // Make back-button work
    @Override
    public void onBackPressed() {
        // Back first walks the webview's history and only then leaves the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Deprecated
    private void showMoreDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Mehr");

        // Open url according to selected item
        builder.setItems(new String[]{"Anleitung", "Impressum", "Verhalten bei Gasgeruch", "Verhalten bei Stromausfall"},
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                final String url;
                // The cases follow the order of the item labels above.
                switch (i) {
                    case 0:
                        url = Constants.URL_MANUAL;
                        break;
                    case 1:
                        url = Constants.URL_IMPRESSUM;
                        break;
                    case 2:
                        url = Constants.URL_BEHAVIOR_GAS;
                        break;
                    case 3:
                        url = Constants.URL_BEHAVIOR_ELECTRICITY;
                        break;
                    default:
                        url = Constants.URL_WEBAPP;
                        break;
                }
                mWebView.loadUrl(url);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
