/*
 * Serializable bean for a channel in the v2 form. It holds an id, a page url, a title, avatar and
 * banner image urls, and the channel's videos as YoutubeSong objects. It is built empty and filled
 * through setters.
 */
package com.brabefen;

import java.io.Serializable;
import java.util.List;

public class YoutubeChannelV2 implements Serializable {
    private String id;
    private String url;
    private String title;
    private String avatarUrl;
    /**
     * bannerUrl is the only field that defaults to "", so a channel with no banner set returns an
     * empty string and not null.
     */
    private String bannerUrl = "";
    private List<YoutubeSong> videos;

    public YoutubeChannelV2() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public List<YoutubeSong> getVideos() {
        return videos;
    }

    /**
     * Stores the given list reference itself, so later changes made through the caller's list also
     * show through getVideos.
     */
    public void setVideos(List<YoutubeSong> videos) {
        this.videos = videos;
    }
}
