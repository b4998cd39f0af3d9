package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Firebase Realtime Database stand-in: a read of the children under a path, ordered by
 * key or by a child's value, cut at an end key and limited to the last ones.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final String endAtKey;
    private final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, String endAtKey, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.endAtKey = endAtKey;
        this.limitToLast = limitToLast;
    }

    /**
     * Replaces any earlier order; Firebase throws when a query is given a second order-by.
     */
    public Query orderByKey() {
        return new Query(database, path, null, endAtKey, limitToLast);
    }

    /**
     * Replaces any earlier order as well, where Firebase throws on a second order-by.
     */
    public Query orderByChild(String child) {
        return new Query(database, path, child, endAtKey, limitToLast);
    }

    public Query endAt(String key) {
        if (key == null) throw new IllegalArgumentException("endAt(null)");
        return new Query(database, path, orderByChild, key, limitToLast);
    }

    /**
     * A limit of zero or less means no limit here; Firebase throws for it, and for a second limit
     * on the same query.
     */
    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, endAtKey, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }

    @SuppressWarnings("unchecked")
    DataSnapshot evaluate() {
        Object value = database.read(path);
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        if (!(value instanceof Map) || (orderByChild == null && endAtKey == null && limitToLast <= 0)) {
            return new DataSnapshot(key, value);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                if (orderByChild != null) {
                    int byChild = compareValues(childOf(a.getValue()), childOf(b.getValue()));
                    if (byChild != 0) return byChild;
                }
                return a.getKey().compareTo(b.getKey());
            }
        });
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> child : children) {
            // The end is always compared with the child's key, even under orderByChild; Firebase
            // compares it with the ordered-by child value then.
            if (endAtKey == null || child.getKey().compareTo(endAtKey) <= 0) kept.add(child);
        }
        if (limitToLast > 0 && kept.size() > limitToLast) {
            kept = kept.subList(kept.size() - limitToLast, kept.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : kept) result.put(child.getKey(), child.getValue());
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    private Object childOf(Object value) {
        return value instanceof HashMap ? ((Map<?, ?>) value).get(orderByChild) : null;
    }

    /** Firebase's order: missing values first, then booleans, numbers, and strings. */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB) return rankA - rankB;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }
}
