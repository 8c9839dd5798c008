/*
 * Holds one app's usage figures, set once by the constructor and read back through getters. Items
 * are ordered by their combined sent and received bytes.
 */
package com.selsavan.appusage;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class AppUsageItem implements Comparable<AppUsageItem> {
    private String m_ApplicationName;
    private Drawable m_ApplicationIcon;
    private int m_ApplicationUID;
    private String m_PackageName;
    private long m_TotalTxBytes;
    private long m_TotalRxBytes;
    /**
     * AppUsageAdapter divides each item's sent plus received bytes by this total to fill its
     * progress bar.
     */
    private long m_TotalUsed;

    public AppUsageItem(String applicationName, Drawable applicationIcon, int applicationUID, String packageName, long totalTxBytes, long totalRxBytes, long totalUsed) {
        m_ApplicationName = applicationName;
        m_ApplicationIcon = applicationIcon;
        m_ApplicationUID = applicationUID;
        m_PackageName = packageName;
        m_TotalTxBytes = totalTxBytes;
        m_TotalRxBytes = totalRxBytes;
        m_TotalUsed = totalUsed;
    }

    public String getApplicationName() {
        return m_ApplicationName;
    }

    public Drawable getApplicationIcon() {
        return m_ApplicationIcon;
    }

    public int getApplicationUID() {
        return m_ApplicationUID;
    }

    public String getPackageName() {
        return m_PackageName;
    }

    public long getTotalTxBytes() {
        return m_TotalTxBytes;
    }

    public long getTotalRxBytes() {
        return m_TotalRxBytes;
    }

    public long getTotalUsed() {
        return m_TotalUsed;
    }

    /**
     * Orders by descending tx plus rx: an item with 500 bytes compared with one of 300 returns -1,
     * so sorting puts the heavier user first, and equal totals return 0.
     */
    @Override
    public int compareTo(@NonNull AppUsageItem item) {
        if (getTotalTxBytes() + getTotalRxBytes() < item.getTotalTxBytes() + item.getTotalRxBytes())
            return 1;
        else if (getTotalTxBytes() + getTotalRxBytes() > item.getTotalTxBytes() + item.getTotalRxBytes())
            return -1;
        else
            return 0;
    }
}
