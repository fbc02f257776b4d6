package org.britenor.plugin.indexer.searches.timeranges;

import org.joda.time.DateTime;

/**
 * The time range a search covers, both ends included.
 */
public class TimeRange {
    private final DateTime from;
    private final DateTime to;

    public TimeRange(DateTime from, DateTime to) {
        this.from = from;
        this.to = to;
    }

    public DateTime getFrom() {
        return from;
    }

    public DateTime getTo() {
        return to;
    }
}
