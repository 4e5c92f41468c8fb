/*
 * Bundles three lists (local playlists, favorite playlists and favorite channels) into one
 * Firestore document with a server-assigned creation time. The three-argument constructor builds
 * the object for writing. On read, Firestore creates it through the empty constructor and restores
 * each list under the property name of its getter.
 */
package com.brabefen.cache;

import com.google.firebase.firestore.ServerTimestamp;
import com.brabefen.LocalPlaylistV2;
import com.brabefen.YoutubeChannelV2;
import com.brabefen.YoutubePlaylist;

import java.util.ArrayList;
import java.util.Date;

public class LibraryCache {

    @ServerTimestamp
    private Date createTimestamp;

    private ArrayList<LocalPlaylistV2> localPlaylists;

    private ArrayList<YoutubePlaylist> favoritePlaylists;

    private ArrayList<YoutubeChannelV2> favoriteChannels;

    public LibraryCache() {

    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public ArrayList<YoutubeChannelV2> getFavoriteChannels() {
        return favoriteChannels;
    }

    public ArrayList<YoutubePlaylist> getFavoritePlaylists() {
        return favoritePlaylists;
    }

    public ArrayList<LocalPlaylistV2> getLocalPlaylists() {
        return localPlaylists;
    }

    /**
     * Keeps the three lists as given without copying them; any of them may be null, and it is
     * stored that way.
     */
    public LibraryCache(ArrayList<LocalPlaylistV2> localPlaylists, ArrayList<YoutubePlaylist> favoritePlaylists, ArrayList<YoutubeChannelV2> favoriteChannels) {
        this.localPlaylists = localPlaylists;
        this.favoritePlaylists = favoritePlaylists;
        this.favoriteChannels = favoriteChannels;
    }
}
