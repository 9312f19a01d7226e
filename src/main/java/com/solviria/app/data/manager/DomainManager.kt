/*
 * Chooses, at runtime, the set of service hosts (a Region) the app uses, and exposes it through
 * the currentRegion-backed getters. init stores the DomainService, then on a background IO
 * coroutine picks an environment default. For PRO it races two remote config sources; for PRE and
 * TEST it fetches one URL. A successful result is saved to preferences; otherwise a validated,
 * reachable cached Region or the default is used. The chosen Region is written to currentRegion
 * before readyState completes and onReady fires, so callers that block through
 * waitUntilReadyOrNull (bounded) or awaitReadyBlocking (unbounded) then read the final values.
 */
package com.solviria.app.data.manager

import events.AnalyticsEvent
import android.os.Looper
import android.os.SystemClock
import com.solviria.app.core.env.Environment
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.rejectSuccess
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.core.utils.MoshiProvider.TypeToken
import com.solviria.app.data.model.dto.response.DomainConfigsDTO
import app.upload2.ResponseParser
import com.solviria.app.data.model.domain.Region
import com.solviria.app.data.model.mapper.toRegion
import com.solviria.app.data.preference.app.IAppPreference
import app.config2.BasePackageConfigProvider
import java.lang.reflect.ParameterizedType
import java.util.Comparator
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.selects.select
import app.log.ReaderLogger
import app.remote.DomainService

/**
 * 域名管理器
 * 在每次运行时，加载特定地区的域名配置
 */
object DomainManager {
    /**
     * Pairs a result with the source that produced it, so buildOutcome can label each diagnostic
     * segment with its source.
     */
    private data class ProbeOutcome(val source: ConfigSource, val result: Result<Region>)
    /**
     * failureReason stays null on success. Otherwise it has the form "SINGLE=..." for a single
     * fetch, or "CN=...;GLOBAL=..." when both sources are probed.
     */
    private data class RemoteFetchOutcome(val result: Result<Region>, val failureReason: String? = null)
    /**
     * Declaration order matters: sorting by source (or by ordinal) puts CN before GLOBAL in
     * diagnostics.
     */
    private enum class ConfigSource { CN, GLOBAL }

    /**
     * Delivered to onReady; init passes an empty elkEvents list.
     */
    data class InitResult(
        val region: Region,
        val elkEvents: List<AnalyticsEvent>,
    )

    /**
     * The SupervisorJob keeps one failing child (such as a probe) from cancelling the scope or its
     * sibling. Work runs on IO threads, so onReady is also invoked on an IO thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Assigned in init. If it is read before that, UninitializedPropertyAccessException is raised;
     * executeRequest turns it into Result.Error and checkBaseUrl turns it into false.
     */
    @Volatile
    private lateinit var domainConfigService: DomainService

    @Volatile
    private var currentRegion: Region = environmentDefaultRegion()

    /**
     * Completed by init after currentRegion is set. If init is never called, it never completes
     * and awaitReadyBlocking blocks forever.
     */
    private val readyState = CompletableDeferred<Unit>()

    val baseUrl: String get() = currentRegion.base
    /**
     * Negative configured values are clamped, for example -5 becomes 0.
     */
    val cooldownSeconds: Long get() = currentRegion.tts.cooldownSeconds.coerceAtLeast(0L)
    /**
     * With an empty endpoint list, a single endpoint is built from ttsHost and ttsPort, so callers
     * always receive at least one entry.
     */
    fun getTtsEndpoints(): List<Region.TtsEndpoint> {
        val endpoints = currentRegion.tts.endpoints
        if (endpoints.isEmpty()) {
            return listOf(Region.TtsEndpoint(currentRegion.ttsHost, currentRegion.ttsPort, 0))
        }
        return endpoints
    }
    val ttsHost: String get() = currentRegion.ttsHost
    val ttsPort: Int get() = currentRegion.ttsPort

    /**
     * Runs both probes concurrently in scope, and select handles whichever finishes first. A
     * usable first result (Success or EmptyData) is returned at once, with EmptyData replaced by
     * that source's built-in default. This means a fast EmptyData from one source wins over a
     * slower Success from the other. An unusable first result waits for the other probe, and
     * buildOutcome decides. The slower probe is not cancelled.
     */
    private suspend fun fetchRegionWithDiagnostics(
        cnConfigUrl: String,
        globalConfigUrl: String,
    ): RemoteFetchOutcome {

        ReaderLogger.debug(
            "DomainManager",
            "init,fetchRegion"
        )

        val cnDeferred = scope.async {
            fetchMeasured(ConfigSource.CN, cnConfigUrl)
        }
        val globalDeferred = scope.async {
            fetchMeasured(ConfigSource.GLOBAL, globalConfigUrl)
        }

        return select {
            cnDeferred.onAwait { cnResult ->
                if (cnResult.isUsableResult()) {
                    RemoteFetchOutcome(result = fallbackForEmptyResult(cnResult, ConfigSource.CN))
                } else {
                    buildOutcome(
                        ProbeOutcome(ConfigSource.CN, cnResult),
                        ProbeOutcome(ConfigSource.GLOBAL, globalDeferred.await()),
                    )
                }
            }
            globalDeferred.onAwait { globalResult ->
                if (globalResult.isUsableResult()) {
                    RemoteFetchOutcome(result = fallbackForEmptyResult(globalResult, ConfigSource.GLOBAL))
                } else {
                    buildOutcome(
                        ProbeOutcome(ConfigSource.GLOBAL, globalResult),
                        ProbeOutcome(ConfigSource.CN, cnDeferred.await()),
                    )
                }
            }
        }
    }

    /**
     * Same timing and logging as fetchMeasured, but it also builds a failure reason. For example,
     * Failed(500, "x") gives "SINGLE=FAILED_500=x". EmptyData is not replaced by a default here,
     * so init falls back to the cache or the default.
     */
    private suspend fun fetchSingleRegionWithDiagnostics(configUrl: String): RemoteFetchOutcome {
        val startAt = SystemClock.elapsedRealtime()
        // Cancellation is logged, then rethrown so the coroutine still cancels. Any other
        // Exception becomes Result.Error.
        val result = try {
            fetch(configUrl)
        } catch (e: CancellationException) {
            val endAt = SystemClock.elapsedRealtime()
            ReaderLogger.debug(
                "DomainManager",
                "domainConfigProbe,source=SINGLE,durationMs=${endAt - startAt},result=Cancelled"
            )
            throw e
        } catch (e: Exception) {
            Result.Error(e)
        }
        val endAt = SystemClock.elapsedRealtime()
        ReaderLogger.debug(
            "DomainManager",
            "domainConfigProbe,source=SINGLE,durationMs=${endAt - startAt},result=$result"
        )
        val failureReason = if (result is Result.Success) null else "SINGLE=${describeResult(result)}"
        return RemoteFetchOutcome(result = result, failureReason = failureReason)
    }

    private fun getGlobalDefaultRegion(): Region {
        ReaderLogger.debug("DomainManager", "globalDefaultRegion")
        return Region(
            base = "https://app.brightpage.example",
            ttsHost = "speech.brightpage.example",
            ttsPort = 7815,
            resource = "https://brightpage.example",
            stat = "https://stat.tallyhouse.example",
            elog = "https://e.brightpage.example:8443",
        )
    }

    /**
     * 🎯 职责: 环境到默认 Region 的映射
     * 📝 行为:
     * - PRE、TEST: 返回 [environmentDefaultRegion]
     * - PRO: 回退到 [proFallbackDefaultRegion]
     * 📌 注意事项: PRO 环境的远程配置由 [fetchRegionWithDiagnostics] 处理。
     */
    private fun resolveRegionForEnvironment(environment: Environment): Region {
        // For PRO this returns the time-zone-based fallback, not the base-package Region used to
        // initialise currentRegion.
        return when (environment) {
            Environment.PRE, Environment.TEST -> environmentDefaultRegion(environment)
            Environment.PRO -> proFallbackDefaultRegion()
        }
    }
    /**
     * 🎯 职责: 基于 IANA 时区判断设备是否位于中国大陆
     * 📝 行为:
     * - Asia/Shanghai、Asia/Urumqi、PRC -> true
     * - 其他时区 -> false
     * 📌 注意事项: 该判断仅依赖设备时区，不会进行网络请求。
     */
    private fun isMainlandChinaTimeZone(timeZoneId: String): Boolean {
        // Exact, case-sensitive ID match. Any other ID, such as "Asia/Hong_Kong", yields false.
        val result = when (timeZoneId) {
            "Asia/Shanghai",
            "Asia/Urumqi",
            "PRC" -> true
            else -> false
        }
        ReaderLogger.debug(
            "DomainManager",
            "isMainlandChinaTimeZone,timeZoneId=$timeZoneId,isMainland=$result"
        )
        return result
    }

    /**
     * 🎯 判断远程配置返回是否属于“请求成功”。
     * 📝 行为: Success 和 EmptyData 都视为请求成功，因为两者都已经拿到服务端响应。
     */
    private fun Result<Region>.isUsableResult(): Boolean {
        // Idle, Failed and Error count as unusable and trigger waiting for the other source.
        return this is Result.Success || this is Result.EmptyData
    }

    /**
     * 🎯 判断远程配置是否可直接使用。
     * 📝 行为: base、resource、stat、elog 均不能为空，
     * 且至少要有一个合法的 TTS 节点或合法的 ttsHost/ttsPort。
     */
    private fun isValidRegion(region: Region): Boolean {
        // An endpoint needs a non-blank host and a port in 1..65535. The ttsHost/ttsPort
        // alternative checks only port > 0, so 70000 passes that branch.
        val hasValidEndpoint = region.tts.endpoints.any { node ->
            node.host.isNotBlank() && node.port in 1..65535
        }
        return region.base.isNotBlank() &&
            (hasValidEndpoint || (region.ttsHost.isNotBlank() && region.ttsPort > 0)) &&
            region.resource.isNotBlank() &&
            region.stat.isNotBlank() &&
            region.elog.isNotBlank()
    }

    /**
     * Returns null when nothing is stored, when the JSON fails to parse, or when the adapter
     * yields null.
     */
    private suspend fun loadCache(appPreference: IAppPreference): Region? {
        ReaderLogger.debug("DomainManager", "loadCache")
        val json = appPreference.getDomainConfigJson()
        if (json.isBlank()) {
            return null
        }

        ReaderLogger.debug("DomainManager", "loadCache，json=$json")

        return runCatching {
            try {
                val moshi = MoshiProvider.getMoshi()
                // Builds an anonymous TypeToken subclass and reads its generic superclass argument
                // to obtain the Region type for the Moshi adapter.
                val type = (object : TypeToken<Region>() {}.javaClass.genericSuperclass as ParameterizedType)
                    .actualTypeArguments.first()
                moshi.adapter<Region>(type).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }.getOrNull()
    }

    /**
     * 🎯 preDefaultRegion
     * 📝 PRE 环境的预设默认 Region
     */
    private fun preDefaultRegion(): Region = Region(
            base = "https://app-pre.brightpage.example",
            ttsHost = "speech.soundgate.example",
            ttsPort = 8000,
            resource = "https://app-pre.brightpage.example",
            stat = "https://stat.tallyhouse.example",
            elog = "https://e.brightpage.example:8443",
        )


    /**
     * 🎯 职责: PRO 环境远程拉取失败或无效时的兜底 Region
     * 📝 行为: 根据默认时区进一步选择中国大陆默认域名或海外默认域名。
     */
    private fun proFallbackDefaultRegion(): Region {
        val timeZoneId = TimeZone.getDefault().id
        val region = if (isMainlandChinaTimeZone(timeZoneId)) {
            cnDefaultRegion()
        } else {
            getGlobalDefaultRegion()
        }
        ReaderLogger.debug(
            "DomainManager",
            "proFallbackDefaultRegion,timeZoneId=$timeZoneId,region=$region"
        )
        return region
    }

    private suspend fun resolveCacheOrDefaultRegion(appPreference: IAppPreference, defaultRegion: Region): Region {
        ReaderLogger.debug("DomainManager", "resolveCacheOrDefaultRegion")

        // 加载缓存中的region，可能为null
        val cacheRegion = loadCache(appPreference)
        if (cacheRegion == null) {
            return defaultRegion
        }

        ReaderLogger.debug(
            "DomainManager",
            "resolveCacheOrDefaultRegion,cache=${cacheRegion}"
        )

        val cacheValid = isValidRegion(cacheRegion)
        if (!cacheValid) {
            ReaderLogger.debug("DomainManager", "resolveCacheOrDefaultRegion,cache is invalid")
            return defaultRegion
        }

        val baseUrlSame = cacheRegion.base == defaultRegion.base
        if (baseUrlSame) {
            ReaderLogger.debug("DomainManager", "resolveCacheOrDefaultRegion,cache.base == default.base")
            return defaultRegion
        }

        // 缓存域名需在限定时间内校验可用，否则回退到默认 Region
        val baseOk = withTimeoutOrNull(5000L) {
            if (checkBaseUrl(cacheRegion.base)) cacheRegion else defaultRegion
        }

        ReaderLogger.debug("DomainManager", "resolveCacheOrDefaultRegion,checkBaseUrl result=$baseOk")

        return baseOk ?: defaultRegion

    }

    /**
     * second is the probe that finished later. If it is usable, it is returned (EmptyData becomes
     * its source default). Otherwise second's failed result is returned with both probes
     * described, CN first. Example: CN timed out and GLOBAL returned Failed(500, "x") gives
     * "CN=SocketTimeoutException=...;GLOBAL=FAILED_500=x".
     */
    private fun buildOutcome(first: ProbeOutcome, second: ProbeOutcome): RemoteFetchOutcome {
        if (second.result.isUsableResult()) {
            return RemoteFetchOutcome(
                result = fallbackForEmptyResult(second.result, second.source),
            )
        }
        val diagnosticSegments = listOf(first, second)
            .sortedBy { probe -> probe.source }
        return RemoteFetchOutcome(
            result = fallbackForEmptyResult(second.result, second.source),
            failureReason = diagnosticSegments.joinToString(separator = ";") { probe ->
                "${probe.source.name}=${describeResult(probe.result)}"
            },
        )
    }

    private fun isSameBaseUrl(first: String, second: String): Boolean {
        // 规范化比较：去除首尾空格与末尾斜杠，并忽略大小写
        fun String.normalize(): String = trim().trimEnd('/')
        return first.normalize().equals(second.normalize(), ignoreCase = true)
    }

    /**
     * If serialisation throws, an empty string is stored. loadCache treats that as having no
     * cache.
     */
    private suspend fun saveCache(appPreference: IAppPreference, region: Region) {
        ReaderLogger.debug("DomainManager", "saveCache,region=$region")

        val json = try {
            val moshi = MoshiProvider.getMoshi()
            val type = (object : TypeToken<Region>() {}.javaClass.genericSuperclass as ParameterizedType)
                .actualTypeArguments.first()
            // An empty indent keeps the output compact, on a single line.
            moshi.adapter<Region>(type).indent("").toJson(region)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        appPreference.saveDomainConfigJson(json)
    }

    /**
     * Only called for non-PRO environments. Calling it with PRO throws IllegalStateException.
     */
    private fun baseUrlFor(environment: Environment): String = when (environment) {
        Environment.PRE -> "https://app-pre.brightpage.example"
        Environment.TEST -> "https://app-test.coreworks.example"
        Environment.PRO -> error("PRO environment uses dual domain config requests")
    }

    /**
     * Replaces line breaks so a server or exception message stays on one log line.
     */
    private fun String.sanitizeForLog(): String {
        return replace('\n', ' ').replace('\r', ' ')
    }

    private fun testDefaultRegion(): Region = Region(
        base = "https://app-test.coreworks.example",
        ttsHost = "speech.soundgate.example",
        ttsPort = 8000,
        resource = "https://test.coreworks.example",
        stat = "https://stat.tallyhouse.example",
        elog = "https://e.brightpage.example",
    )

    /**
     * 空业务配置响应按网络成功处理，继续走对应来源的默认域名兜底。
     */
    private fun fallbackForEmptyResult(result: Result<Region>, source: ConfigSource): Result<Region> {
        // Because the replacement is a Success, init saves this built-in default to the cache as
        // if it had been fetched.
        return when (result) {
            is Result.EmptyData -> when (source) {
                ConfigSource.CN -> Result.Success(cnDefaultRegion())
                ConfigSource.GLOBAL -> Result.Success(getGlobalDefaultRegion())
            }
            else -> result
        }
    }

    /**
     * Produces the per-source diagnostic token. Messages are cut to 200 characters, and only
     * Failed and Error messages have line breaks removed.
     */
    private fun describeResult(result: Result<Region>): String {
        return when (result) {
            Result.Idle -> "IDLE"
            is Result.Success -> "SUCCESS"
            is Result.EmptyData -> "EMPTY_DATA=${result.msg.take(200)}"
            is Result.Error -> describeException(result.exception)
            is Result.Failed -> "FAILED_${result.errorCode}=${result.errorMsg.orEmpty().sanitizeForLog().take(200)}"
        }
    }

    private fun describeException(exception: Throwable): String {
        // Anonymous exception classes have a blank simpleName, so the name "Exception" is used
        // instead.
        val exceptionName = exception::class.java.simpleName.ifBlank { "Exception" }
        val message = exception.message.orEmpty().sanitizeForLog().take(200)
        return if (message.isBlank()) {
            exceptionName
        } else {
            "$exceptionName=$message"
        }
    }

    /**
     * 🎯 cnDefaultRegion
     * 📝 PRO 环境中国大陆的预设默认 Region
     */
    private fun cnDefaultRegion(): Region {
        ReaderLogger.debug("DomainManager", "cnDefaultRegion")
        return Region(
            base = "https://pageapp.northvoice.example",
            ttsHost = "speech.soundgate.example",
            ttsPort = 8000,
            resource = "https://page.northvoice.example",
            stat = "https://stat.tallyhouse.example",
            elog = "https://e.brightpage.example:8443",
        )
    }

    /**
     * 🎯 职责: 按环境返回默认 Region
     * 📝 行为: PRE/TEST 使用预设 Region，PRO 使用基础包配置 [remoteDefaultRegion]。
     */
    private fun environmentDefaultRegion(environment: Environment = Environment.PRO): Region {
        // The PRO default argument is what the currentRegion initialiser relies on.
        ReaderLogger.debug("DomainManager", "environmentDefaultRegion,environment=$environment")
        return when (environment) {
            Environment.PRE -> preDefaultRegion()
            Environment.TEST -> testDefaultRegion()
            Environment.PRO -> remoteDefaultRegion()
        }
    }

    /**
     * Takes every host except elog from the base package config. elog is fixed.
     */
    private fun remoteDefaultRegion(): Region {
        val config = BasePackageConfigProvider.getConfig()
        return Region(
            base = config.apiBaseUrl,
            ttsHost = config.ttsHost,
            ttsPort = config.ttsPort,
            resource = config.resourceBaseUrl,
            stat = config.cbasUploadUrl,
            elog = "https://e.brightpage.example:8443",
        )
    }

    /**
     * Appends the config path to the given base. A response code of 0 is parsed. A null parse
     * becomes EmptyData, unless the DTO type is a Collection, checked by reflection. Any other
     * code becomes Failed with the server's code and message. Every Throwable, cancellation
     * included, becomes Result.Error.
     */
    private suspend fun executeRequest(url: String): Result<DomainConfigsDTO> = try {
            val response = domainConfigService.getDomainConfigs(url.plus("/server/config/region"))
            if (response.code == 0) {
                val parsed = ResponseParser.parse(response)
                if (parsed == null) {
                    if (Collection::class.java.isAssignableFrom(DomainConfigsDTO::class.java)) {
                        Result.Success(emptyList<Any>() as DomainConfigsDTO)
                    } else {
                        Result.EmptyData()
                    }
                } else {
                    Result.Success(parsed)
                }
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }

    /**
     * A successfully fetched Region that fails isValidRegion is downgraded to EmptyData. Callers
     * then treat the source as reachable but empty and substitute its default.
     */
    private suspend fun fetch(url: String): Result<Region> {
        val result = withContext(Dispatchers.IO) { executeRequest(url) }
        return when (result) {
            is Result.Success -> {
                val region = result.data.region.toRegion()
                if (isValidRegion(region)) Result.Success(region) else Result.EmptyData()
            }
            else -> result.rejectSuccess()
        }
    }

    /**
     * 🎯 fetchMeasured
     * 📝 行为: 单次远程域名配置请求 fetch，并打印探测耗时。
     */
    private suspend fun fetchMeasured(source: ConfigSource, configUrl: String): Result<Region> {
        // Logs the elapsed time for each probe. Cancellation is logged and rethrown; other
        // exceptions become Result.Error.
        val startAt = SystemClock.elapsedRealtime()
        val result = try {
            fetch(configUrl)
        } catch (e: CancellationException) {
            val endAt = SystemClock.elapsedRealtime()
            ReaderLogger.debug(
                "DomainManager",
                "domainConfigProbe,source=$source,durationMs=${endAt - startAt},result=Cancelled"
            )
            throw e
        } catch (e: Exception) {
            Result.Error(e)
        }
        val endAt = SystemClock.elapsedRealtime()
        ReaderLogger.debug(
            "DomainManager",
            "domainConfigProbe,source=$source,durationMs=${endAt - startAt},result=$result"
        )
        return result
    }

    /**
     * Any 2xx response counts as reachable. The body is closed so the connection is released. Any
     * exception means unreachable.
     */
    suspend fun checkBaseUrl(baseUrl: String): Boolean {
        return try {
            ReaderLogger.debug("DomainManager", "checkBaseUrl start,baseUrl=$baseUrl")

            val response = domainConfigService.downloadFile(baseUrl)
            response.body()?.close()

            ReaderLogger.debug(
                "DomainManager",
                "checkBaseUrl result,baseUrl=$baseUrl,code=${response.code()},isSuccessful=${response.isSuccessful}"
            )

            response.isSuccessful
        } catch (throwable: Exception) {
            ReaderLogger.error("DomainManager", "checkBaseUrl failed,baseUrl=$baseUrl,throwable=$throwable")
            // 校验失败等价于不可用
            false
        }
    }

    /**
     * Returns immediately; resolution happens on scope. The service must be stored before
     * launching, because the coroutine and checkBaseUrl read it.
     */
    fun init(
        appPreference: IAppPreference,
        environment: Environment,
        domainConfigService: DomainService,
        onReady: ((InitResult) -> Unit)?
    ) {
        this.domainConfigService = domainConfigService

        ReaderLogger.debug("DomainManager", "init,environment=$environment")

        scope.launch {
            // Computed before the fetch so both the non-success branch and the exception branch
            // can fall back to it.
            val defaultRegion = resolveRegionForEnvironment(environment)
            val region = try {
                val outcome = if (environment == Environment.PRO) {
                    fetchRegionWithDiagnostics(
                        "https://pageapp.northvoice.example",
                        "https://app.brightpage.example",
                    )
                } else {
                    fetchSingleRegionWithDiagnostics(baseUrlFor(environment))
                }
                val result = outcome.result
                // Only a Success is cached, including built-in defaults substituted for EmptyData.
                if (result is Result.Success) {
                    saveCache(appPreference, result.data)
                    result.data
                } else {
                    resolveCacheOrDefaultRegion(appPreference, defaultRegion)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                resolveCacheOrDefaultRegion(appPreference, defaultRegion)
            }
            // Set before readyState completes, so any waiter that resumes reads the final Region.
            currentRegion = region
            readyState.complete(Unit)
            onReady?.invoke(InitResult(region, emptyList()))
        }
    }

    /**
     * 有限期阻塞等待就绪，如果超过期限，后续会基于currentRegion兜底。
     */
    fun waitUntilReadyOrNull(): Boolean {
        // awaitReadyWithTimeout bounds the wait, and the TimeoutCancellationException branch
        // reports the timeout.
        return try {
            // Blocks the calling thread for at most 12 seconds. It returns true once init has
            // finished; otherwise currentRegion keeps its earlier value, such as the base-package
            // default.
            runBlocking { awaitReadyWithTimeout() }
        } catch (e: TimeoutCancellationException) {
            ReaderLogger.error(
                "DomainManager",
                "waitUntilReadyOrNull timeout, use current region. throwable=$e"
            )
            false
        } catch (e: Exception) {
            ReaderLogger.error(
                "DomainManager",
                "waitUntilReadyOrNull failed, use current region. throwable=$e"
            )
            false
        }
    }

    /**
     * 阻塞等待就绪，不给兜底
     */
    fun awaitReadyBlocking() {
        // Fast path that skips runBlocking once init has completed.
        if (readyState.isCompleted) return

        // Only logs; the call still blocks the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ReaderLogger.error("DomainManager", "awaitReadyBlocking called on main thread")
        }

        // No timeout: this waits for as long as init takes.
        val result = runBlocking {
            readyState.await()
            true
        }
        if (result != true) {
            ReaderLogger.warn("DomainManager", "awaitInitBlocking timeout, use current region=$currentRegion")
        }
    }

    private suspend fun awaitReadyState(): Boolean {
        readyState.await()
        return true
    }

    private suspend fun awaitReadyWithTimeout(): Boolean {
        // The 12000 ms bound raises TimeoutCancellationException, which waitUntilReadyOrNull
        // catches.
        return withTimeout(12000L) {
            awaitReadyState()
        }
    }

    /**
     * Runs one measured CN fetch and tags the result with its source.
     */
    private suspend fun probeCnSource(cnConfigUrl: String): ProbeOutcome {
        val source = ConfigSource.CN
        return ProbeOutcome(source, fetchMeasured(source, cnConfigUrl))
    }

    private suspend fun probeGlobalSource(globalConfigUrl: String): ProbeOutcome {
        val source = ConfigSource.GLOBAL
        return ProbeOutcome(source, fetchMeasured(source, globalConfigUrl))
    }

    /**
     * Used when the GLOBAL probe finished first: a usable result is taken directly, otherwise the
     * CN probe is awaited and buildOutcome decides.
     */
    private suspend fun resolveWithDomesticProbe(
        globalProbe: ProbeOutcome,
        cnDeferred: Deferred<ProbeOutcome>
    ): RemoteFetchOutcome {
        return if (globalProbe.result.isUsableResult()) {
            RemoteFetchOutcome(fallbackForEmptyResult(globalProbe.result, globalProbe.source))
        } else {
            buildOutcome(globalProbe, cnDeferred.await())
        }
    }

    /**
     * Mirror of resolveWithDomesticProbe with CN finishing first and GLOBAL awaited as the
     * fallback.
     */
    private suspend fun resolveWithOverseasProbe(
        cnProbe: ProbeOutcome,
        globalDeferred: Deferred<ProbeOutcome>
    ): RemoteFetchOutcome {
        return if (cnProbe.result.isUsableResult()) {
            RemoteFetchOutcome(fallbackForEmptyResult(cnProbe.result, cnProbe.source))
        } else {
            buildOutcome(cnProbe, globalDeferred.await())
        }
    }

    private suspend fun fetchInitialRegionOutcome(): RemoteFetchOutcome {
        // Uses different config URLs from the pair passed to fetchRegionWithDiagnostics in init.
        return fetchRegionWithDiagnostics("https://cn-config.example", "https://global-config.example")
    }

    private suspend fun fetchSingleRegionOutcome(configUrl: String): RemoteFetchOutcome {
        return fetchSingleRegionWithDiagnostics(configUrl)
    }

    /**
     * Orders probes CN before GLOBAL by enum ordinal, the same order buildOutcome gets from
     * sortedBy.
     */
    private class SourceOrderComparator : Comparator<ProbeOutcome> {
            override fun compare(a: ProbeOutcome, b: ProbeOutcome): Int =
                a.source.ordinal.compareTo(b.source.ordinal)
        }
}
