package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for FirebaseFirestore: one in-memory document store per process.
 * Documents are kept as plain maps (Timestamp for dates) by path, in the order first written.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final Random RANDOM = new Random();
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Timestamp.class, (JsonSerializer<Timestamp>) (t, type, c) -> new JsonPrimitive(t.toDate().getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, type, c) -> new Date(j.getAsLong()))
            .create();
    private final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();

    FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * Any path is accepted here, where Firestore throws unless a document path has an even number
     * of segments.
     */
    public DocumentReference document(String path) {
        return new DocumentReference(path);
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }

    synchronized Map<String, Object> read(String path) {
        return docs.get(path);
    }

    /** Stores data (a map or an object) at path; null deletes. Stored maps are never changed later. */
    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object data) {
        if (data == null) docs.remove(path);
        else docs.put(path, (Map<String, Object>) encode(data, new Date()));
    }

    /** The documents directly in a collection. */
    synchronized Map<String, Map<String, Object>> documents(String collection) {
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> doc : docs.entrySet())
            if (doc.getKey().lastIndexOf('/') == collection.length() && doc.getKey().startsWith(collection))
                found.put(doc.getKey(), doc.getValue());
        return found;
    }

    /** Sets the nested field names[0].names[1]... of an existing document; false if it is missing. */
    @SuppressWarnings("unchecked")
    synchronized boolean update(String path, String[] names, Object value) {
        if (!docs.containsKey(path)) return false;
        Date now = new Date();
        Map<String, Object> copy = (Map<String, Object>) encode(docs.get(path), now), at = copy;
        for (int k = 0; k < names.length - 1; k++) {
            if (!(at.get(names[k]) instanceof Map)) at.put(names[k], new LinkedHashMap<String, Object>());
            at = (Map<String, Object>) at.get(names[k]);
        }
        String last = names[names.length - 1];
        at.put(last, value instanceof FieldValue ? ((FieldValue) value).apply(at.get(last), now) : encode(value, now));
        docs.put(path, copy);
        return true;
    }

    /** A value as stored: maps, lists, String, Long, Double, Boolean, Timestamp; objects by their fields. */
    static Object encode(Object v, Date now) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Timestamp) return v;
        if (v instanceof Number)
            return v instanceof Double || v instanceof Float ? (Object) ((Number) v).doubleValue() : (Object) ((Number) v).longValue();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof FieldValue) return ((FieldValue) v).apply(null, now);
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) v) out.add(encode(o, now));
            return out;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (v instanceof Map) {
            // Keys are turned into strings here, where Firestore rejects maps whose keys are not
            // strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put(String.valueOf(e.getKey()), encode(e.getValue(), now));
            return out;
        }
        try {
            // Every non-static, non-transient field, private ones too, is written here, whereas
            // Firestore maps public fields and getters; an array becomes an empty map here, while
            // Firestore rejects it.
            for (Class<?> c = v.getClass(); c != Object.class; c = c.getSuperclass())
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()) || field.isSynthetic()) continue;
                    field.setAccessible(true);
                    Object fv = field.get(v);
                    if (fv == null && field.isAnnotationPresent(ServerTimestamp.class)) fv = now;
                    out.put(field.getName(), encode(fv, now));
                }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return out;
    }

    /** A new object of type from stored data. */
    static <T> T decode(Map<String, Object> data, Class<T> type) {
        // Decoding goes through Gson rather than Firestore's own class mapper, so Firestore
        // annotations such as @PropertyName are not honoured here.
        return GSON.fromJson(GSON.toJsonTree(data), type);
    }

    static String newId() {
        StringBuilder id = new StringBuilder();
        for (int k = 0; k < 20; k++)
            id.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(RANDOM.nextInt(62)));
        return id.toString();
    }

    /** A finished task; its listeners run on the main thread. */
    static <T> Task<T> done(T result) {
        return Tasks.forResult(result);
    }
}
