/*
 * Wraps a list of YoutubeChannel results for storage as a Firestore document, with a creation time
 * that the server fills in when the document is written.
 */
package com.brabefen.cache;

import com.google.firebase.firestore.ServerTimestamp;
import com.brabefen.YoutubeChannel;

import java.util.ArrayList;
import java.util.Date;

public class ChannelCache {
    /**
     * Left null by both constructors, so Firestore puts the server time here on write.
     */
    @ServerTimestamp
    private Date createTimestamp;
    private ArrayList<YoutubeChannel> response;

    public ChannelCache() {

    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public ArrayList<YoutubeChannel> getResponse() {
        return response;
    }

    public ChannelCache(ArrayList<YoutubeChannel> response) {
        this.response = response;
    }
}
