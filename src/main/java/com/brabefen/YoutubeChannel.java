/*
 * Serializable bean for a channel's id, title, two thumbnails and uploads playlist. It is built
 * empty through the no-argument constructor and filled through setters. Only thumbnailHigh has a
 * non-null default.
 */
package com.brabefen;

import java.io.Serializable;

/**
 * The v1 channel, still read from the channel info cache and from v1 favorite artists.
 */
public class YoutubeChannel implements Serializable {
    private String id;
    private String title;
    private String thumbnail;
    /**
     * Starts as an empty string, so getThumbnailHigh returns "" rather than null until it is set.
     * Every other field starts null.
     */
    private String thumbnailHigh = "";
    /**
     * Has a setter but no getter in this class.
     */
    private String uploadsPlaylist;

    public YoutubeChannel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getThumbnailHigh() {
        return thumbnailHigh;
    }

    public void setThumbnailHigh(String thumbnailHigh) {
        this.thumbnailHigh = thumbnailHigh;
    }

    public void setUploadsPlaylist(String uploadsPlaylist) {
        this.uploadsPlaylist = uploadsPlaylist;
    }
}
