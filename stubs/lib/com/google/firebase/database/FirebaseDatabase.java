package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database (not served): a small working database in this process.
 * It keeps one tree of values (maps, strings, numbers, booleans), answers the queries the app uses
 * and calls value listeners on the main thread, at once and again whenever their result changes.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /**
     * The tree lives only in memory and is lost when the process ends, where Firebase keeps the
     * data on its server.
     */
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return Values.copy(node);
    }

    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        synchronized (this) {
            Map<String, Object> node = root;
            for (int i = 0; i < path.size() - 1; i++) {
                Object child = node.get(path.get(i));
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(path.get(i), child);
                }
                node = (Map<String, Object>) child;
            }
            Object plain = Values.toPlain(value);
            if (path.isEmpty()) {
                root.clear();
                if (plain instanceof Map) root.putAll((Map<String, Object>) plain);
            } else if (plain == null) {
                node.remove(path.get(path.size() - 1));
            } else {
                node.put(path.get(path.size() - 1), plain);
            }
        }
        notifyListeners();
    }

    void addListener(Query query, ValueEventListener listener, boolean lasting) {
        Registration registration = new Registration(query, listener, lasting);
        if (lasting) {
            synchronized (this) {
                registrations.add(registration);
            }
        }
        deliver(registration);
    }

    /**
     * Drops the listener from every query it was added to; Firebase removes it only from the query
     * on which removeEventListener is called.
     */
    synchronized void removeListener(ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener) {
                registration.removed = true;
                it.remove();
            }
        }
    }

    private void notifyListeners() {
        List<Registration> current;
        synchronized (this) {
            current = new ArrayList<>(registrations);
        }
        for (Registration registration : current) deliver(registration);
    }

    private void deliver(final Registration registration) {
        final DataSnapshot snapshot = registration.query.evaluate();
        String state = String.valueOf(snapshot.getValue());
        synchronized (registration) {
            if (registration.lasting && state.equals(registration.lastState)) return;
            registration.lastState = state;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!registration.removed) registration.listener.onDataChange(snapshot);
            }
        });
    }

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean lasting;
        volatile boolean removed;
        String lastState;

        Registration(Query query, ValueEventListener listener, boolean lasting) {
            this.query = query;
            this.listener = listener;
            this.lasting = lasting;
        }
    }
}
