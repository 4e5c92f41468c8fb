/*
 * Resolves the cached lookup for one playlist page. A hit is returned with its stored next page
 * token and the caller's id. A miss, a failed query or an unmappable document refetches through
 * YoutubeAdapter with retried false and the original shouldCache. A miss on the first page also
 * deletes every cached page of this playlist, and that deletion runs alongside the refetch rather
 * than before it.
 */
package com.brabefen;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.brabefen.cache.PlaylistSongsCache;

import java.util.List;

class PlaylistItemsListener implements OnCompleteListener<QuerySnapshot> {

    final PlaylistItemsCacheTask task;
    /**
     * Kept as the unfiltered collection so the cleanup can query on playlist id alone, ignoring
     * page token and age.
     */
    final CollectionReference query;

    PlaylistItemsListener(final PlaylistItemsCacheTask task,
                          final CollectionReference query) {
        this.task = task;
        this.query = query;
    }

    @Override
    public void onComplete(Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            if (!task.getResult().isEmpty()) {
                // The query's limit 1 allows at most one document, so the callback is called at
                // most once.
                for (DocumentSnapshot document : task.getResult().getDocuments()){
                    PlaylistSongsCache results = document.toObject(PlaylistSongsCache.class);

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
                    // Only a first-page miss triggers cleanup, and it removes every cached page of
                    // the playlist, including pages stored under other tokens. Misses on later
                    // pages do not clean up.
                    this.query.whereEqualTo("playlistId", this.task.playlistId).get().addOnCompleteListener(new PlaylistItemsCleanup(this));
                }

                YoutubeAdapter.getPlaylistItemsYoutube(this.task.playlistId, this.task.callback,
                        this.task.pageToken, this.task.shouldCache, this.task.id, false);
            }
        } else {
            YoutubeAdapter.getPlaylistItemsYoutube(this.task.playlistId, this.task.callback,
                    this.task.pageToken, this.task.shouldCache, this.task.id, false);
        }
    }

}
