/*
 * Stores the songs returned for a search query with a server-set creation time. Unlike the
 * playlist and region song caches, it keeps only the page token and no next-page token.
 */
package com.brabefen.cache;

import com.google.firebase.firestore.ServerTimestamp;
import com.brabefen.YoutubeSong;

import java.util.Date;
import java.util.List;

public class SongSearchCache {
    @ServerTimestamp
    private Date createTimestamp;
    private String query;
    private String pageToken;
    private List<YoutubeSong> response;

    public SongSearchCache() {

    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public String getQuery() {
        return query;
    }

    public String getPageToken() {
        return pageToken;
    }

    public List<YoutubeSong> getResponse() {
        return response;
    }

    /**
     * Query comes first and page token second; both are Strings, so mixing them up compiles but
     * stores each value in the other's field.
     */
    public SongSearchCache(String query, String pageToken, List<YoutubeSong> response) {
        this.query = query;
        this.pageToken = pageToken;
        this.response = response;
    }
}
