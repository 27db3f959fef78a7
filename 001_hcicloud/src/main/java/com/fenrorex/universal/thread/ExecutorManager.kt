package com.fenrorex.universal.thread

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The app's worker threads. Recognition runs on one thread, so its tasks run in the order given.
 */
class ExecutorManager private constructor() {

    private val recognitionThread = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    fun getRecognitionThread(): ThreadPoolExecutor = recognitionThread

    companion object {
        private val instance = ExecutorManager()

        fun build(): ExecutorManager = instance
    }
}
