/*
 * Runs a repeating fetch loop on a coroutine, pausing whenever no network with internet capability
 * is known. Subclasses supply the work through fetchData and the end condition through isComplete.
 * A ConnectivityManager callback keeps a shared availability flow up to date; it is registered at
 * construction, and start registers it again after stop. Each result either delivers data on the
 * main thread and waits, schedules a retry with optional exponential backoff, or ends the loop
 * with an error.
 */
package com.solviria.app.core.polling

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlin.math.pow
import app.log.ReaderLogger

abstract class BasePoller<T>(
    private val context: Context,
    private val config: PollingConfig = PollingConfig()
) {
    private var job: Job? = null
    /**
     * The name uses the runtime subclass, so each concrete poller logs under its own tag.
     */
    private val tag by lazy { "BasePoller.${this::class.java.simpleName}" }
    /**
     * The initial value is read at construction and again whenever the callback is registered
     * anew; otherwise only the network callback updates it.
     */
    private val networkAvailable = MutableStateFlow(checkNetworkAvailable())
    /**
     * Null means no callback is registered; start checks this after stop to know it must read
     * availability again and re-register.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    init {
        registerNetworkCallback()
        ReaderLogger.debug(tag, "initialized, networkAvailable=${networkAvailable.value}")
    }

    /**
     * Returns false when there is no active network or no capabilities can be read for it.
     */
    private fun checkNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork
        val cap = cm.getNetworkCapabilities(net)
        return cap?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private fun registerNetworkCallback() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            object : ConnectivityManager.NetworkCallback() {
                // Tracks every network with internet, so losing one while another remains keeps
                // availability true: with Wi-Fi and cellular both up, losing Wi-Fi leaves one
                // entry and the flag stays true.
                private val networks = mutableSetOf<Network>()

                override fun onAvailable(network: Network) {
                    networks.add(network)
                    networkAvailable.value = true
                    ReaderLogger.info(tag, "network available")
                }

                override fun onLost(network: Network) {
                    networks.remove(network)
                    networkAvailable.value = networks.isNotEmpty()
                    ReaderLogger.warn(tag, "network lost")
                }
            }.also { networkCallback = it }
        )
    }

    fun start(
        scope: CoroutineScope,
        onUpdate: (T) -> Unit,
        onError: (String) -> Unit,
        forceRestart: Boolean = false
    ) {
        // A second start while the loop runs is ignored unless forceRestart is set.
        if (job?.isActive == true && !forceRestart) {
            ReaderLogger.debug(tag, "start ignored: poller is already active")
            return
        }
        if (job?.isActive == true) {
            ReaderLogger.debug(tag, "restarting active poller")
        }
        if (networkCallback == null) {
            networkAvailable.value = checkNetworkAvailable()
            registerNetworkCallback()
        }

        // Cancelling before relaunching keeps a single loop running; the new loop starts with both
        // counters at zero.
        job?.cancel()

        job = scope.launch(Dispatchers.IO) {
            var count = 0
            var errorCount = 0

            ReaderLogger.debug(
                tag,
                "polling started: initialDelay=${config.initialDelay}, interval=${config.interval}, " +
                    "maxAttempts=${config.maxAttempts}, exponentialBackoff=${config.useExponentialBackoff}"
            )

            if (config.initialDelay > 0) {
                ReaderLogger.debug(tag, "waiting initial delay: ${config.initialDelay}ms")
                delay(config.initialDelay)
            }

            while (isActive) {
                // A value of -1 means no limit. The check runs before count is raised, so
                // maxAttempts of 3 allows attempts 1 to 3 and stops on the fourth pass; any other
                // negative value stops before the first fetch.
                if (config.maxAttempts != -1 && count >= config.maxAttempts) {
                    ReaderLogger.warn(tag, "polling stopped: max attempts reached, attempts=$count")
                    withContext(Dispatchers.Main) {
                        onError("已达到最大轮询次数: ${config.maxAttempts}")
                    }
                    return@launch
                }

                when {
                    // first returns at once if the flag is already true, otherwise it suspends
                    // until the callback sets it; waiting here does not use up an attempt.
                    !networkAvailable.value -> {
                        ReaderLogger.warn(tag, "request suspended: network unavailable")
                        // 暂停请求，等待网络
                        networkAvailable.first { it }
                        ReaderLogger.info(tag, "network restored, resuming request")
                    }
                }

                // Every fetch counts, retries included, so errors also consume maxAttempts.
                count++
                ReaderLogger.debug(tag, "request started: attempt=$count")

                val result = fetchData()
                ReaderLogger.debug(tag, "request finished: attempt=$count, result=${result::class.java.simpleName}")

                when (result) {
                    is PollingResult.Success -> {
                        // A success resets the failure run, so the next backoff starts again from
                        // the first step.
                        errorCount = 0
                        withContext(Dispatchers.Main) {
                            onUpdate(result.data)
                        }

                        // This is checked after onUpdate, so the caller still receives the data
                        // that ends polling.
                        if (isComplete(result.data)) {
                            ReaderLogger.info(tag, "polling completed: business finish condition reached")
                            return@launch
                        }

                        val nextDelay = result.nextInterval ?: config.interval
                        ReaderLogger.debug(tag, "success handled: next request in ${nextDelay}ms")
                        delay(nextDelay)
                    }

                    is PollingResult.RetryableError -> {
                        // With backoff, the wait is interval times 2 to the power of the failure
                        // count, capped by maxInterval, so even the first retry is doubled. At
                        // 3000 ms the waits are 6000, 12000 and 24000, then 30000 from the fourth
                        // failure on.
                        errorCount++
                        val delay = if (config.useExponentialBackoff) {
                            (config.interval * 2f.pow(errorCount).toLong())
                                .coerceAtMost(config.maxInterval)
                        } else {
                            config.interval
                        }

                        ReaderLogger.warn(
                            tag,
                            "retry scheduled: attempt=$count, failures=$errorCount, " +
                                "delay=${delay}ms, message=${result.message}"
                        )
                        delay(delay)
                    }

                    is PollingResult.FatalError -> {
                        // A fatal error ends the loop at once, whatever attempts remain.
                        ReaderLogger.error(tag, "polling stopped by fatal error: ${result.message}")
                        withContext(Dispatchers.Main) {
                            onError(result.message)
                        }
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Setting networkCallback to null lets a later start register the callback again.
     */
    fun stop() {
        ReaderLogger.info(tag, "polling stopped manually")
        job?.cancel()
        job = null
        networkCallback?.let {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(it)
        }
        networkCallback = null
    }

    /**
     * This is called on the IO dispatcher once per attempt, while onUpdate and onError run on the
     * main dispatcher.
     */
    abstract suspend fun fetchData(): PollingResult<T>
    /**
     * It runs on the IO dispatcher after each success; true ends polling without calling onError.
     */
    abstract fun isComplete(data: T): Boolean
}
