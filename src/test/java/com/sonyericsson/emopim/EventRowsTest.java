/*
 * Checks which calendar events the clock canvas puts in its three text rows and how it writes
 * them. Phone starts the MIDlet on a temporary calendar file and reads the canvas fields by
 * reflection. The first test also checks the "changed" flags and the zone the canvas settles in.
 * The second covers daily repeats, exception dates, an empty summary and a title cut to fit.
 */
package com.sonyericsson.emopim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class EventRowsTest {
    @Test
    public void showsTodayAndTomorrowSortedFromTheBottomUp() throws Exception {
        // Tomorrow's "Later" is left out of the expected rows, and times are written with a dot.
        // Of the two events starting today at 00:10, "Short" ends sooner and takes the bottom row.
        final Displayable canvas = Phone.start(Phone.calendar(
                Phone.event(1, "00:05", "Later"),
                Phone.event(0, "00:10", "Long"),
                Phone.day(0) + " 00:10;" + Phone.day(1) + " 00:20;Short"), "");
        assertArrayEquals(new String[] { "", "00.10 Long", "00.10 Short" }, Phone.rows(canvas));
        assertArrayEquals(new boolean[] { false, true, true }, (boolean[]) Phone.get(canvas, "changed"));
        // With two rows filled the zone is expected to become 1; the empty calendar below expects
        // 3.
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.get(canvas, "currentZone").equals(1);
            }
        });
        Phone.stop();

        Displayable empty = Phone.start(Phone.calendar(), "");
        assertArrayEquals(new String[] { "", "", "" }, Phone.rows(empty));
        assertEquals(3, Phone.get(empty, "currentZone"));
        Phone.stop();
    }

    @Test
    public void repeatsExceptionsNoSummaryAndLongTitles() throws Exception {
        // This event began three days ago and repeats daily, so today's 00:15 occurrence takes the
        // bottom row and tomorrow's, marked with "+", takes the one above.
        String daily = Phone.day(-3) + " 00:15;" + Phone.day(-2) + " 00:14;Daily;DAILY";
        assertArrayEquals(new String[] { "", "+00.15 Daily", "00.15 Daily" }, rowsOf(daily));
        // An exception on today's date drops that occurrence, so tomorrow's moves down to the
        // bottom row.
        assertArrayEquals(new String[] { "", "", "+00.15 Daily" }, rowsOf(daily + ";" + Phone.day(0)));
        assertEquals("00.20 ...", rowsOf(Phone.event(0, "00:20", ""))[2]);
        String row = rowsOf(Phone.event(0, "00:20", "A title far too long for the row it stands in"))[2];
        // The cut title must end in "..", and the last words of the title must not show.
        assertTrue(row, row.startsWith("00.20 A title") && row.endsWith("..") && !row.endsWith("in.."));
    }

    /**
     * The rows are read before stop, while the canvas still holds them.
     */
    private static String[] rowsOf(String line) throws Exception {
        File calendar = Phone.calendar(line);
        String[] rows = Phone.rows(Phone.start(calendar, ""));
        Phone.stop();
        return rows;
    }
}
