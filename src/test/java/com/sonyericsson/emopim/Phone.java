package com.sonyericsson.emopim;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts EmoPIM the way the phone does, in MicroEmulator's Headless host with the JAD's
 * properties, and reads what its canvas holds.
 */
public final class Phone {
    /**
     * Starts the MIDlet with the project's JAD plus extraJad lines, args going to the host first,
     * and waits until the canvas is shown and its loop runs.
     */
    public static Displayable start(File calendar, String extraJad, String... args) throws Exception {
        // The PIM calendar reads this path at each open, so the file can be rewritten between
        // checks.
        System.setProperty("pim.calendar", calendar.getPath());
        File jad = File.createTempFile("emopim", ".jad");
        jad.deleteOnExit();
        // extraJad is appended as it stands, so each of its lines needs its own trailing newline.
        Files.write(jad.toPath(), (new String(Files.readAllBytes(Paths.get("EmoPIM.jad")), "UTF-8")
                + extraJad).getBytes("UTF-8"));
        // Host options go first; the JAD option and the MIDlet class name always come last.
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList("--propertiesjad", jad.getPath(), EmoPIM.class.getName()));
        Headless.main(all.toArray(new String[0]));
        // Waits until the canvas is current and its loop thread is set, meaning the first frames
        // are under way.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return display().getCurrent() != null
                        && display().getCurrent().getClass().getName().endsWith("ClockCanvas")
                        && get(display().getCurrent(), "thread") != null;
            }
        });
        return display().getCurrent();
    }

    /** Ends the MIDlet that runs, as the host does, so that the next start has the phone alone. */
    public static void stop() throws Exception {
        // Destroys unconditionally, even while the MIDlet is paused.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
    }

    public static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    /** A new calendar file holding these lines. */
    public static File calendar(String... lines) throws IOException {
        File file = File.createTempFile("calendar", ".txt");
        file.deleteOnExit();
        return write(file, lines);
    }

    public static File write(File file, String... lines) throws IOException {
        FileWriter out = new FileWriter(file);
        for (String line : lines)
            out.write(line + "\n");
        out.close();
        return file;
    }

    /** The date that is days from today, as the calendar file writes it. */
    public static String day(int days) {
        // Adds whole days in milliseconds; day(1) is now plus 86400000 ms, formatted in local
        // time.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()
                + days * 24 * 60 * 60 * 1000L));
    }

    /** An event line from the day that is days from today at hh:mm to the next day at 00:30. */
    public static String event(int days, String hhmm, String summary) {
        // Each event ends at 00:30 on the following day, so an event from today still runs
        // tomorrow.
        return day(days) + " " + hhmm + ";" + day(days + 1) + " 00:30;" + summary;
    }

    public static Object get(Object canvas, String name) throws Exception {
        // Only fields declared by the canvas class itself are found, not those of its
        // superclasses.
        Field field = canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    public static String[] rows(Object canvas) throws Exception {
        return (String[]) get(canvas, "rowText");
    }

    public static int frames(Object canvas) throws Exception {
        return (Integer) get(canvas, "startedToRun");
    }

    /** Waits until the loop has passed its next 360-frame check. */
    public static void nextCheck(final Object canvas) throws Exception {
        // last[0] holds the previous count and last[1] turns 1 once the count drops, which marks a
        // check.
        final int[] last = { frames(canvas), 0 };
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int now = frames(canvas);
                if (now < last[0])
                    last[1] = 1;
                last[0] = now;
                // Returns only once the counter has dropped and then counted frames again.
                return last[1] == 1 && now > 0;
            }
        });
    }

    /** Whether the loop draws frames, watched for a while. */
    public static boolean running(Object canvas) throws Exception {
        int from = frames(canvas);
        // Frames must advance within 600 ms, or the loop counts as stopped.
        for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end;) {
            if (frames(canvas) != from)
                return true;
            Thread.sleep(5);
        }
        return false;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }
}
