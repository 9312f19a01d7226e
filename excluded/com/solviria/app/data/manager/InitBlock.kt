/*
 * Decides which Region the app uses at startup, reports that choice through onReady, and lists the
 * domain-config analytics events raised along the way. In PRO it fetches the region remotely and
 * falls back to the cached or default region. In PRE and TEST it fetches one region from the
 * environment's base URL and falls back to the default region. Any throwable, including a timeout,
 * gives the default region. The chosen region is then set as current, readyState is completed, and
 * the cache is written only after a successful remote fetch.
 */
package com.solviria.app.data.manager

import app.log.ReaderLogger
import com.solviria.app.core.env.Environment
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.Region
import com.solviria.app.data.preference.app.IAppPreference
import events2.DomainConfigBaseChangedEvent
import events2.DomainConfigProbeAllFailedEvent
import kotlinx.coroutines.withTimeout
import analytics.AnalyticsEvent
import java.util.TimeZone

private class InitBlock(
    private val onReady: ((DomainManager.InitResult) -> Unit)?,
    private val environment: Environment,
    private val appPreference: IAppPreference
):suspend () -> Unit{
    override suspend fun invoke() {
        val domainEvents = mutableListOf<AnalyticsEvent>()
        // 请求超时时间（毫秒）
        val timeOutMillis = 5_000L
        // Only a successful PRO remote fetch sets this, and only then is the region written to the
        // cache below.
        var fetchedFromRemote = false

        val region = try {
            when (environment) {
                Environment.PRO -> {
                    // 正式环境：远端配置服务 + 缓存 + 默认三级探测
                    val fetchOutcome = withTimeout(timeOutMillis) { DomainManager.fetchRegion() }
                    val fetched = fetchOutcome?.result
                    ReaderLogger.debug("DomainManager","init,fetchRegion result=${fetched}")

                    if (fetched is Result.Success) {
                        fetchedFromRemote = true
                        // The cache is read before saveCache runs further down, so it still holds
                        // the previous run's region, which is what this comparison needs.
                        DomainManager.readCache(appPreference)?.let { cache ->
                            if (!DomainManager.isSameBaseUrl(cache.base, fetched.data.base)) {
                                domainEvents += DomainConfigBaseChangedEvent(
                                    previousEffectiveBaseUrl = cache.base,
                                    newEffectiveBaseUrl = fetched.data.base
                                )
                            }
                        }
                        fetched.data
                    } else {
                        // "OVERALL_TIMEOUT" is the reason used when fetchOutcome itself is null.
                        domainEvents += DomainConfigProbeAllFailedEvent(
                            timezone = TimeZone.getDefault().id,
                            finalFailureReason = fetchOutcome?.failureReason ?: "OVERALL_TIMEOUT"
                        )
                        val defaultRegion = DomainManager.resolveDefaultRegion(environment)
                        DomainManager.resolveCacheOrDefaultRegion(appPreference, defaultRegion)
                    }
                }
                Environment.PRE, Environment.TEST -> {
                    // 非 PRO：单环境 BASE_URL
                    val baseUrl = DomainManager.baseUrlFor(environment)
                    val singleRegionOutcome = withTimeout(timeOutMillis) { DomainManager.fetchSingleRegion(baseUrl) }
                    val singleRegion = singleRegionOutcome?.result
                    ReaderLogger.debug("DomainManager","init,fetchSingleRegion result=${singleRegion}")

                    if (singleRegion is Result.Success) {
                        // 请求成功：使用远端返回的区域
                        singleRegion.data
                    } else {
                        // 请求失败：直接兜底默认环境
                        DomainManager.resolveDefaultRegion(environment)
                    }
                }
            }
        } catch (t: Throwable) {
             ReaderLogger.error("DomainManager","init failed, use default region. throwable=$t")
            // In PRO the failure event may already be recorded before the fallback lookups throw,
            // so this check keeps it from being added twice.
            if (domainEvents.none { it is DomainConfigProbeAllFailedEvent }) {
                // 异常中断：整体 INIT 流程异常
                domainEvents += DomainConfigProbeAllFailedEvent(
                    timezone = TimeZone.getDefault().id,
                    finalFailureReason = "INIT_EXCEPTION=${DomainManager.describeException(t)}"
                )
            }
             DomainManager.resolveDefaultRegion(environment)
        }
        ReaderLogger.debug("DomainManager","init,finalRegion=${region} ")

        // The region is set before readyState completes, so anything waiting on readyState sees
        // the new region.
        DomainManager.setCurrentRegion(region)
         if (!DomainManager.readyState.isCompleted) {
                DomainManager.readyState.complete(Unit)
             }
        if (fetchedFromRemote) {
            // 仅远端拉取成功才写入缓存
            try {
                DomainManager.saveCache(appPreference,region)
            } catch (t: Throwable) {
                ReaderLogger.error("DomainManager", "saveCache failed: throwable=$t")
            }
        }
        // toList hands onReady a separate list rather than the mutable one built above.
        onReady?.invoke(DomainManager.InitResult(region, domainEvents.toList()))
    }

}
