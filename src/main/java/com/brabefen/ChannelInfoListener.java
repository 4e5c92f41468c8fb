package com.brabefen;

import com.brabefen.cache.ChannelCache;

import java.util.Calendar;

/**
 * Returns cached channel info while it is fresh, otherwise calls the backend. Both paths use id 0.
 */
class ChannelInfoListener implements b.c.a.a.h.c_2<com.google.firebase.firestore.i> {

    final ChannelInfoCacheTask task;

    ChannelInfoListener(final ChannelInfoCacheTask task){
        this.task = task;
    }

    @Override
    public void a(b.c.a.a.h.h<com.google.firebase.firestore.i> task) {
        if (task.e()) {
            if (task.b().a()){
                ChannelCache results = task.b().a(ChannelCache.class);

                // The window is CACHE_SEARCH_RESULTS_DAYS. An entry exactly at the cutoff still
                // counts as fresh.
                Calendar cutoff = Calendar.getInstance();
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
            // A failed read is handled like a missing document.
            YoutubeAdapter.getChannelsInfoYoutube(this.task.channelId,
                    this.task.callback, 0, false);
        }
    }

}
