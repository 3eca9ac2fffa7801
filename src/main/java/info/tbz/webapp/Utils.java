/*
 * Turns a query-style string from JavaScript into a calendar edit Intent, and also offers a
 * network connectivity check. getCalEditIntent(String) hands the text to
 * CalEntryDetails.fromString, which fills title, description, location and start/end millis. The
 * other overload then checks the required fields and copies them into Intent extras. For example,
 * "t=Lunch&s=1000" yields an edit Intent with title "Lunch" and both begin and end set to 1000.
 */
package info.tbz.webapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.CalendarContract;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Group 2 is the key and group 3 the value; since neither may contain &, = or ?, each find()
     * yields exactly one pair and skips a leading "?".
     */
    private static final Pattern PATTERN_CAL = Pattern.compile("(([^&=?]+)=([^=&?]+))+");

    /**
     * True only when an active network exists and reports itself both available and connected.
     */
    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
    }

    public static Intent getCalEditIntent(String fromJS) {
        return getCalEditIntent(CalEntryDetails.fromString(fromJS));
    }

    public static Intent getCalEditIntent(CalEntryDetails details) {
        // A start of 0 counts as missing, because an unset long field stays 0.
        if(details.title == null || details.title.length() == 0 || details.startMillis == 0) {
            throw new IllegalArgumentException("CalEntryDetails don't contain title or startMillis: title{"+details.title+"} startMillis{"+details.startMillis+"}");
        }
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("title", details.title);
        if(details.description != null && details.description.length() != 0) {
            intent.putExtra("description", details.description);
        }
        if(details.location != null && details.location.length() != 0) {
            intent.putExtra("location", details.location);
            // The location is stored under both extra keys.
            intent.putExtra("eventLocation", details.location);
        }
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, details.startMillis);
        if(details.endMillis != 0) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, details.endMillis);
        } else {
            // With no end given, the event ends at its start, giving a zero-length entry.
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, details.startMillis);
        }

        return intent;
    }

    public static final class CalEntryDetails {
        public String title;
        public String description;
        public String location;
        long startMillis;
        long endMillis;

        public static CalEntryDetails fromString(String str) {
            CalEntryDetails details = new CalEntryDetails();
            Matcher matcher = PATTERN_CAL.matcher(str);
            while (matcher.find()) {
                String key = matcher.group(2);
                String value = matcher.group(3);
                if(value == null || value.length() == 0) {
                    throw new RuntimeException("value is empty! key{" + key + "}, value{" + value + "}");
                }
                try {
                    // Decoding turns %XX escapes and "+" into characters; if it fails, the
                    // still-encoded value is kept.
                    value = URLDecoder.decode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Full and one-letter keys both work, unknown keys are ignored, and a repeated key
                // keeps its last value.
                if(key.equals("title") || key.equals("t")) {
                    details.title = value;
                } else if(key.equals("description") || key.equals("d")) {
                    details.description = value;
                } else if(key.equals("location") || key.equals("l")) {
                    details.location = value;
                } else if(key.equals("start") || key.equals("s")) {
                    // A non-numeric value makes Long.parseLong throw NumberFormatException, ending
                    // the parse.
                    details.startMillis = Long.parseLong(value);
                } else if(key.equals("end") || key.equals("e")) {
                    details.endMillis = Long.parseLong(value);
                }
            }
            return details;
        }
    }
}
