/*
 * Wraps the Android TextToSpeech engine so that its construction, queries and shutdown all run on
 * one single-threaded executor, while suspending callers wait with timeouts. open or openOnWorker
 * queue the constructor on the worker, wait up to ten seconds for construction and the onInit
 * callback together, and return either a wrapper bound to that worker's thread or null. Each query
 * posts a task through executeWorkerTask and awaits a CompletableDeferred that the task completes.
 * A shared closed flag makes tasks that run after close complete with their fallback. Engines left
 * over from a failed or timed-out open, and the engine of a closed wrapper, are shut down by
 * cleanup on the worker, or on a spare daemon thread once the worker rejects work.
 */
package org.readium.navigator.media.tts.android

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import logging.AppLog

/**
 * Awaitable [TextToSpeech] wrapper backed by one serial worker.
 *
 * Every call to the engine runs on that worker. A successful open records the
 * worker thread so [useOnCurrentWorkerThread] can check that it is called there.
 */
internal class BackgroundTextToSpeech private constructor(
    private val tts: TextToSpeech,
    private val executor: ExecutorService,
    private val workerThread: Thread,
    private val ownsWorker: Boolean,
) : AutoCloseable {
    /**
     * Set once by close and read from other threads by queued worker tasks and
     * useOnCurrentWorkerThread, so it is atomic rather than a plain flag.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Run [call] on [executor] and wait up to [QUERY_TIMEOUT_MILLIS] for its result.
     *
     * Returns [fallback] if the worker rejects the task and null on timeout. Exceptions
     * thrown by [call] are caught on the worker and yield [fallback].
     */
    private suspend fun <T> query(
        operation: String,
        fallback: T,
        call: () -> T,
    ): T? {
        val result = CompletableDeferred<T>()
        // The executor's identity hash only tags log lines so that one worker's queue, start and
        // finish entries can be matched up.
        val workerId = System.identityHashCode(executor)
        val startNanos = System.nanoTime()
        try {
            AppLog.info("BackgroundTextToSpeech %s queued worker=%s", operation, workerId)
            // The task completes result itself, so the deferred is only ever completed on the
            // worker.
            executor.execute { executeWorkerTask(operation, workerId, this, result, fallback, call, startNanos) }
        } catch (exception: RejectedExecutionException) {
            AppLog.warn(exception, "BackgroundTextToSpeech %s worker already closed worker=%s", operation, workerId)
            return fallback
        }
        // withTimeoutOrNull yields null on timeout, so completed is either true or null. A
        // timed-out task is not cancelled: it stays queued and may still call the engine later.
        val completed = withTimeoutOrNull(QUERY_TIMEOUT_MILLIS) {
            result.await()
            true
        }
        // Elapsed time uses integer division, so 2_500_000 ns is logged as 2 ms.
        if (completed != true) {
            AppLog.warn(
                "BackgroundTextToSpeech %s timed out worker=%s elapsedMs=%s",
                operation,
                workerId,
                (System.nanoTime() - startNanos) / 1_000_000,
            )
            // Null is how callers tell a timeout apart from the fallback value; queryVoices keeps
            // this distinction, and getVoices and getAvailableLanguages collapse it to an empty
            // set.
            return null
        }
        AppLog.info(
            "BackgroundTextToSpeech %s finished worker=%s elapsedMs=%s",
            operation,
            workerId,
            (System.nanoTime() - startNanos) / 1_000_000,
        )
        // The deferred is already complete here, so this await returns at once.
        return result.await()
    }

    /**
     * Run [call] with the engine. Must be called on the worker thread that owns it.
     *
     * Returns null rather than throwing if the wrapper has already been closed.
     */
    fun <T> useOnCurrentWorkerThread(call: (TextToSpeech) -> T): T? {
        // The thread check runs before the closed check, so a call from the wrong thread throws
        // IllegalStateException even after close.
        check(Thread.currentThread() == workerThread) { "TextToSpeech call must run on its worker" }
        if (closed.get()) {
            AppLog.info(
                "BackgroundTextToSpeech useOnCurrentWorkerThread skipped after close worker=%s",
                System.identityHashCode(executor),
            )
            return null
        }
        return call(tts)
    }

    /**
     * Timeout, rejection, failure and a null engine result all end up as an empty set.
     */
    suspend fun getVoices(): Set<Voice> =
        queryVoices()
            ?: emptySet()

    /**
     * Returns null only on timeout; rejection or a failing call gives an empty set.
     */
    suspend fun queryVoices(): Set<Voice>? =
        queryWorker(this, "getVoices", emptySet()) { fetchVoices(this) }

    suspend fun getAvailableLanguages(): Set<Locale> =
        queryWorker(this, "getAvailableLanguages", emptySet()) { fetchAvailableLanguages(this) }
            ?: emptySet()

    /**
     * The fallback is null, so "no default voice", a failure and a timeout all return null and
     * cannot be told apart.
     */
    suspend fun getDefaultVoice(): Voice? =
        queryWorker(this, "getDefaultVoice", null) { fetchDefaultVoice(this) }

    override fun close() {
        // compareAndSet makes close idempotent: only the first caller runs cleanup, and later
        // calls return at once.
        if (!closed.compareAndSet(false, true)) return
        AppLog.info("BackgroundTextToSpeech close requested worker=%s", System.identityHashCode(executor))
        // On the worker itself, cleanup runs inline; a queued task would only start after the
        // current task ends.
        if (Thread.currentThread() == workerThread) {
            cleanup(tts, System.identityHashCode(executor))
        } else {
            // Queued behind any pending queries. Those queries see closed set and complete with
            // their fallback without touching the engine.
            queueCleanup(executor, tts)
        }
        // The cleanup is queued before shutdown, and an executor that is shutting down still runs
        // tasks it has already accepted. Reversing the order would make execute reject the cleanup
        // and push it onto the spare thread.
        if (ownsWorker) executor.shutdown()
    }

    companion object {
        suspend fun open(context: Context): BackgroundTextToSpeech? {
            // This worker belongs to the wrapper, so it is shut down here whenever no wrapper
            // comes back, whether by exception or by null.
            val worker = Executors.newSingleThreadExecutor(::newWorkerThread)
            val opened = try {
                openEngine(context.applicationContext, worker, ownsWorker = true)
            } catch (throwable: Throwable) {
                AppLog.info("BackgroundTextToSpeech close unused worker=%s", System.identityHashCode(worker))
                worker.shutdown()
                throw throwable
            }
            if (opened == null) {
                AppLog.info("BackgroundTextToSpeech close unused worker=%s", System.identityHashCode(worker))
                worker.shutdown()
            }
            return opened
        }
        
        /**
         * Open a system TTS engine on a caller-owned serial worker.
         *
         * The borrowed [worker] is never shut down by this wrapper.
         */
        suspend fun openOnWorker(context: Context, worker: ExecutorService): BackgroundTextToSpeech? =
            openEngine(context.applicationContext, worker, ownsWorker = false)

        private suspend fun openEngine(
            context: Context,
            worker: ExecutorService,
            ownsWorker: Boolean,
        ): BackgroundTextToSpeech? {
            // constructed completes when the constructor returns and initialized completes from
            // onInit; open needs both, within a single timeout.
            val constructed = CompletableDeferred<TextToSpeech?>()
            val initialized = CompletableDeferred<Boolean>()
            // startPending and createdEngine together hand a late engine to exactly one owner.
            // Whichever side wins createdEngine.getAndSet(null) shuts the engine down, whatever
            // the order in which the caller gives up and the worker finishes constructing.
            val startPending = AtomicBoolean(true)
            val createdEngine = AtomicReference<TextToSpeech?>()
            // Recorded before construction starts, so it is set by the time constructed completes
            // and a successful open can read it.
            val engineThread = AtomicReference<Thread>()
            val workerId = System.identityHashCode(worker)
            val startNanos = System.nanoTime()
            AppLog.info("BackgroundTextToSpeech open queued worker=%s ownsWorker=%s", workerId, ownsWorker)
            try {
                worker.execute {
                    engineThread.set(Thread.currentThread())
                    AppLog.info("BackgroundTextToSpeech construct started worker=%s", workerId)
                    val engine = try {
                        TextToSpeech(context) { status ->
                            AppLog.info("BackgroundTextToSpeech onInit worker=%s status=%s", workerId, status)
                            // onInit may arrive after the constructor returns, which is why it
                            // completes a separate deferred.
                            initialized.complete(status == TextToSpeech.SUCCESS)
                        }
                    } catch (exception: RuntimeException) {
                        AppLog.error(exception, "BackgroundTextToSpeech %s failed", "initialize")
                        null
                    }
                    AppLog.info(
                        "BackgroundTextToSpeech construct finished worker=%s created=%s",
                        workerId,
                        engine != null,
                    )
                    engine?.let {
                        // Published before startPending is read. If the caller gives up in
                        // between, its own getAndSet finds the engine, so neither side can miss
                        // it.
                        createdEngine.set(it)
                        // Timeout can race with a later provider return. Cleanup belongs to
                        // the engine's own worker; ownership is exclusive through getAndSet().
                        if (!startPending.get()) {
                            // Reached only when the caller has already given up; getAndSet gives
                            // null if the caller took the engine first, so it is shut down only
                            // once.
                            createdEngine.getAndSet(null)?.let { late ->
                                AppLog.warn(
                                    "BackgroundTextToSpeech cleanup late construction worker=%s",
                                    workerId,
                                )
                                try {
                                    late.shutdown()
                                } catch (exception: RuntimeException) {
                                    AppLog.error(
                                        exception,
                                        "BackgroundTextToSpeech %s failed",
                                        "shutdown",
                                    )
                                }
                            }
                        }
                    }
                    // Completed even on the late path, where nobody is still waiting for it.
                    constructed.complete(engine)
                }
            } catch (exception: RejectedExecutionException) {
                AppLog.warn(exception, "BackgroundTextToSpeech open worker already closed worker=%s", workerId)
                return null
            }
            val engine = try {
                withTimeoutOrNull(OPEN_TIMEOUT_MILLIS) {
                    // A null engine from a throwing constructor ends the wait at once instead of
                    // waiting for an onInit that will never come.
                    val createdEngine = constructed.await() ?: return@withTimeoutOrNull null
                    if (initialized.await()) createdEngine else null
                }
            } catch (throwable: Throwable) {
                // Covers cancellation of the calling coroutine: the same hand-off as a timeout,
                // followed by rethrowing.
                startPending.set(false)
                createdEngine.getAndSet(null)?.let { late ->
                    AppLog.info("BackgroundTextToSpeech cleanup pending connection worker=%s", workerId)
                    queueCleanup(worker, late)
                }
                throw throwable
            }
            if (engine == null) {
                // Prevent late creation, then clean up whichever engine already exists.
                AppLog.warn(
                    "BackgroundTextToSpeech initialization failed or timed out worker=%s elapsedMs=%s",
                    workerId,
                    (System.nanoTime() - startNanos) / 1_000_000,
                )
                startPending.set(false)
                createdEngine.getAndSet(null)?.let { late ->
                    AppLog.info("BackgroundTextToSpeech cleanup pending connection worker=%s", workerId)
                    queueCleanup(worker, late)
                }
                return null
            }
            // Clearing the reference on success means no late path can shut down the engine now
            // owned by the returned wrapper.
            createdEngine.getAndSet(null)
            AppLog.info(
                "BackgroundTextToSpeech open succeeded worker=%s elapsedMs=%s",
                workerId,
                (System.nanoTime() - startNanos) / 1_000_000,
            )

            return BackgroundTextToSpeech(
                tts = engine,
                executor = worker,
                workerThread = engineThread.get(),
                ownsWorker = ownsWorker,
            )
        }

        /**
         * A daemon thread does not keep the process alive if the wrapper is never closed.
         */
        private fun newWorkerThread(runnable: Runnable): Thread =
            Thread(runnable, "ReadiumSystemTts").apply { isDaemon = true }

        /**
         * Shuts down an engine on the worker it was created on, or on a fresh daemon thread once
         * that worker rejects tasks.
         */
        private fun queueCleanup(worker: ExecutorService, late: TextToSpeech) {
            val workerId = System.identityHashCode(worker)
            val cleanupTask = Runnable { cleanup(late, workerId) }
            try {
                AppLog.info("BackgroundTextToSpeech cleanup queued worker=%s", workerId)
                worker.execute(cleanupTask)
            } catch (exception: RejectedExecutionException) {
                AppLog.warn(
                    exception,
                    "BackgroundTextToSpeech cleanup worker already closed worker=%s",
                    workerId,
                )
                // The worker is gone; clean up on a dedicated daemon thread instead.
                Thread(cleanupTask, "ReadiumSystemTtsCleanup")
                    .apply { isDaemon = true }
                    .start()
            }
        }

        private fun cleanup(late: TextToSpeech, workerId: Int) {
            AppLog.info("BackgroundTextToSpeech cleanup started worker=%s", workerId)
            try {
                // Each step has its own try block, so a failure while clearing the listener still
                // lets shutdown run.
                late.setOnUtteranceProgressListener(null)
            } catch (exception: RuntimeException) {
                AppLog.error(exception, "BackgroundTextToSpeech %s failed", "clear listener")
            }
            try {
                late.shutdown()
            } catch (exception: RuntimeException) {
                AppLog.error(exception, "BackgroundTextToSpeech %s failed", "shutdown")
            }
            AppLog.info("BackgroundTextToSpeech cleanup finished worker=%s", workerId)
        }

        /**
         * Covers construction and onInit together, not each one separately.
         */
        private const val OPEN_TIMEOUT_MILLIS = 10_000L

        private const val QUERY_TIMEOUT_MILLIS = 10_000L

        /**
         * The platform getters may return null; each is mapped to an empty set, or left as null
         * for the default voice.
         */
        private fun fetchVoices(speech: BackgroundTextToSpeech): Set<Voice> = speech.tts.voices ?: emptySet()

        private fun fetchAvailableLanguages(speech: BackgroundTextToSpeech): Set<Locale> =
            speech.tts.availableLanguages ?: emptySet()

        private fun fetchDefaultVoice(speech: BackgroundTextToSpeech): Voice? = speech.tts.defaultVoice

        private suspend fun <T> queryWorker(
            speech: BackgroundTextToSpeech,
            operation: String,
            fallback: T,
            call: () -> T,
        ): T? = speech.query(operation, fallback, call)

        /**
         * Elapsed time runs from requestedAt, so it includes time spent waiting in the worker's
         * queue behind earlier tasks.
         */
        private fun <T> executeWorkerTask(
            operation: String,
            workerId: Int,
            speech: BackgroundTextToSpeech,
            result: kotlinx.coroutines.CompletableDeferred<T>,
            fallback: T,
            call: () -> T,
            requestedAt: Long,
        ) {
            AppLog.info("BackgroundTextToSpeech %s started worker=%s", operation, workerId)
            // Tasks queued before close but run after it complete with their fallback and never
            // call the engine.
            if (speech.closed.get()) {
                AppLog.info("BackgroundTextToSpeech %s skipped after close worker=%s", operation, workerId)
                result.complete(fallback)
            } else {
                val value = try {
                    call.invoke()
                } catch (exception: RuntimeException) {
                    // Fall back on failure and keep the worker alive for subsequent queries.
                    AppLog.error(exception, "BackgroundTextToSpeech %s failed", operation)
                    null
                }
                // A call that returns null also yields fallback, so for getVoices a null result
                // and a failure look the same.
                result.complete(value ?: fallback)
            }
            AppLog.info(
                "BackgroundTextToSpeech %s worker finished worker=%s elapsedMs=%s",
                operation,
                workerId,
                (System.nanoTime() - requestedAt) / 1_000_000,
            )
        }
    }
}
