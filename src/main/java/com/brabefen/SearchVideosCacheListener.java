/*
 * Decides whether the first cached video-search document for the query and page token is recent
 * enough to return. A fresh, mappable document is served with the caller's id. An expired or
 * unmappable one is deleted and replaced by a network search with retried false. A failed query or
 * no match goes to the network without deleting anything.
 */
package com.brabefen;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.brabefen.cache.SongSearchCache;

import java.util.Calendar;

class SearchVideosCacheListener implements OnCompleteListener<QuerySnapshot> {

    final SearchVideosCacheTask task;

    SearchVideosCacheListener(SearchVideosCacheTask task){
        this.task = task;
    }

    @Override
    public void onComplete(Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            if (!task.getResult().isEmpty()) {
                DocumentSnapshot document = task.getResult().getDocuments().get(0);
                SongSearchCache results = document.toObject(SongSearchCache.class);

                Calendar cutoff = Calendar.getInstance();
                // An entry is fresh only if it was created strictly after now minus 30 days, so
                // one created exactly at the cutoff is refetched.
                cutoff.add(Calendar.DATE, -YoutubeAdapter.CACHE_SEARCH_RESULTS_DAYS);

                if (results != null && results.getCreateTimestamp() != null
                        && results.getCreateTimestamp().after(cutoff.getTime()) ) {
                    // Cached results are reported with null as the page token.
                    this.task.callback.onResult(results.getResponse(), null, this.task.id);
                } else {
                    // Drop the expired entry before fetching fresh results
                    document.getReference().delete();
                    YoutubeAdapter.searchVideosYoutube(this.task.query, this.task.pageToken,
                            this.task.callback, this.task.id, false);
                }
            } else {
                YoutubeAdapter.searchVideosYoutube(this.task.query, this.task.pageToken,
                        this.task.callback, this.task.id, false);
            }
        } else {
            YoutubeAdapter.searchVideosYoutube(this.task.query, this.task.pageToken,
                    this.task.callback, this.task.id, false);
        }
    }

}
