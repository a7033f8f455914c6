// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): the
// database is a JSON tree held in this process. The system property firebase.database.seed names a
// JSON file loaded when the instance is first created (${CURRENT_MONTH} and ${LAST_MONTH} in it
// name the months it is read in). Callbacks are posted to the main Looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** TreeMaps in key order with String, Long, Double and Boolean leaves; a write copies the maps on its path. */
    private Object root = seed();
    private final List<Listening> listenings = new CopyOnWriteArrayList<>();

    private static class Listening {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Listening(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Not in Firebase: for tests, drops the data and the listeners and loads the seed file again. */
    public static synchronized void reset() {
        if (instance != null) {
            synchronized (instance) {
                instance.listenings.clear();
                instance.root = seed();
            }
        }
    }

    private static Object seed() {
        String file = System.getProperty("firebase.database.seed");
        if (file == null) {
            return null;
        }
        try {
            // Monthly nodes of the seed are named for the months the data is read in.
            SimpleDateFormat month = new SimpleDateFormat("yyyyMM", Locale.ITALIAN);
            Calendar lastMonth = Calendar.getInstance();
            lastMonth.add(Calendar.MONTH, -1);
            String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)
                    .replace("${CURRENT_MONTH}", month.format(new Date()))
                    .replace("${LAST_MONTH}", month.format(lastMonth.getTime()));
            return Mapper.toTree(new Gson().fromJson(json, Object.class));
        } catch (IOException e) {
            throw new DatabaseException("Can't read the seed " + file + ": " + e);
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Not in Firebase: the node at path as plain values, read at once (the stand-in web services use it). */
    public synchronized Object read(String path) {
        return Mapper.get(root, path);
    }

    /** Not in Firebase: the node at path as getValue() gives it, children keyed 0..n as a list. */
    public synchronized Object value(String path) {
        return Mapper.plain(read(path));
    }

    /** Puts each tree (null deletes) at its path, then tells each listener whose data changed. */
    synchronized void write(Map<String, Object> trees) {
        for (Map.Entry<String, Object> e : trees.entrySet()) {
            root = Mapper.put(root, e.getKey().isEmpty() ? new String[0] : e.getKey().split("/"), 0, e.getValue());
        }
        for (Listening l : listenings) {
            Object now = l.query.view();
            if (!Objects.equals(now, l.last)) {
                deliver(l, now);
            }
        }
    }

    void once(Query query, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(query.getRef(), query.view());
        post(() -> listener.onDataChange(snapshot));
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        Listening l = new Listening(query, listener);
        listenings.add(l);
        deliver(l, query.view());
    }

    void unlisten(Query query, ValueEventListener listener) {
        listenings.removeIf(l -> l.listener == listener && l.query.path.equals(query.path));
    }

    private void deliver(Listening l, Object value) {
        l.last = value;
        DataSnapshot snapshot = new DataSnapshot(l.query.getRef(), value);
        post(() -> {
            if (listenings.contains(l)) {
                l.listener.onDataChange(snapshot);
            }
        });
    }
}
