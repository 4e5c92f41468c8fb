package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for Firestore's Query.
 * Each filter or limit gives a new query; this one is left as it was.
 */
public class Query {
    final String path;
    final List<Object[]> filters;
    final long limit;

    Query(String path) {
        this(path, new ArrayList<Object[]>(), Long.MAX_VALUE);
    }

    private Query(String path, List<Object[]> filters, long limit) {
        this.path = path;
        this.filters = filters;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, false, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, true, value);
    }

    private Query where(String field, boolean greater, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, greater, FirebaseFirestore.encode(value, null)});
        return new Query(path, more, limit);
    }

    public Query limit(long limit) {
        return new Query(path, filters, limit);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> found = new ArrayList<>();
        // Results come in the order documents were first written, while Firestore orders them by
        // document ID by default.
        for (Map.Entry<String, Map<String, Object>> doc : FirebaseFirestore.getInstance().documents(path).entrySet())
            if (found.size() < limit && matches(doc.getValue()))
                found.add(new DocumentSnapshot(new DocumentReference(doc.getKey()), doc.getValue()));
        return FirebaseFirestore.done(new QuerySnapshot(found));
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            if (!data.containsKey(filter[0])) return false;
            Object v = data.get(filter[0]);
            // Objects.equals makes Long 1 miss Double 1.0, which Firestore counts as equal; a
            // dotted field name is one literal key here, not a nested path.
            if ((Boolean) filter[1] ? compare(v, filter[2]) <= 0 : !Objects.equals(v, filter[2])) return false;
        }
        return true;
    }

    /** Order of two stored values of one kind; 0 for values of different kinds. */
    private static int compare(Object a, Object b) {
        if (a instanceof com.google.firebase.Timestamp && b instanceof com.google.firebase.Timestamp)
            return ((com.google.firebase.Timestamp) a).toDate().compareTo(((com.google.firebase.Timestamp) b).toDate());
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }
}
