/*
 * Starts the MIDlet on an empty calendar and checks that the loop draws frames and that the colour
 * theme follows the hour. It also checks that zone 3's ring in circlePaths starts right of its
 * centre and is below it at degree 90.
 */
package com.sonyericsson.emopim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsFromTheJadAndDrawsTheFace() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Displayable canvas = Phone.start(Phone.calendar(), "");
        assertTrue(Phone.running(canvas));
        // Themes change at 4, 10, 16 and 22: hour 3 gives 23/6 = 3, hour 4 gives 24%24/6 = 0, hour
        // 10 gives 30%24/6 = 1.
        assertEquals((hour + 20) % 24 / 6, Phone.get(canvas, "colorNum"));

        // the ring of zone 3, which the spinner follows: degree 0 right of the centre, 90 below it
        int[][] ring = ((int[][][][]) Phone.get(canvas, "circlePaths"))[3][0];
        int x = canvas.getWidth() / 2;
        int y = ((int[]) Phone.get(canvas, "centerYs"))[3];
        int r = ((int[]) Phone.get(canvas, "innerRadii"))[3];
        // ring[0] holds x and ring[1] holds y, indexed by degree.
        assertEquals(x + r, ring[0][0]);
        assertEquals(y, ring[1][0]);
        assertEquals(x, ring[0][90]);
        assertEquals(y + r, ring[1][90]);
    }
}
