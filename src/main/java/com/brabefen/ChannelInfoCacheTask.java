/*
 * Once sign-in completes, reads the cached info for one channel from the artist_info document
 * named by channelId. It passes the result to ChannelInfoListener, which chooses between serving
 * it and a network fetch.
 */
package com.brabefen;

import com.google.firebase.firestore.FirebaseFirestore;

final class ChannelInfoCacheTask implements FirebaseAuthHelper.SignInCallback {

    final String channelId;
    final YoutubeAdapter.ResultCallback callback;

    ChannelInfoCacheTask(final String channelId, final YoutubeAdapter.ResultCallback callback){
        this.channelId = channelId;
        this.callback = callback;
    }

    @Override
    public void onComplete(){
        FirebaseFirestore.getInstance()
                .document("artist_info/" + channelId)
                .get()
                .addOnCompleteListener(new ChannelInfoListener(this));
    }

}
