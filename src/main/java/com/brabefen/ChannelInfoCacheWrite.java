/*
 * After sign-in, stores the channel list as a ChannelCache in the artist_info document keyed by
 * the first channel's id, which is the document ChannelInfoCacheTask reads. The list must hold at
 * least one element.
 */
package com.brabefen;

import com.google.firebase.firestore.FirebaseFirestore;
import com.brabefen.cache.ChannelCache;

import java.util.ArrayList;

class ChannelInfoCacheWrite implements FirebaseAuthHelper.SignInCallback {

    final ArrayList channels;

    ChannelInfoCacheWrite(final ChannelsInfoResponse response, final ArrayList channels){
        this.channels =channels;
    }

    @Override
    public void onComplete(){
        FirebaseFirestore.getInstance()
                .document("artist_info/" + ((YoutubeChannel)channels.get(0)).getId())
                .set(new ChannelCache(channels));
    }

}
