// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database is not served):
// a location in the in-process tree, with writes, push keys and transactions.
package com.google.firebase.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, join(this.path, path));
    }

    /** A child with a new key: 8 characters of time in milliseconds, then 12 random ones, counted up within one millisecond. */
    public DatabaseReference push() {
        char[] key = new char[20];
        synchronized (lastRandom) {
            long now = System.currentTimeMillis();
            if (now == lastPushTime) {
                int i = 11;
                while (lastRandom[i] == 63) {
                    lastRandom[i--] = 0;
                }
                lastRandom[i]++;
            } else {
                lastPushTime = now;
                for (int i = 0; i < 12; i++) {
                    lastRandom[i] = random.nextInt(64);
                }
            }
            for (int i = 7; i >= 0; i--, now >>>= 6) {
                key[i] = PUSH_CHARS.charAt((int) (now & 63));
            }
            for (int i = 0; i < 12; i++) {
                key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
            }
        }
        return child(new String(key));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        db.write(Collections.singletonMap(path, Mapper.toTree(value)));
    }

    public void removeValue() {
        setValue(null);
    }

    /** Writes every value (null deletes) at its path below this one, all at once. */
    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> trees = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            trees.put(join(path, e.getKey()), Mapper.toTree(e.getValue()));
        }
        db.write(trees);
    }

    /** doTransaction runs at once on the current data, as no other client writes here; onComplete is posted. */
    public void runTransaction(Transaction.Handler handler) {
        DataSnapshot result;
        synchronized (db) {
            Transaction.Result r = handler.doTransaction(new MutableData(db.read(path)));
            db.write(Collections.singletonMap(path, r.data.value));
            result = new DataSnapshot(this, db.read(path));
        }
        FirebaseDatabase.post(() -> handler.onComplete(null, true, result));
    }
}
