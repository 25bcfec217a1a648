/* Stand-in for the maker's portal-common library, which is not served: only what the log platform calls. */
package com.quanovio.portalcommon.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One shared pool for background work. */
public class ExecutorProcessPool {
    private static final ExecutorProcessPool INSTANCE = new ExecutorProcessPool();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorProcessPool getInstance() {
        return INSTANCE;
    }

    public void executeByCustomThread(Runnable task) {
        executor.execute(task);
    }
}
