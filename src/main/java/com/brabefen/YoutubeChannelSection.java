/*
 * Serializable holder of a section id and its list of playlists, filled through setters only,
 * since the class declares no getters.
 */
package com.brabefen;

import java.io.Serializable;
import java.util.List;

public class YoutubeChannelSection implements Serializable {
    private String id;
    private List<YoutubePlaylist> playlists;

    public YoutubeChannelSection() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPlaylists(List<YoutubePlaylist> playlists) {
        this.playlists = playlists;
    }
}
