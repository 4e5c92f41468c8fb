/*
 * Deletes every document in the query result it receives, which PlaylistItemsListener limits to
 * one playlist id. A failed or empty query removes nothing, and deletes are started without
 * waiting for their outcome.
 */
package com.brabefen;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

class PlaylistItemsCleanup implements OnCompleteListener<QuerySnapshot> {

    PlaylistItemsCleanup(final PlaylistItemsListener listener){
    }

    @Override
    public void onComplete(Task<QuerySnapshot> task) {
        if (task.isSuccessful() && !task.getResult().isEmpty()) {
            for (DocumentSnapshot document : task.getResult().getDocuments()) {
                document.getReference().delete();
            }
        }
    }

}
