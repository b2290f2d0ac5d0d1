/*
 * Orders Wi-Fi scan results by the absolute value of their dBm level, so the stronger signal sorts
 * first: -40 against -70 compares 40 with 70 and returns -1.
 */
package com.a.c.a.prefs;

import android.net.wifi.ScanResult;

import java.util.Comparator;

final class WifiSignalComparator implements Comparator<ScanResult> {

    @Override
    public int compare(ScanResult lhs, ScanResult rhs) {
        return compareLevel(lhs, rhs);
    }

    public final int compareLevel(ScanResult s1,
                                  ScanResult s2) {
        int sign1 = Math.abs(s1.level);
        int sign2 = Math.abs(s2.level);
        return sign1 > sign2 ? 1 : sign1 == sign2 ? 0 : -1;
    }

}
