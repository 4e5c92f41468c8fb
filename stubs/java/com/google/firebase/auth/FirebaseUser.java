package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for a signed-in Firebase user: keeps its ID token until a forced refresh makes a new one.
 */
public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString();
    private int tokenCount = 1;

    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // An unforced call never renews the token, whereas Firebase also fetches a new one when
        // the cached token has expired.
        if (forceRefresh) tokenCount++;
        return Tasks.forResult(new GetTokenResult("token-" + uid + "-" + tokenCount));
    }
}
