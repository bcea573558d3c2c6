/*
 * Stand-in for the JSR-75 event list: the events of the calendar file, one a line,
 * "start;end;summary[;DAILY|WEEKLY[;except date;...]]", with dates as yyyy-MM-dd HH:mm local time
 * and exception dates as yyyy-MM-dd. Blank lines are skipped.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Vector;

public class EventList {
    private Vector events = new Vector();

    EventList(String path) throws IOException {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path),
                "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().length() == 0)
                    continue;
                String[] f = line.split(";", -1);
                if (f.length < 3)
                    throw new IOException("start;end;summary expected: " + line);
                RepeatRule rule = null;
                if (f.length > 3) {
                    long[] except = new long[f.length - 4];
                    for (int i = 0; i < except.length; i++)
                        except[i] = day.parse(f[i + 4].trim()).getTime();
                    rule = new RepeatRule(f[3].trim().equals("WEEKLY") ? 7 : 1, except);
                }
                events.addElement(new Event(time.parse(f[0].trim()).getTime(),
                        time.parse(f[1].trim()).getTime(), f[2].trim(), rule));
            }
        } catch (ParseException e) {
            throw new IOException(e.getMessage());
        } finally {
            in.close();
        }
    }

    public Enumeration items() {
        return events.elements();
    }

    /**
     * Does nothing here, so items stays usable after close; a closed JSR-75 list throws
     * PIMException on later calls.
     */
    public void close() {
    }
}
