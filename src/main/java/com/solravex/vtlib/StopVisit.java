/*
 * Immutable record of one visit: the three public final fields are set only by the constructor,
 * which accepts any stopId, time or type without checks.
 */
package com.solravex.vtlib;

/**
 * A vehicle's visit to a stop: which stop, when (ms since the epoch) and the record type
 * ("tt": 1 = entry, 2 = exit).
 */
public class StopVisit {

    public final String stopId;
    public final long timeMillis;
    public final int visitType;

    public StopVisit(String stopId, long timeMillis, int visitType) {
        this.stopId = stopId;
        this.timeMillis = timeMillis;
        this.visitType = visitType;
    }
}
