package com.google.firebase.firestore;

/**
 * Stand-in for FirebaseFirestore under its real names; the store itself is n, the same object.
 */
public class FirebaseFirestore extends n {
    FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return (FirebaseFirestore) f();
    }

    public c_2 collection(String path) {
        return a(path);
    }
}
