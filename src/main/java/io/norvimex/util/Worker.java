/*
 * Shared cached thread pool that runs submitted tasks asynchronously, creating threads as needed
 * and reusing idle ones.
 */
package io.norvimex.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Worker {
    public static final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    public static void submit(Runnable work) {
        cachedThreadPool.execute(work);
    }

}
