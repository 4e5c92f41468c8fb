/*
 * Serializable bean for a playlist: its id, title, description, item count and a normal and a high
 * thumbnail, built empty and filled through setters.
 */
package com.brabefen;

import java.io.Serializable;

public class YoutubePlaylist implements Serializable {
    /**
     * Holds whatever identifier the caller sets. The tests put a full playlist URL here.
     */
    private String playlistId;
    private String title;
    private String description;
    private int itemCount;
    private String thumbnail;
    /**
     * Defaults to "", so getThumbnailHigh returns null only if null is set explicitly.
     */
    private String thumbnailHigh = "";

    public YoutubePlaylist() {
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Description and item count have setters but no getters in this class.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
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
}
