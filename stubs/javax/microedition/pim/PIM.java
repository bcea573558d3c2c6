/*
 * Stand-in for the phone's JSR-75 PIM API, which no package serves: only the members that
 * ClockCanvas calls. The calendar is a plain text file named by the system property
 * pim.calendar, read anew at each open (see EventList).
 */
package javax.microedition.pim;

import java.io.IOException;

public class PIM {
    public static final int EVENT_LIST = 2;
    public static final int READ_ONLY = 1;

    private static PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    /**
     * Type and mode are ignored, unlike JSR-75.
     */
    public EventList openPIMList(int pimListType, int mode) throws IOException {
        String path = System.getProperty("pim.calendar");
        if (path == null)
            throw new IOException("pim.calendar is not set");
        return new EventList(path);
    }
}
