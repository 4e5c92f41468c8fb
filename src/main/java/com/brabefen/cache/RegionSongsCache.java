/*
 * Holds one page of songs for a region code, with a page token, a next-page token and a server-set
 * creation time, stored as a single Firestore document and read back through the empty
 * constructor.
 */
package com.brabefen.cache;

import com.google.firebase.firestore.ServerTimestamp;
import com.brabefen.YoutubeSong;

import java.util.Date;
import java.util.List;

public class RegionSongsCache {
    @ServerTimestamp
    private Date createTimestamp;
    private String regionCode;
    private String pageToken;
    private String nextPageToken;

    private List<YoutubeSong> response;

    public RegionSongsCache() {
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

    public String getRegionCode() {
        return regionCode;
    }

    public List<YoutubeSong> getResponse() {
        return response;
    }

    /**
     * The arguments run region code, page token, next-page token, list; since all three are
     * Strings, a wrong order compiles silently.
     */
    public RegionSongsCache(String regionCode, String pageToken, String nextPageToken, List<YoutubeSong> response) {
        this.regionCode = regionCode;
        this.pageToken = pageToken;
        this.nextPageToken = nextPageToken;
        this.response = response;
    }
}
