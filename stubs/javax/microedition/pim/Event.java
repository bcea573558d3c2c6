/*
 * Stand-in for a JSR-75 calendar event: its start, end, summary and repeat rule.
 */
package javax.microedition.pim;

public class Event {
    public static final int END = 102;
    public static final int START = 106;
    public static final int SUMMARY = 107;

    private long start;
    private long end;
    private String summary;
    private RepeatRule repeat;

    Event(long start, long end, String summary, RepeatRule repeat) {
        this.start = start;
        this.end = end;
        this.summary = summary;
        this.repeat = repeat;
    }

    public long getDate(int field, int index) {
        return field == START ? start : end;
    }

    public RepeatRule getRepeat() {
        return repeat;
    }

    public int countValues(int field) {
        return field == SUMMARY && summary.length() == 0 ? 0 : 1;
    }

    /**
     * Ignores field and index; JSR-75 throws when no value sits at that index.
     */
    public String getString(int field, int index) {
        return summary;
    }
}
