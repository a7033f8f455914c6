// Stand-in for Firebase Realtime Database's DataSnapshot (firebase-database is not served): an
// unchanging copy of the data at a location, read back into the app's classes as Firebase maps them.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.convert(Mapper.plain(value), valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Mapper.get(value, path));
    }

    public boolean hasChild(String path) {
        return Mapper.get(value, path) != null;
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** In key order, or in the query's order for a query's snapshot. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object key : ((Map<?, ?>) value).keySet()) {
                children.add(child((String) key));
            }
        }
        return children;
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
