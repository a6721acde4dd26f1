package io.norvimex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * CacheMap, which CryptoCache keeps its keys and certificates in, while one thread puts and
 * removes keys and another reads and waits on them.
 */
@Timeout(60)
class CacheMapTest {

    @Test
    void readersAndWaitersStandConcurrentPutsAndRemoves() throws InterruptedException {
        CacheMap<String, String> map = new CacheMap<>();
        Thread writer = new Thread(() -> {
            // Each step puts one key and removes the one 25 ahead, so about half of the 50 keys
            // exist at once and each one keeps coming and going.
            for (int i = 0; i < 200000; i++) {
                map.put("key" + i % 50, "value");
                map.remove("key" + (i + 25) % 50);
            }
        });
        List<RuntimeException> failures = new ArrayList<>();
        writer.start();
        while (writer.isAlive()) {
            try {
                map.values();
                map.has("key7");
                // Waits on a key that appears and disappears all the time, so both a timeout and a
                // removal are hit.
                map.waitFor("key3", 1);
            } catch (InterruptedException e) {
                // No value within the timeout, or the key was removed: both are expected here.
            } catch (RuntimeException e) {
                failures.add(e);
            }
        }
        // failures is touched only by this thread; comparing with an empty list shows any
        // exceptions caught.
        assertEquals(List.of(), failures);
    }
}
