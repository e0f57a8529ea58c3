/*
 * Counts successful and failed actions of a run as two ints that addGood and addBad raise by one;
 * noBad is true while no failure has been counted.
 */
package org.ellaria.common.cli.objects;

/**
 * Successful and failed actions of a run.
 */
public class TrackingCounts {
    protected int good;
    protected int bad;

    public boolean noBad() {
        return bad == 0;
    }

    public void addGood() {
        good++;
    }

    public void addBad() {
        bad++;
    }

    public int getGood() {
        return good;
    }

    public int getBad() {
        return bad;
    }
}
