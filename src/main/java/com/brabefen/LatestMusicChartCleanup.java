package com.brabefen;

import com.google.firebase.firestore.b0;

/**
 * Deletes every document the region query returned.
 */
class LatestMusicChartCleanup implements b.c.a.a.h.c_2<b0> {

    LatestMusicChartCleanup(final LatestMusicChartListener listener){
    }

    @Override
    public void a(b.c.a.a.h.h<b0> task) {
        if (task.e() && !task.b().isEmpty()) {
            for (com.google.firebase.firestore.i document : task.b().e()) {
                document.c().a();
            }
        }
    }

}
