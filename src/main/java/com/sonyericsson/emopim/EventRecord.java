/*
 * Plain holder for one event's title and its start and end times; the parent argument is not
 * stored.
 */
package com.sonyericsson.emopim;

public final class EventRecord {
    public String title;
    public long startTime;
    public long endTime;

    public EventRecord(ClockCanvas parent, long start, long end, String title) {
        startTime = start;
        endTime = end;
        this.title = title;
    }
}
