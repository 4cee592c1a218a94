package mt.cydalin.baselibrary.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pools whose threads carry a readable name ("name-1", "name-2", ...); the file tasks log
 * with their thread name.
 */
public final class ExecutorsTool {

    /** Shared pool for the parallel file search and copy tasks. */
    public static final ExecutorService mExecute = newCachedThreadPool("file-task");

    private ExecutorsTool() {
    }

    /** Like Executors.newCachedThreadPool: threads are made on demand and end after 60 s idle. */
    public static ExecutorService newCachedThreadPool(String name) {
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(), new NamedThreadFactory(name));
    }

    private static final class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();
        private final String name;

        NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
