package com.brabefen;

import com.google.firebase.firestore.b0;
import com.brabefen.cache.PlaylistSearchCache;

import java.util.Calendar;

/**
 * Serves cached playlist searches younger than CACHE_SEARCH_RESULTS_DAYS. Otherwise it fetches
 * from the backend.
 */
class SearchPlaylistsListener implements b.c.a.a.h.c_2<b0> {

    final SearchPlaylistsCacheTask task;

    SearchPlaylistsListener(final SearchPlaylistsCacheTask task){
        this.task = task;
    }

    @Override
    public void a(b.c.a.a.h.h<b0> task) {
        if (task.e()) {
            if (!task.b().isEmpty()) {
                com.google.firebase.firestore.i document = task.b().e().get(0);
                PlaylistSearchCache results = document.a(PlaylistSearchCache.class);

                // The check is strictly after, so an entry exactly at the cutoff counts as
                // expired.
                Calendar cutoff = Calendar.getInstance();
                cutoff.add(Calendar.DATE, -YoutubeAdapter.CACHE_SEARCH_RESULTS_DAYS);

                if (results != null && results.getCreateTimestamp() != null
                        && results.getCreateTimestamp().after(cutoff.getTime()) ) {
                    this.task.callback.onResult(results.getResponse(), null, this.task.id);
                } else {
                    // The stale entry is deleted before fetching, so the next write replaces it.
                    document.c().a();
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
