package com.alnora.szgc.runnable;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The small pool the download and drawing tasks run on, one task per target at a time.
 */
public class TaskPool {
    private static final ExecutorService pool = Executors.newFixedThreadPool(2);
    private static final Set<String> running = ConcurrentHashMap.newKeySet();

    /**
     * Runs task unless a task for the same target is still queued or running.
     */
    public static void submit(final String target, final Runnable task) {
        if (!running.add(target)) {
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    running.remove(target);
                }
            }
        });
    }
}
