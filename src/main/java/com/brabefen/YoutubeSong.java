/*
 * Serializable bean for one video: its url, channel url and title, its own title, two thumbnails,
 * and duration and view count. Duration and view count are kept as display strings. setDuration
 * turns seconds into clock text through formatDuration, and setViewCount turns a count into
 * decimal text. Each setter maps missing input back to the sentinel its field starts with.
 */
package com.brabefen;

import java.io.Serializable;
import java.util.Locale;

public class YoutubeSong implements Serializable {
    private String url;
    private String channelUrl;
    private String channelTitle;
    private String title;
    private String thumbnail;
    private String thumbnailHigh;
    /**
     * Kept as the text the lists show: "" for an unknown duration and "-1" for an unknown view
     * count, which hide their fields.
     */
    private String duration = "";
    private String viewCount = "-1";

    public YoutubeSong() {
    }

    /**
     * Hours are shown only when there are any: "3:05" or "1:02:03".
     */
    public static String formatDuration(int hour, int minute, int second) {
        // Any hour above zero picks the three-part form. Zero or negative hours use
        // minutes:seconds, where minutes are not zero-padded: 3 minutes 5 seconds gives "3:05".
        if (hour > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%d:%02d", minute, second);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setThumbnailHigh(String thumbnailHigh) {
        this.thumbnailHigh = thumbnailHigh;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Seconds; null or negative means unknown.
     */
    public void setDuration(Long duration) {
        if (duration == null || duration < 0) {
            this.duration = "";
        } else {
            // Splits the seconds into parts. For 3725: hour is 3725 / 3600 = 1, minute is 3725 %
            // 3600 / 60 = 2, second is 3725 % 60 = 5, giving "1:02:05". For 185 the hour is 0,
            // which gives "3:05".
            this.duration = formatDuration((int) (duration / 3600), (int) (duration % 3600 / 60), (int) (duration % 60));
        }
    }

    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(Long viewCount) {
        // Null becomes the "-1" sentinel. Any other Long, negative or not, is stored as its
        // decimal text unchanged.
        this.viewCount = viewCount == null ? "-1" : String.valueOf(viewCount);
    }
}
