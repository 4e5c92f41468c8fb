/*
 * Decides whether a cached top-videos document is fresh enough to answer the request or whether
 * YoutubeAdapter must fetch again. A failed read, a missing document, an unmappable document or
 * one older than CACHE_SEARCH_RESULTS_DAYS all lead to the same network call with retried false.
 * Only a fresh document reaches the callback directly, with a null page token and the caller's id.
 */
package com.brabefen;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.brabefen.cache.ChannelSongsCache;

import java.util.Calendar;

class ArtistTopVideosListener implements OnCompleteListener<DocumentSnapshot> {

    final ArtistTopVideosCacheTask task;

    ArtistTopVideosListener(final ArtistTopVideosCacheTask task){
        this.task = task;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {

        if (task.isSuccessful()) {
            if (task.getResult().exists()){
                ChannelSongsCache results = task.getResult().toObject(ChannelSongsCache.class);

                // Fresh means created no earlier than now minus 30 days. With the cutoff at 30
                // days ago, an entry 29 days old is served and one 31 days old is refetched. An
                // entry exactly at the cutoff still counts as fresh, because before() is false for
                // it.
                Calendar cutoff = Calendar.getInstance();
                cutoff.add(Calendar.DATE, -YoutubeAdapter.CACHE_SEARCH_RESULTS_DAYS);

                if (results != null && results.getCreateTimestamp() != null
                        && !results.getCreateTimestamp().before(cutoff.getTime()) ) {
                    this.task.callback.onResult(results.getResponse(), null, this.task.id);
                } else {
                    YoutubeAdapter.getChannelPopularVideosYoutube(this.task.channelId,
                            this.task.callback, this.task.id, false);
                }
            } else {
                YoutubeAdapter.getChannelPopularVideosYoutube(this.task.channelId,
                        this.task.callback, this.task.id, false);
            }
        } else {
            YoutubeAdapter.getChannelPopularVideosYoutube(this.task.channelId,
                    this.task.callback, this.task.id, false);
        }
    }

}
