/*
 * Keeps a running sum and count; getAverage divides them with long integer division.
 */
package util.stats.running.average;

/**
 * Mean of the values added since the last reset, in whole units (the remainder is dropped).
 */
public class RunningAverage {

    private long sum;
    private int count;

    public void add(long value) {
        sum += value;
        count++;
    }

    public void reset() {
        sum = 0;
        count = 0;
    }

    public int getCount() {
        return count;
    }

    /** 0 when nothing was added. */
    public long getAverage() {
        // Example: adding 3 and 4 gives 7 / 2 = 3; the division rounds toward zero, so a sum of -7
        // over 2 values gives -3.
        return count == 0 ? 0 : sum / count;
    }
}
