/*
 * Stand-in for a JSR-75 repeat rule: an event that comes back every day or every week, less its
 * exception dates.
 */
package javax.microedition.pim;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class RepeatRule {
    private int days;
    private long[] exceptDates;

    RepeatRule(int days, long[] exceptDates) {
        this.days = days;
        this.exceptDates = exceptDates;
    }

    // The start date and each repeat after it that fall between the two subset bounds.
    public Enumeration dates(long startDate, long subsetBeginning, long subsetEnding) {
        Vector dates = new Vector();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(startDate));
        while (cal.getTime().getTime() <= subsetEnding) {
            if (cal.getTime().getTime() >= subsetBeginning)
                dates.addElement(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, days);
        }
        return dates.elements();
    }

    public Enumeration getExceptDates() {
        Vector dates = new Vector();
        for (int i = 0; i < exceptDates.length; i++)
            dates.addElement(new Date(exceptDates[i]));
        return dates.elements();
    }
}
