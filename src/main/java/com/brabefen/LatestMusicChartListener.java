/*
 * Handles the cache query for one chart page. A hit is served with its stored next page token, and
 * a miss or failed query goes to the network through YoutubeAdapter with retried false. On a miss
 * for the first page, it also deletes every cached document of the region, of any page and age.
 * The network call starts right away and does not wait for that deletion.
 */
package com.brabefen;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.brabefen.cache.RegionSongsCache;

import java.util.List;

class LatestMusicChartListener implements OnCompleteListener<QuerySnapshot> {

    final LatestMusicChartCacheTask task;
    /**
     * Kept as the unfiltered collection so the cleanup can build a new query on the region alone.
     */
    final CollectionReference chartQuery;

    LatestMusicChartListener(final LatestMusicChartCacheTask task,
                             final CollectionReference chartQuery){
        this.task = task;
        this.chartQuery = chartQuery;
    }

    @Override
    public void onComplete(Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            if (!task.getResult().isEmpty()) {
                // The query has limit 1, so this loop runs at most once and the callback is called
                // at most once.
                for (DocumentSnapshot document : task.getResult().getDocuments()){
                    RegionSongsCache results = document.toObject(RegionSongsCache.class);

                    // A document that maps to null is treated like a miss and refetched.
                    if (results != null){
                        List<YoutubeSong> songs = results.getResponse();
                        this.task.callback.onResult(songs, results.getNextPageToken(), this.task.id);
                    }
                    else {
                        YoutubeAdapter.getLatestMusicChartYoutube(this.task.regionCode, this.task.callback,
                                this.task.pageToken, this.task.id, false);
                    }
                }
            } else {
                // No fresh first page: remove the stale entries of this region
                if (this.task.pageToken == null) {
                    this.chartQuery.whereEqualTo("regionCode", this.task.regionCode).get().addOnCompleteListener(new LatestMusicChartCleanup(this));
                }

                // A miss on a later page refetches without any cleanup.
                YoutubeAdapter.getLatestMusicChartYoutube(this.task.regionCode, this.task.callback,
                        this.task.pageToken, this.task.id, false);
            }
        } else {
            YoutubeAdapter.getLatestMusicChartYoutube(this.task.regionCode, this.task.callback,
                    this.task.pageToken, this.task.id, false);
        }
    }

}
