/*
 * Serves cached featured categories when the document is less than a day old, and otherwise starts
 * FeaturedCategoriesFetchTask through YoutubeAdapter with retried false. A failed read, a missing
 * document, and an unmappable or stale one all take that same fallback. Cached results are
 * reported with id 0 and no page token.
 */
package com.brabefen;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.brabefen.cache.ChannelSectionCache;

import java.util.Calendar;

class FeaturedCategoriesListener implements OnCompleteListener<DocumentSnapshot> {

    final FeaturedCategoriesCacheTask task;

    FeaturedCategoriesListener(final FeaturedCategoriesCacheTask task){
        this.task = task;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            if (task.getResult().exists()){
                ChannelSectionCache results = task.getResult().toObject(ChannelSectionCache.class);

                Calendar cutoff = Calendar.getInstance();
                // This cache uses a 24-hour window instead of CACHE_SEARCH_RESULTS_DAYS. At noon
                // the cutoff is noon of the previous day, and an entry created exactly then is
                // still served, because before() is false for it.
                cutoff.add(Calendar.HOUR_OF_DAY, -24);

                if (results != null && results.getCreateTimestamp() != null
                        && !results.getCreateTimestamp().before(cutoff.getTime()) ) {
                    this.task.callback.onResult(results.getResponse(), null, 0);
                } else {
                    YoutubeAdapter.getFeaturedPlaylistCategoriesYoutube(this.task.callback,
                            this.task.country, false);
                }
            } else {
                YoutubeAdapter.getFeaturedPlaylistCategoriesYoutube(this.task.callback,
                        this.task.country, false);
            }
        } else {
            YoutubeAdapter.getFeaturedPlaylistCategoriesYoutube(this.task.callback,
                    this.task.country, false);
        }
    }

}
