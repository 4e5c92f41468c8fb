/*
 * Serves a cached playlist search when the first matching document is less than
 * CACHE_SEARCH_RESULTS_DAYS old. An expired or unmappable document is deleted, and the search goes
 * to the network with retried false. A failed query or no match also goes to the network, without
 * deleting anything.
 */
package com.brabefen;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.brabefen.cache.PlaylistSearchCache;

import java.util.Calendar;

class SearchPlaylistsListener implements OnCompleteListener<QuerySnapshot> {

    final SearchPlaylistsCacheTask task;

    SearchPlaylistsListener(final SearchPlaylistsCacheTask task){
        this.task = task;
    }

    @Override
    public void onComplete(Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            if (!task.getResult().isEmpty()) {
                DocumentSnapshot document = task.getResult().getDocuments().get(0);
                PlaylistSearchCache results = document.toObject(PlaylistSearchCache.class);

                Calendar cutoff = Calendar.getInstance();
                // The check uses after(), so an entry created exactly 30 days ago counts as
                // expired. With the cutoff at that instant, after() is false, whereas the channel
                // caches use !before() and would keep it.
                cutoff.add(Calendar.DATE, -YoutubeAdapter.CACHE_SEARCH_RESULTS_DAYS);

                if (results != null && results.getCreateTimestamp() != null
                        && results.getCreateTimestamp().after(cutoff.getTime()) ) {
                    this.task.callback.onResult(results.getResponse(), null, this.task.id);
                } else {
                    // The delete is started and not awaited; the network search begins at once.
                    document.getReference().delete();
                    YoutubeAdapter.searchPlaylistsYoutube(this.task.query, this.task.callback,
                            this.task.id, false);
                }
            } else {
                YoutubeAdapter.searchPlaylistsYoutube(this.task.query, this.task.callback,
                        this.task.id, false);
            }
        } else {
            YoutubeAdapter.searchPlaylistsYoutube(this.task.query, this.task.callback, this.task.id,
                    false);
        }
    }

}
