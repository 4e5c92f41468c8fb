package com.brabefen;

import com.google.firebase.firestore.b0;
import com.brabefen.cache.RegionSongsCache;

import java.util.List;

/**
 * Reports a fresh cached chart page, or fetches from the backend. A missing first page also
 * triggers deletion of that region's older entries.
 */
class LatestMusicChartListener implements b.c.a.a.h.c_2<b0> {

    final LatestMusicChartCacheTask task;
    final com.google.firebase.firestore.c_2 chartQuery;

    LatestMusicChartListener(final LatestMusicChartCacheTask task,
                             final com.google.firebase.firestore.c_2 chartQuery){
        this.task = task;
        this.chartQuery = chartQuery;
    }

    @Override
    public void a(b.c.a.a.h.h<b0> task) {
        if (task.e()) {
            if (!task.b().isEmpty()) {
                // Limit 1 means this loop reports at most once.
                for (com.google.firebase.firestore.i document : task.b().e()){
                    RegionSongsCache results = document.a(RegionSongsCache.class);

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
                    // chartQuery is the unfiltered collection, so this matches every entry for the
                    // region, whatever its age or page token.
                    this.chartQuery.a("regionCode", this.task.regionCode).a().a(new LatestMusicChartCleanup(this));
                }

                YoutubeAdapter.getLatestMusicChartYoutube(this.task.regionCode, this.task.callback,
                        this.task.pageToken, this.task.id, false);
            }
        } else {
            // A failed read is handled like a miss.
            YoutubeAdapter.getLatestMusicChartYoutube(this.task.regionCode, this.task.callback,
                    this.task.pageToken, this.task.id, false);
        }
    }

}
