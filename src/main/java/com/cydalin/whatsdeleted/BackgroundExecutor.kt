package com.cydalin.whatsdeleted

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One background thread for the deleted-messages database work, so reads and writes run in the
 * order they were asked for and never on the main thread.
 */
object BackgroundExecutor {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "whats-deleted-db").apply { isDaemon = true }
    }

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
