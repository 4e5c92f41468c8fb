/*
 * Records the playlists returned for a search, together with the query string and a server-set
 * creation time, as one Firestore document.
 */
package com.brabefen.cache;

import com.google.firebase.firestore.ServerTimestamp;
import com.brabefen.YoutubePlaylist;

import java.util.Date;
import java.util.List;

public class PlaylistSearchCache {
    @ServerTimestamp
    private Date createTimestamp;
    private String query;
    private List<YoutubePlaylist> response;

    public PlaylistSearchCache() {

    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public String getQuery() {
        return query;
    }

    public List<YoutubePlaylist> getResponse() {
        return response;
    }

    /**
     * The query is stored exactly as passed, and nothing here changes its case or whitespace.
     */
    public PlaylistSearchCache(String query, List<YoutubePlaylist> response) {
        this.query = query;
        this.response = response;
    }
}
