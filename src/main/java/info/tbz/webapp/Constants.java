package info.tbz.webapp;

import android.graphics.Color;

/**
 * This class allows you to configure your webapp.
 */
public final class Constants {

    // Webapp url
    public final static String URL_WEBAPP = "https://outage-app.example/smartphone_index.php";

    // Local pages opened from the deprecated "more" dialog
    @Deprecated
    public final static String URL_IMPRESSUM = "file:///android_asset/impressum.html";
    @Deprecated
    public final static String URL_MANUAL = "file:///android_asset/manual.html";
    @Deprecated
    public final static String URL_BEHAVIOR_GAS = "file:///android_asset/behavior_gas.html";
    @Deprecated
    public final static String URL_BEHAVIOR_ELECTRICITY = "file:///android_asset/behavior_electricity.html";

    /**
     * If this app is used without Internet access, or if the webapp can't be reached, this local HTML page
     * is shown instead of a generic error message.
     */
    public final static String URL_LOCAL_FALLBACK = "file:///android_asset/smartphone_index.html";

    // Enables javascript in webview from your webapp page(s)
    public final static boolean ENABLE_JAVASCRIPT_IN_WEBVIEW = true;

    // Menu item switches
    @Deprecated
    public final static boolean SHOW_HELP_ITEM = true;
    @Deprecated
    public final static boolean SHOW_IMPRESSUM_ITEM = true;
    @Deprecated
    public final static boolean SHOW_EXCLAMATION_ITEM = true;

    // Colors
    public final static int COLOR_WEBVIEW_BACKGROUND = Color.parseColor("#000000");
    /**
     * Status bar coloring only takes effect on Lollipop and later, because MainActivity checks the
     * SDK level before applying STATUSBAR_COLOR.
     */
    public final static boolean COLORIZE_STATUSBAR = true;
    /**
     * This is parsed when the class loads. Color.parseColor throws IllegalArgumentException on a
     * malformed string, so a bad value fails as soon as Constants is first used.
     */
    public final static int STATUSBAR_COLOR = Color.parseColor("#98BCDD");
}
