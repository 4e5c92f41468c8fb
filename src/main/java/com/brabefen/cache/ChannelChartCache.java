/*
 * Pairs a list of YoutubeChannelV2 entries with a week string supplied by the caller; unlike the
 * timestamped classes, it records no creation time.
 */
package com.brabefen.cache;

import com.brabefen.YoutubeChannelV2;

import java.util.ArrayList;

public class ChannelChartCache {
    private ArrayList<YoutubeChannelV2> chart;

    public ArrayList<YoutubeChannelV2> getChart() {
        return chart;
    }

    public String getWeek() {
        return week;
    }

    private String week;

    /**
     * Firestore needs this empty constructor to rebuild the object when reading a document.
     */
    public ChannelChartCache() {

    }

    public ChannelChartCache(ArrayList<YoutubeChannelV2> chart, String week) {
        this.chart = chart;
        this.week = week;
    }
}
