/*
 * Decides whether the offline TTS entry is shown by picking a tier in priority order. A debug
 * override stored in preferences forces OPEN. Next, a tier pushed in through updateTier wins.
 * Otherwise a local device probe gives TRIAL or BLOCKED. The server tier is kept only in an
 * in-memory flow that starts as null, so the local probe decides until updateTier is first called.
 * The debug flag is read lazily from private preferences, and setForceEnabled keeps the cached
 * flow in step with storage.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.core.utils.DeviceInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 阅读器离线 TTS 设备资格判定入口。
 *
 * 默认使用本地识别的设备动态信息做预筛选；当接口返回服务端后台配置的功能开放状态后，
 * 以服务端为准，本地仅作为兜底和补充日志。
 */
object OfflineTtsDeviceCapability {

    /**
     * 离线 TTS 功能阶段。
     *
     * - BLOCKED：不展示入口；
     * - TRIAL：体验阶段；
     * - OPEN：正式开放。
     */
    enum class Tier {
        BLOCKED,
        TRIAL,
        OPEN;

        companion object {
            /** 按枚举名查找阶段；无匹配时返回 null。 */
            fun fromName(value: String?): Tier? = entries.firstOrNull { it.name == value }
        }
    }

    data class Decision(
        val tier: Tier,
        val source: String,
        val reason: String
    )

    /**
     * Stays null until the first observeForceEnabled call loads it. After that, every caller in
     * the process shares this one flow.
     */
    private var debugForceEnabled: MutableStateFlow<Boolean>? = null
    /**
     * Null means no server tier has arrived yet in this process, so evaluate falls back to the
     * local probe.
     */
    private val tierState = MutableStateFlow<Tier?>(null)
    private val tierFlow: StateFlow<Tier?> = tierState.asStateFlow()
    /**
     * Holds the last summary that was logged, so identical decisions in a row produce only one log
     * line.
     */
    private var lastDecisionSummary: String? = null

    @Synchronized
    private fun logDecision(tier: Tier, source: String, reason: String) {
        val entryVisible = tier != Tier.BLOCKED
        val summary = "Offline TTS eligibility: tier=$tier, source=$source, entryVisible=$entryVisible, reason=$reason"
        // Repeated resolveTier or isEligible calls stay quiet unless the tier, source or reason
        // text changes.
        if (lastDecisionSummary == summary) return
        lastDecisionSummary = summary
        ReaderLogger.info(TAG, summary)
    }

    /**
     * 判断当前设备是否允许展示本地离线 TTS 入口。
     *
     * @param context 用于读取设备信息和调试开关的上下文。
     * @return 解析出的分层结果不为 BLOCKED 时返回 true。
     */
    fun isEligible(context: Context): Boolean = resolveTier(context) != Tier.BLOCKED

    /** 返回当前会话内最近一次服务端推送的阶段；尚未收到接口数据时为 null。 */
    fun getTierFlow(): StateFlow<Tier?> = tierFlow

    /**
     * 解析当前设备所属的分层并写入差异日志。
     *
     * - debug 强制开启：OPEN；
     * - 服务端已下发：采用服务端档位；
     * - 否则：本地判定结果映射——硬性不准入 → BLOCKED，其他满足硬件门槛 → TRIAL。
     *
     * @param context 用于读取设备信息和调试开关的上下文。
     * @return 当前分层。
     */
    fun resolveTier(context: Context): Tier {
        val decision = evaluate(context)
        logDecision(decision.tier, decision.source, decision.reason)
        return decision.tier
    }

    /**
     * 记录服务端下发的最新档位。
     *
     * @param tier 服务端最新档位。
     */
    fun updateTier(tier: Tier) {
        val current = tierState.value
        // Pushing the same tier again neither logs nor emits to collectors.
        if (current == tier) return
        ReaderLogger.info(
            TAG,
            "Offline TTS tier changed: $current -> $tier"
        )
        tierState.value = tier
    }

    /**
     * 评估入口：调试开关 → 服务端阶段 → 本地硬件预检。
     */
    fun evaluate(context: Context): Decision {
        // The debug override outranks everything, even a server tier of BLOCKED.
        if (observeForceEnabled(context).value) {
            return Decision(Tier.OPEN, "debug_override", "调试开关强制开启，忽略设备准入限制")
        }
        // Any non-null server tier, BLOCKED included, skips the local probe entirely.
        tierState.value?.let { serverTier ->
            val reason = if (serverTier == Tier.BLOCKED) {
                "服务端档位禁止开放"
            } else {
                "服务端档位允许开放"
            }
            return Decision(serverTier, "server", reason)
        }

        val deviceInfo = DeviceInfo.probe(context)
        val blockReason = deviceInfo.blockReason()
        // The local probe never yields OPEN. A device that passes gets at most TRIAL.
        val tier = if (blockReason == null) Tier.TRIAL else Tier.BLOCKED
        val reason = blockReason ?: "本地硬件初筛通过"
        // The reason carries the probed figures, so the log shows what the local check saw.
        return Decision(
            tier = tier,
            source = "local",
            reason = "$reason, sdkVersion=${deviceInfo.sdkVersion}, " +
                "supportsArm64=${deviceInfo.supportsArm64}, " +
                "memoryBytes=${deviceInfo.memoryBytes}, " +
                "memorySource=${deviceInfo.memorySource}"
        )
    }

    private const val TAG = "OfflineTtsDeviceCapability"

    /** 当前调试入口开关状态；首次访问时从本地偏好读取。 */
    @Synchronized
    fun observeForceEnabled(context: Context): StateFlow<Boolean> {
        var state = debugForceEnabled
        // Preferences are read only on first access. After that, only setForceEnabled changes the
        // cached value.
        if (state == null) {
            val preferences = context.getSharedPreferences(
                OfflineTtsStorage.scopedName("offline_tts_debug"),
                Context.MODE_PRIVATE
            )
            val initial = preferences.getBoolean(KEY_FORCE_ENABLED, false)
            state = MutableStateFlow(initial)
            debugForceEnabled = state
        }
        return state.asStateFlow()
    }

    @Synchronized
    fun setForceEnabled(context: Context, enabled: Boolean) {
        // Makes sure debugForceEnabled is set, so the !! below cannot throw. The nested
        // synchronized call is allowed because JVM monitors are reentrant.
        observeForceEnabled(context)
        // apply() writes to disk asynchronously. The flow is updated directly below, so observers
        // see the new value at once.
        context.getSharedPreferences(
            OfflineTtsStorage.scopedName("offline_tts_debug"),
            Context.MODE_PRIVATE
        ).edit()
            .putBoolean(KEY_FORCE_ENABLED, enabled)
            .apply()
        ReaderLogger.info(
            TAG,
            "Offline TTS force enabled changed: enabled=$enabled"
        )
        debugForceEnabled!!.value = enabled
    }

    private const val KEY_FORCE_ENABLED = "force_enabled"
}
