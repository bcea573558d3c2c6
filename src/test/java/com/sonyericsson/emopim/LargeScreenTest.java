/*
 * Starts the MIDlet twice on one calendar of three events today, first on the default device and
 * then on large/device.xml. The 240-pixel-wide screen is expected to fill all three rows and to
 * switch "prefix" from "/0" to "/1".
 */
package com.sonyericsson.emopim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class LargeScreenTest {
    @Test
    public void aScreen240WideShowsThreeRowsAndTheLargeArtwork() throws Exception {
        File calendar = Phone.calendar(Phone.event(0, "00:10", "One"),
                Phone.event(0, "00:11", "Two"), Phone.event(0, "00:12", "Three"));
        Displayable canvas = Phone.start(calendar, "");
        // The default screen keeps two rows blank or filled, so "Three", the latest start, is left
        // out.
        assertArrayEquals(new String[] { "", "00.11 Two", "00.10 One" }, Phone.rows(canvas));
        assertEquals("/0", Phone.get(canvas, "prefix"));
        Phone.stop();

        // The device option goes to the host ahead of the JAD arguments Phone adds.
        canvas = Phone.start(calendar, "", "--device", "large/device.xml");
        assertEquals(240, canvas.getWidth());
        assertArrayEquals(new String[] { "00.12 Three", "00.11 Two", "00.10 One" }, Phone.rows(canvas));
        assertEquals("/1", Phone.get(canvas, "prefix"));
        Phone.stop();
    }
}
