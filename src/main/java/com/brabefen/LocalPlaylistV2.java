package com.brabefen;

import java.io.Serializable;
import java.util.ArrayList;

public class LocalPlaylistV2 implements Serializable {
    private String title;
    private ArrayList<YoutubeSong> videos = new ArrayList<>();

    public LocalPlaylistV2() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<YoutubeSong> getVideos() {
        return videos;
    }
}
