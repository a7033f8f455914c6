// Stand-in for Firebase Realtime Database's Query (firebase-database is not served): a location
// with an optional child ordering, equalTo filter and first/last limit, read from the in-process tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase db;
    final String path;
    private String orderBy;
    private Object equal;
    private int limit;
    private boolean fromEnd;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    /** base and the segments of more, joined with "/"; empty segments are dropped. */
    static String join(String base, String more) {
        StringBuilder b = new StringBuilder(base);
        for (String key : more.split("/")) {
            if (!key.isEmpty()) {
                b.append(b.length() > 0 ? "/" : "").append(Mapper.key(key));
            }
        }
        return b.toString();
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.equal = equal;
        q.limit = limit;
        q.fromEnd = fromEnd;
        return q;
    }

    public Query orderByChild(String path) {
        Query q = copy();
        q.orderBy = path;
        return q;
    }

    public Query equalTo(String value) {
        Query q = copy();
        q.equal = value;
        return q;
    }

    public Query equalTo(boolean value) {
        Query q = copy();
        q.equal = value;
        return q;
    }

    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limit = limit;
        q.fromEnd = false;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limit = limit;
        q.fromEnd = true;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.once(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener);
    }

    /** The data this query sees: the node itself, or its chosen children in query order (null when none). */
    @SuppressWarnings("unchecked")
    Object view() {
        Object node = db.read(path);
        if (orderBy == null && limit == 0 || !(node instanceof Map)) {
            return node;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderBy != null) {
            // stable sort of children already in key order: ties stay in key order
            children.sort(Comparator.comparing(e -> Mapper.get(e.getValue(), orderBy), Mapper.VALUES));
        }
        if (equal != null) {
            children.removeIf(e -> Mapper.VALUES.compare(Mapper.get(e.getValue(), orderBy), equal) != 0);
        }
        if (limit > 0 && children.size() > limit) {
            children = fromEnd ? children.subList(children.size() - limit, children.size()) : children.subList(0, limit);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            result.put(e.getKey(), e.getValue());
        }
        return result.isEmpty() ? null : result;
    }
}
