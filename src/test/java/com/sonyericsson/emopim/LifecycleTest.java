/*
 * Checks the canvas as it is hidden, shown, exited and folded. While another Displayable is
 * current the frame count stops; on return it restarts with the exit label and rows rebuilt from
 * the current locale and calendar file. The Exit command ends the loop and hands the emulator back
 * to its launcher. Colour test mode from the JAD steps colorNum on each return, and the
 * com.sonyericsson.flipopen property stops and restarts the loop.
 */
package com.sonyericsson.emopim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class LifecycleTest {
    /**
     * The default locale is JVM-wide, so it is saved here and put back after each test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
        // Cleared so a later test does not start with the flip closed.
        System.clearProperty("com.sonyericsson.flipopen");
    }

    private static void hide() throws Exception {
        Phone.display().setCurrent(new Form("other"));
        // Gives the MIDlet 300 ms to react to the change of Displayable before the test checks it.
        Thread.sleep(300);
    }

    private static void show(Displayable canvas) throws Exception {
        Phone.display().setCurrent(canvas);
        Thread.sleep(300);
    }

    @Test
    public void pausesWhileHiddenAndResumesWithLocaleAndRowsAnew() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        File calendar = Phone.calendar();
        Displayable canvas = Phone.start(calendar, "");
        assertEquals("Exit", ((Command) Phone.get(canvas, "exitCommand")).getLabel());
        hide();
        assertFalse(Phone.running(canvas));
        // Locale and calendar change only while the canvas is hidden, so the checks after show
        // prove both are read again on resume.
        Locale.setDefault(Locale.GERMAN);
        Phone.write(calendar, Phone.event(0, "00:10", "Back"));
        show(canvas);
        assertTrue(Phone.running(canvas));
        assertEquals("Beenden", ((Command) Phone.get(canvas, "exitCommand")).getLabel());
        assertEquals("00.10 Back", Phone.rows(canvas)[2]);
        Phone.stop();
    }

    @Test
    public void exitInThePhonesLanguageEndsLoopAndMIDlet() throws Exception {
        Locale.setDefault(Locale.GERMAN);
        final Displayable canvas = Phone.start(Phone.calendar(), "");
        Command exit = (Command) Phone.get(canvas, "exitCommand");
        assertEquals("Beenden", exit.getLabel());
        // Delivers the command through the emulator's display access, the path a real soft-key
        // press takes.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(exit, canvas);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A null thread field means the loop has ended.
                return Phone.get(canvas, "thread") == null;
            }
        });
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void colourTestModeMovesToTheNextThemeAtEachResume() throws Exception {
        Displayable canvas = Phone.start(Phone.calendar(), "COLORTEST: true\n");
        // In colour test mode the theme starts at 0 whatever the hour, unlike the hour-based theme
        // StartTest expects.
        assertEquals(0, Phone.get(canvas, "colorNum"));
        hide();
        show(canvas);
        assertEquals(1, Phone.get(canvas, "colorNum"));
        hide();
        show(canvas);
        assertEquals(2, Phone.get(canvas, "colorNum"));
        Phone.stop();
    }

    @Test
    public void aClosedFlipStopsTheClock() throws Exception {
        System.setProperty("com.sonyericsson.flipopen", "1");
        Displayable canvas = Phone.start(Phone.calendar(), "");
        assertTrue(Phone.running(canvas));
        System.setProperty("com.sonyericsson.flipopen", "0");
        // 300 ms for the loop to notice the closed flip; running then watches a further 600 ms for
        // frames.
        Thread.sleep(300);
        assertFalse(Phone.running(canvas));
        System.setProperty("com.sonyericsson.flipopen", "1");
        // Waits longer after reopening before checking that frames resume.
        Thread.sleep(600);
        assertTrue(Phone.running(canvas));
        Phone.stop();
    }
}
