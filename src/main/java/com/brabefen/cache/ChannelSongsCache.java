/*
 * Keeps a list of YoutubeSong results together with a channel id string and a server-set creation
 * time, all as one Firestore document.
 */
package com.brabefen.cache;

import com.google.firebase.firestore.ServerTimestamp;
import com.brabefen.YoutubeSong;

import java.util.Date;
import java.util.List;

public class ChannelSongsCache {

    /**
     * Firestore fills this from the server clock when it writes a null value, so
     * getCreateTimestamp returns null on an object that has not been written and read back.
     */
    @ServerTimestamp
    private Date createTimestamp;

    private String channelId;
    private List<YoutubeSong> response;

    public ChannelSongsCache() {
    }

    public String getChannelId() {
        return channelId;
    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public List<YoutubeSong> getResponse() {
        return response;
    }

    public ChannelSongsCache(String channelId, List<YoutubeSong> response) {
        this.channelId = channelId;
        this.response = response;
    }

}
