package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for Firestore's Query / CollectionReference (short names as the app calls them).
 * Each filter or limit gives a new query; this one is left as it was.
 */
public class c_2 {
    final String path;
    final List<Object[]> filters;
    final long limit;

    c_2(String path) {
        this(path, new ArrayList<Object[]>(), Long.MAX_VALUE);
    }

    private c_2(String path, List<Object[]> filters, long limit) {
        this.path = path;
        this.filters = filters;
        this.limit = limit;
    }

    public h document(String id) {
        return new h(path + "/" + id);
    }

    /** whereEqualTo */
    public c_2 a(String field, Object value) {
        return where(field, false, value);
    }

    /** whereGreaterThan */
    public c_2 b(String field, Object value) {
        return where(field, true, value);
    }

    private c_2 where(String field, boolean greater, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, greater, n.encode(value, null)});
        return new c_2(path, more, limit);
    }

    /** limit */
    public c_2 a(long limit) {
        return new c_2(path, filters, limit);
    }

    /** get */
    public b.c.a.a.h.h<b0> a() {
        List<i> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : n.f().documents(path).entrySet())
            if (found.size() < limit && matches(doc.getValue()))
                found.add(new DocumentSnapshot(new h(doc.getKey()), doc.getValue()));
        return n.done(new b0(found));
    }

    /** add, under a new id */
    public b.c.a.a.h.h<h> a(Object data) {
        h ref = document(n.newId());
        ref.set(data);
        return n.done(ref);
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            if (!data.containsKey(filter[0])) return false;
            Object v = data.get(filter[0]);
            if ((Boolean) filter[1] ? compare(v, filter[2]) <= 0 : !Objects.equals(v, filter[2])) return false;
        }
        return true;
    }

    /** Order of two stored values of one kind; 0 for values of different kinds. */
    private static int compare(Object a, Object b) {
        if (a instanceof com.google.firebase.Timestamp && b instanceof com.google.firebase.Timestamp)
            return ((com.google.firebase.Timestamp) a).l().compareTo(((com.google.firebase.Timestamp) b).l());
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }
}
