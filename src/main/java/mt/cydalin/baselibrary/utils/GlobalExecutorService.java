/*
 * Runs tasks on one shared cached thread pool named "global", created once when the class loads.
 * Submission exceptions are silently swallowed.
 */
package mt.cydalin.baselibrary.utils;

import java.util.concurrent.ExecutorService;

public class GlobalExecutorService {

    private static ExecutorService mExecutorService = ExecutorsTool
            .newCachedThreadPool("global");

    public static void execute(Runnable runnable) {
        try {
            mExecutorService.execute(runnable);
        } catch (Exception e) {
        }
    }
}
