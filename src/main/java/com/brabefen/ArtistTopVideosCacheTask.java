/*
 * After sign-in completes, reads the cached top videos for one channel from the artist_top_videos
 * document named by channelId. It passes the snapshot to ArtistTopVideosListener, which either
 * serves it or falls back to a network fetch; channelId, callback and id are carried through
 * unchanged for that listener.
 */
package com.brabefen;

import com.google.firebase.firestore.FirebaseFirestore;

final class ArtistTopVideosCacheTask implements FirebaseAuthHelper.SignInCallback {

    final YoutubeAdapter.ResultCallback callback;
    final String channelId;
    final int id;

    ArtistTopVideosCacheTask(final String channelId, final YoutubeAdapter.ResultCallback callback,
                             final int id){
        this.channelId = channelId;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void onComplete(){
        FirebaseFirestore.getInstance()
                .document("artist_top_videos/" + channelId)
                .get()
                .addOnCompleteListener(new ArtistTopVideosListener(this));
    }

}
