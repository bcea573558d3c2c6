/*
 * Checks that the rows are rebuilt at the loop's 360-frame check. An event that has ended drops
 * out of the rows, and a calendar file missing at start is read once it exists.
 */
package com.sonyericsson.emopim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class RowsStayCurrentTest {
    @Test
    public void anEndedEventLeavesItsRowAtTheNextCheck() throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The calendar holds minutes only, so end is the next whole minute: at 12:34:20 it is
        // 12:35:00 and the event runs 12:34 to 12:35.
        long end = System.currentTimeMillis() / 60000 * 60000 + 60000;
        Displayable canvas = Phone.start(Phone.calendar(time.format(new Date(end - 60000)) + ";"
                + time.format(new Date(end)) + ";Ending"), "");
        // substring(6) skips the "hh.mm " prefix, so only the summary is compared.
        assertEquals("Ending", Phone.rows(canvas)[2].substring(6));
        // Sleeps until 10 ms past the end, so the next check sees the event as over.
        Thread.sleep(end - System.currentTimeMillis() + 10);
        Phone.nextCheck(canvas);
        assertArrayEquals(new String[] { "", "", "" }, Phone.rows(canvas));
        Phone.stop();
    }

    @Test
    public void aCalendarThatCouldNotBeOpenedIsTriedAgain() throws Exception {
        File calendar = Phone.calendar();
        // With the file gone, the first open fails and the rows start empty.
        calendar.delete();
        Displayable canvas = Phone.start(calendar, "");
        assertArrayEquals(new String[] { "", "", "" }, Phone.rows(canvas));
        Phone.write(calendar, Phone.event(0, "00:10", "Found"));
        Phone.nextCheck(canvas);
        assertEquals("00.10 Found", Phone.rows(canvas)[2]);
        Phone.stop();
    }
}
