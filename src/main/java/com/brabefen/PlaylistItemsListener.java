package com.brabefen;

import com.google.firebase.firestore.b0;
import com.brabefen.cache.PlaylistSongsCache;

import java.util.List;

/**
 * Reports a fresh cached playlist page, or fetches it. A missing first page also triggers deletion
 * of that playlist's older entries.
 */
class PlaylistItemsListener implements b.c.a.a.h.c_2<b0> {

    final PlaylistItemsCacheTask task;
    final com.google.firebase.firestore.c_2 query;

    PlaylistItemsListener(final PlaylistItemsCacheTask task,
                          final com.google.firebase.firestore.c_2 query) {
        this.task = task;
        this.query = query;
    }

    @Override
    public void a(b.c.a.a.h.h<b0> task) {
        if (task.e()) {
            if (!task.b().isEmpty()) {
                // Limit 1 means this loop reports at most once.
                for (com.google.firebase.firestore.i document : task.b().e()){
                    PlaylistSongsCache results = document.a(PlaylistSongsCache.class);

                    if (results != null){
                        List<YoutubeSong> songs = results.getResponse();
                        this.task.callback.onResult(songs, results.getNextPageToken(), this.task.id);
                    }
                    else {
                        YoutubeAdapter.getPlaylistItemsYoutube(this.task.playlistId, this.task.callback,
                                this.task.pageToken, this.task.shouldCache, this.task.id, false);
                    }
                }
            } else {
                // No fresh first page: remove the stale entries of this playlist
                if (this.task.pageToken == null) {
                    // query is the unfiltered collection, so this matches every entry of the
                    // playlist, whatever its age or page token.
                    this.query.a("playlistId", this.task.playlistId).a().a(new PlaylistItemsCleanup(this));
                }

                YoutubeAdapter.getPlaylistItemsYoutube(this.task.playlistId, this.task.callback,
                        this.task.pageToken, this.task.shouldCache, this.task.id, false);
            }
        } else {
            // A failed read is handled like a miss.
            YoutubeAdapter.getPlaylistItemsYoutube(this.task.playlistId, this.task.callback,
                    this.task.pageToken, this.task.shouldCache, this.task.id, false);
        }
    }

}
