package com.brabefen;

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
        // Playlist pages stay fresh for 24 hours.
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.HOUR_OF_DAY, -24);

        com.google.firebase.firestore.c_2 topPlaylistQuery = com.google.firebase.firestore.n.f().a("top_playlists");
        // The filter is on playlist, page token (null for the first page) and createTimestamp
        // against the cutoff. topPlaylistQuery stays unfiltered for the cleanup in the listener.
        topPlaylistQuery.a("playlistId", playlistId)
                .a("pageToken", pageToken)
                .b("createTimestamp", cutoff.getTime())
                .a(1L)
                .a()
                .a(new PlaylistItemsListener(this, topPlaylistQuery));
    }

}
