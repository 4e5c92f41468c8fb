/*
 * Serves channel info from the cached ChannelCache when it is recent, and otherwise asks
 * YoutubeAdapter for a fresh network lookup with retried false. It reports id 0 both for cached
 * results and for the fallback, since ChannelInfoCacheTask carries no id.
 */
package com.brabefen;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.brabefen.cache.ChannelCache;

import java.util.Calendar;

class ChannelInfoListener implements OnCompleteListener<DocumentSnapshot> {

    final ChannelInfoCacheTask task;

    ChannelInfoListener(final ChannelInfoCacheTask task){
        this.task = task;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            if (task.getResult().exists()){
                ChannelCache results = task.getResult().toObject(ChannelCache.class);

                Calendar cutoff = Calendar.getInstance();
                // Uses the same 30-day window as the artist top-videos cache: an entry created
                // after the cutoff, or exactly on it, is served, and an older one is refetched.
                cutoff.add(Calendar.DATE, -YoutubeAdapter.CACHE_SEARCH_RESULTS_DAYS);

                if (results != null && results.getCreateTimestamp() != null
                        && !results.getCreateTimestamp().before(cutoff.getTime()) ) {
                    this.task.callback.onResult(results.getResponse(), null, 0);
                } else {
                    YoutubeAdapter.getChannelsInfoYoutube(this.task.channelId,
                            this.task.callback, 0, false);
                }
            } else {
                YoutubeAdapter.getChannelsInfoYoutube(this.task.channelId,
                        this.task.callback, 0, false);
            }
        } else {
            YoutubeAdapter.getChannelsInfoYoutube(this.task.channelId,
                    this.task.callback, 0, false);
        }
    }

}
