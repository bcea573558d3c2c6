/*
 * Runs a ClockCanvas under the MIDlet lifecycle, forwarding pause, stop and resume to it; each
 * forward is skipped until startApp has made the canvas.
 */
package com.sonyericsson.emopim;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EmoPIM extends MIDlet {
    private ClockCanvas mainScreen = null;
    private Display display;
    private boolean started;

    public EmoPIM() {
        started = false;
    }

    protected void destroyApp(boolean unconditional) {
        if (mainScreen != null) {
            mainScreen.stop();
        }
    }

    protected void pauseApp() {
        if (mainScreen != null) {
            mainScreen.pause();
        }
    }

    protected final void updateDisplay() {
        if (mainScreen != null) {
            mainScreen.resume();
        }
    }

    protected void startApp() {
        // The platform calls startApp again after a pause, so this flag keeps one canvas and
        // display across resumes.
        if (!started) {
            mainScreen = new ClockCanvas(this);
            display = Display.getDisplay(this);
            display.setCurrent(mainScreen);
            started = true;
        }
    }
}
