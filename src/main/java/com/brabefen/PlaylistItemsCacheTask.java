/*
 * After sign-in, looks up top_playlists for a page of this playlist cached in the last 24 hours
 * under the same page token. PlaylistItemsListener then serves it or refetches. shouldCache is
 * carried along only so that a refetch knows whether to store its result.
 */
package com.brabefen;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;

final class PlaylistItemsCacheTask implements FirebaseAuthHelper.SignInCallback {

    final YoutubeAdapter.ResultCallback callback;
    final String playlistId;
    final String pageToken;
    final int id;
    final boolean shouldCache;

    PlaylistItemsCacheTask(final String playlistId, final String pageToken,
                             final YoutubeAdapter.ResultCallback callback, final boolean shouldCache,
                             final int id){
        this.playlistId = playlistId;
        this.pageToken = pageToken;
        this.callback = callback;
        this.shouldCache = shouldCache;
        this.id = id;
    }

    @Override
    public void onComplete(){
        Calendar cutoff = Calendar.getInstance();
        // Entries must be created strictly after now minus 24 hours, so an entry exactly 24 hours
        // old no longer matches.
        cutoff.add(Calendar.HOUR_OF_DAY, -24);

        CollectionReference topPlaylistQuery = FirebaseFirestore.getInstance().collection("top_playlists");
        // With limit 1, if several fresh copies of the same page exist, the query returns just one
        // of them.
        topPlaylistQuery.whereEqualTo("playlistId", playlistId)
                .whereEqualTo("pageToken", pageToken)
                .whereGreaterThan("createTimestamp", cutoff.getTime())
                .limit(1L)
                .get()
                .addOnCompleteListener(new PlaylistItemsListener(this, topPlaylistQuery));
    }

}
