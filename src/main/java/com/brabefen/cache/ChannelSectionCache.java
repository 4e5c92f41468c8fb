/*
 * Stores a list of YoutubeChannelSection results in Firestore along with a server-assigned
 * creation time. Writes go through the constructor that takes the list, and reads go through the
 * empty one.
 */
package com.brabefen.cache;

import com.google.firebase.firestore.ServerTimestamp;
import com.brabefen.YoutubeChannelSection;

import java.util.ArrayList;
import java.util.Date;

public class ChannelSectionCache {
    /**
     * Null until the document is written, when Firestore replaces it with the server time.
     */
    @ServerTimestamp
    private Date createTimestamp;
    private ArrayList<YoutubeChannelSection> response;

    public ChannelSectionCache() {

    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public ArrayList<YoutubeChannelSection> getResponse() {
        return response;
    }

    public ChannelSectionCache(ArrayList<YoutubeChannelSection> response) {
        this.response = response;
    }
}
