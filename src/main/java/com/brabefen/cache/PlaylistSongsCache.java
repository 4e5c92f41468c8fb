/*
 * Holds one page of songs for a playlist. Alongside the songs it keeps the playlist id, a page
 * token, a next-page token and a server-set creation time, so the page can be read back from
 * Firestore as one document through the empty constructor.
 */
package com.brabefen.cache;

import com.google.firebase.firestore.ServerTimestamp;
import com.brabefen.YoutubeSong;

import java.util.Date;
import java.util.List;

public class PlaylistSongsCache {
    @ServerTimestamp
    private Date createTimestamp;

    private String playlistId;
    private String pageToken;
    private String nextPageToken;
    private List<YoutubeSong> response;

    public PlaylistSongsCache() {
    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public String getPageToken() {
        return pageToken;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public List<YoutubeSong> getResponse() {
        return response;
    }

    /**
     * The arguments run id, page token, next-page token, list; swapping the two token Strings
     * still compiles but stores each token in the other's field.
     */
    public PlaylistSongsCache(String playlistId, String pageToken, String nextPageToken, List<YoutubeSong> response) {
        this.playlistId = playlistId;
        this.pageToken = pageToken;
        this.nextPageToken = nextPageToken;
        this.response = response;
    }
}
