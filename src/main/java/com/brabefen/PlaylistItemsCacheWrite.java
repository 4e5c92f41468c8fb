/*
 * After sign-in, adds a PlaylistSongsCache document to top_playlists with the playlist id, the
 * request's page token, the next page token and the songs; the first two are the fields
 * PlaylistItemsCacheTask filters on. Each write adds a new document, and the write is created only
 * when shouldCache is true.
 */
package com.brabefen;

import com.google.firebase.firestore.FirebaseFirestore;
import com.brabefen.cache.PlaylistSongsCache;

import java.util.List;

class PlaylistItemsCacheWrite implements FirebaseAuthHelper.SignInCallback {

    final PlaylistItemsResponse response;
    final String nextPageToken;
    final List songs;

    PlaylistItemsCacheWrite(final PlaylistItemsResponse response,
                            final String nextPageToken, final List songs){
        this.response = response;
        this.nextPageToken = nextPageToken;
        this.songs = songs;
    }

    @Override
    public void onComplete(){
        PlaylistSongsCache playlistSongs = new PlaylistSongsCache(response.fetcher.playlistId,
                response.fetcher.pageToken, nextPageToken, songs);
        FirebaseFirestore.getInstance()
                .collection("top_playlists")
                .add(playlistSongs);
    }

}
