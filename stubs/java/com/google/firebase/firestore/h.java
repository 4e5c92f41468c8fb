package com.google.firebase.firestore;

import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firestore's DocumentReference (real and short names as the app calls them).
 */
public class h {
    final String path;

    h(String path) {
        this.path = path;
    }

    public b.c.a.a.h.h<DocumentSnapshot> get() {
        return n.done(new DocumentSnapshot(this, n.f().read(path)));
    }

    /** get */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public b.c.a.a.h.h<i> b() {
        return (b.c.a.a.h.h) get();
    }

    public b.c.a.a.h.h<Void> set(Object data) {
        n.f().write(path, data);
        return n.done(null);
    }

    /** set */
    public b.c.a.a.h.h<Void> a(Object data) {
        return set(data);
    }

    /** update of one field path; fails when the document does not exist */
    public b.c.a.a.h.h<Void> a(l field, Object value) {
        if (n.f().update(path, field.names, value)) return n.done(null);
        return new b.c.a.a.h.h<>(Tasks.<Void>forException(new IllegalStateException("NOT_FOUND: " + path)));
    }

    /** delete */
    public b.c.a.a.h.h<Void> a() {
        n.f().write(path, null);
        return n.done(null);
    }
}
