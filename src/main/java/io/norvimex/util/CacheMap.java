/*
 * Key/value cache where readers can block, or register a callback, until a key gets a value. Each
 * key maps to a Monitor holding the value, the time it was set and any pending callbacks. The
 * outer map lock guards which Monitor a key has, while each Monitor's own lock guards its value
 * and wakes waiters on set() or remove(). With a ttl other than -1, a value older than ttl
 * milliseconds reads as unset and is cleared on the next read.
 */
package io.norvimex.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CacheMap<S, T> implements Serializable {
    /**
     * A key can be present without a value, because waitFor creates an empty Monitor for an
     * unknown key. Presence in the map therefore does not make has() true.
     */
    private final Map<S, Monitor> map = new HashMap<>();
    private final long ttl;

    public CacheMap() {
        this.ttl = -1;
    }

    public CacheMap(long ttl) {
        // A ttl of 0 makes a value expire as soon as one millisecond has passed.
        if (ttl < -1L) throw new IllegalArgumentException("ttl cannot be less than -1");
        this.ttl = ttl;
    }

    // A ttl of -1 means entries never expire
    private boolean hasExpired(long timestamp) {
        // Example: with ttl 5000 and a value set at t=10000, at t=15000 the elapsed time equals
        // ttl and the value is still live. At t=15001 it has expired.
        return ttl != -1L && (System.currentTimeMillis() - timestamp) > ttl;
    }

    public boolean has(S key) {
        if (key == null) throw new IllegalArgumentException("key cannot be null");
        synchronized (map) {
            return map.containsKey(key) && map.get(key).isSet();
        }
    }

    public T get(S key) {
        if (key == null) throw new IllegalArgumentException("key cannot be null");
        synchronized (map) {
            if (!map.containsKey(key))
                throw new NoSuchElementException(String.format("Requested value with key %s does not exist in cache.", key));
            // Returns null, not an exception, when the key exists but has no value yet or its
            // value has expired.
            return map.get(key).get();
        }
    }

    public T waitFor(S key) throws InterruptedException {
        if (key == null) throw new IllegalArgumentException("key cannot be null");
        Monitor monitor;
        // The monitor is fetched or created under the map lock but waited on outside it, so put()
        // can still take the map lock and set the value.
        synchronized (map) {
            if (!map.containsKey(key))
                map.put(key, new Monitor());
            monitor = map.get(key);
        }
        return monitor.waitUntilSet();
    }

    public T waitFor(S key, long timeout) throws InterruptedException {
        if (key == null) throw new IllegalArgumentException("key cannot be null");
        // If the timeout passes with no value, an InterruptedException is thrown rather than null
        // being returned.
        if (timeout <= 0) throw new IllegalArgumentException("timeout cannot be less than or equal to 0");
        Monitor monitor;
        synchronized (map) {
            if (!map.containsKey(key))
                map.put(key, new Monitor());
            monitor = map.get(key);
        }
        return monitor.waitUntilSet(timeout);
    }

    /**
     * This never blocks. The callback runs at once on this thread if a value is present, and
     * otherwise later on the thread that calls put().
     */
    public <U extends Callback<T> & Serializable> void waitFor(S key, U callback) {
        if (key == null) throw new IllegalArgumentException("key cannot be null");
        Monitor monitor;
        synchronized (map) {
            if (!map.containsKey(key))
                map.put(key, new Monitor());
            monitor = map.get(key);
        }
        monitor.waitUntilSet(callback);
    }

    public void put(S key, T value) {
        if (key == null) throw new IllegalArgumentException("key cannot be null");
        if (value == null) throw new IllegalArgumentException("value cannot be null");
        synchronized (map) {
            // Updating the existing monitor, rather than replacing it, keeps blocked waiters and
            // queued callbacks attached to the same object.
            if (map.containsKey(key))
                map.get(key).set(value);
            else
                map.put(key, new Monitor(value));
        }
    }

    public void remove(S key) {
        if (key == null) throw new IllegalArgumentException("key cannot be null");
        synchronized (map) {
            if (map.containsKey(key)) {
                // Waiters are woken first, and they throw InterruptedException because no value is
                // set. Queued callbacks are dropped along with the monitor and never called.
                map.get(key).interrupt();
                map.remove(key);
            }
        }
    }

    public Stream<T> valuesStream() {
        // Unset or expired entries are left out of the stream, which runs on a copy of the
        // monitors taken under the map lock.
        synchronized (map) {
            return new ArrayList<>(map.values()).stream().filter(Monitor::isSet).map(Monitor::get);
        }
    }

    public Collection<T> values() {
        return valuesStream().collect(Collectors.toList());
    }

    public int size() {
        return map.keySet().size();
    }

    @FunctionalInterface
    public interface Callback<T> {
        void call(T t);
    }

    private class Monitor implements Serializable {
        /**
         * A null value means unset, and timestamp stays -1 until the first set.
         */
        T value;
        long timestamp = -1;
        boolean removed = false;
        final List<Callback<T>> callbacks = new ArrayList<>();

        Monitor() {
        }

        Monitor(T value) {
            set(value);
        }

        synchronized boolean isSet() {
            return get() != null;
        }

        synchronized T get() {
            // Expiry is lazy: an expired value is cleared only when it is read.
            if (hasExpired(this.timestamp))
                this.value = null;
            return value;
        }

        synchronized T waitUntilSet() throws InterruptedException {
            if (isSet())
                return this.get();
            // A single wait without a loop means a spurious wakeup surfaces as
            // InterruptedException. A monitor removed before this waiter came is not waited on.
            if (!removed)
                wait();
            if (!isSet())
                throw new InterruptedException();
            return this.get();
        }

        synchronized T waitUntilSet(long timeout) throws InterruptedException {
            if (isSet())
                return this.get();
            if (!removed)
                wait(timeout);
            if (!isSet())
                throw new InterruptedException();
            return this.get();
        }

        synchronized <U extends Callback<T> & Serializable> void waitUntilSet(U callback) {
            if (isSet())
                callback.call(this.get());
            else
                this.callbacks.add(callback);
        }

        synchronized void set(T t) {
            value = t;
            timestamp = System.currentTimeMillis();
            // Woken waiters can only continue after set() returns and releases this lock. The
            // callbacks therefore run first, on the setter's thread, while it holds the monitor
            // lock.
            notifyAll();

            this.callbacks.forEach(callback -> callback.call(t));
            // Clearing the list means each callback fires once, and a later set() reaches only
            // callbacks registered after this one.
            this.callbacks.clear();
        }

        synchronized void interrupt() {
            removed = true;
            notifyAll();
        }
    }
}
