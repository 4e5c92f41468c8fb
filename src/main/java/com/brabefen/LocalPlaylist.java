package com.brabefen;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The v1 local playlist, which kept only video ids. It is only read by JsonUtils for migration.
 */
public class LocalPlaylist implements Serializable {
    private String title;
    private ArrayList<String> youtubeIds = new ArrayList<>();

    public LocalPlaylist() {
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getYoutubeIds() {
        return youtubeIds;
    }
}
