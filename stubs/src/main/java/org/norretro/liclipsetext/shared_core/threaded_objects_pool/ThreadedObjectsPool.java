/*
 * Stand-in for the editor framework's ThreadedObjectsPool (not served by any registry): keeps idle
 * objects per key for reuse, at most a fixed number per key, safe to use from several threads.
 */
package org.norretro.liclipsetext.shared_core.threaded_objects_pool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class ThreadedObjectsPool<T> {

    private final int maxPerKey;

    private final Map<Object, Deque<T>> idle = new HashMap<Object, Deque<T>>();

    public ThreadedObjectsPool(int maxPerKey) {
        this.maxPerKey = maxPerKey;
    }

    /** Takes an idle object of that key out of the pool, or null when there is none. */
    public synchronized T getObject(Object key) {
        Deque<T> objects = idle.get(key);
        return objects == null ? null : objects.pollFirst();
    }

    /** Gives an object back for reuse under that key; beyond the limit it is dropped. */
    public synchronized void putObject(Object key, T object) {
        Deque<T> objects = idle.computeIfAbsent(key, k -> new ArrayDeque<T>());
        if (objects.size() < maxPerKey) {
            objects.addFirst(object);
        }
    }
}
