package info.tbz.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void calEntryDetailsFromString() {
        // Short keys: t is the title, d the description, l the location, s the start and e the
        // end.
        Utils.CalEntryDetails shortKeys = Utils.CalEntryDetails.fromString(
                "tbz://addcal?t=Wartung&d=Netz&l=Koblenz&s=1000&e=2000");
        assertEquals("Wartung", shortKeys.title);
        assertEquals("Netz", shortKeys.description);
        assertEquals("Koblenz", shortKeys.location);
        assertEquals(1000, shortKeys.startMillis);
        assertEquals(2000, shortKeys.endMillis);

        // Long keys work too. A repeated title keeps the last value, "%C3%9F" and "+" are decoded
        // to "ß" and a space, and "%26" stays inside the value. The unknown color key is ignored,
        // and a missing description is null.
        Utils.CalEntryDetails longKeys = Utils.CalEntryDetails.fromString(
                "tbz://addcal?title=Alt&title=Stra%C3%9Fe+gesperrt&location=A%26B&start=5&end=6&color=red");
        assertEquals("Straße gesperrt", longKeys.title);
        assertEquals("A&B", longKeys.location);
        assertNull(longKeys.description);
        assertEquals(5, longKeys.startMillis);
        assertEquals(6, longKeys.endMillis);

        // A string with no scheme is still parsed, but a non-numeric start throws
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> Utils.CalEntryDetails.fromString("t=Wartung&s=morgen"));
    }

    @Test
    public void calEditIntent() {
        // Without e the end equals the start, 1000. The location is put under both "location" and
        // "eventLocation".
        Intent intent = Utils.getCalEditIntent("tbz://addcal?t=Wartung&s=1000&l=Koblenz");
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        assertEquals(1000, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1000, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Koblenz", intent.getStringExtra("location"));
        assertEquals("Koblenz", intent.getStringExtra("eventLocation"));

        // A missing title or a missing start is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Utils.getCalEditIntent("tbz://addcal?s=1000"));
        assertThrows(IllegalArgumentException.class, () -> Utils.getCalEditIntent("tbz://addcal?t=Wartung"));
    }
}
