/*
 * Stand-in for the Obrorio SDK's worker thread (see Obrorio): one thread that runs posted tasks
 * in order.
 */
package com.obrorio.android.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ObrorioThread {
    private static final ObrorioThread instance = new ObrorioThread();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ObrorioThread getInstance() {
        return instance;
    }

    public void post(Runnable task) {
        executor.execute(task);
    }
}
