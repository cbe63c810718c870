/*
 * Stand-in for the Adjust SDK (an attribution service that reports to its own servers): instead of
 * sending, trackAdRevenue prints each event and keeps it in trackedAdRevenues.
 */
package com.adjust.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    public static final List<AdjustAdRevenue> trackedAdRevenues = new CopyOnWriteArrayList<>();

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        trackedAdRevenues.add(adRevenue);
        System.out.println("Adjust.trackAdRevenue " + adRevenue);
    }
}
