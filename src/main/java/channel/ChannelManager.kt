/*
 * Resolves the app's distribution channel once at startup and serves the result to the rest of the
 * app. initialize reads the Walle channel from the APK and the bundled JSON channel config, each
 * failing softly to a safe default. It then hands both to buildChannelContext, which picks the
 * policy and records any fallback reason. The resulting ChannelContext is cached, and the getters
 * throw until initialize has succeeded, so initialize must run before any of them.
 */
package channel

import android.content.Context
import com.solviria.app.core.channel.UpdateStrategy
import com.solviria.app.core.config.BasePackageType
import app.log.ReaderLogger
import org.json.JSONObject
import walle.ApkChannelReader

object ChannelManager {

    /**
     * Written only inside the synchronized initialize; volatile so that getters reading without
     * the lock see the finished context.
     */
    @Volatile
    private var cachedContext: ChannelContext? = null

    // 私有常量
    private val CHANNEL_NAME_PATTERN = Regex("^[a-z0-9][a-z0-9._-]{0,63}$")

    fun getCachedContext(): ChannelContext =
        cachedContext ?: error("ChannelManager must be initialized before use")

    /**
     * Returns the resolved channel, which is the Walle channel when that was accepted, not
     * necessarily the default passed to initialize.
     */
    fun getDefaultDistributionChannel(): String = getCachedContext().distributionChannel

    fun getPolicy(): DistributionPolicy = getCachedContext().policy

    /**
     * The first call wins: a later call, even with different arguments, only logs and keeps the
     * original context.
     */
    @Synchronized
    fun initialize(
        context: Context,
        basePackageType: BasePackageType,
        defaultDistributionChannel: String,
    ) {
        cachedContext?.let {
            if (it.basePackageType == basePackageType &&
                it.defaultDistributionChannel == defaultDistributionChannel
            ) {
                ReaderLogger.warn(TAG, "渠道管理器已经初始化，忽略相同参数的重复调用")
            } else {
                ReaderLogger.error(
                    TAG,
                    "渠道管理器重复初始化且参数不一致，继续保留首次渠道上下文: " +
                        "existingBasePackageType=${it.basePackageType}, " +
                        "requestedBasePackageType=$basePackageType, " +
                        "existingDefault=${it.defaultDistributionChannel}, " +
                        "requestedDefault=$defaultDistributionChannel",
                )
            }
            return
        }

        val rawWalleChannel = runCatching {
            // A blank Walle value counts as absent; any exception while reading is logged and also
            // yields null.
            ApkChannelReader.readChannel(context.applicationContext)?.takeIf { it.isNotBlank() }
        }.getOrElse {
            ReaderLogger.error(TAG, "读取 Walle 渠道失败，将使用母包默认渠道", it)
            null
        }

        val configuration = runCatching {
            context.assets.open(CHANNEL_CONFIG_FILE).bufferedReader().use { reader ->
                parseDistributionConfiguration(reader.readText())
            }
        }.getOrElse {
            ReaderLogger.error(TAG, "渠道配置加载失败，将使用母包安全默认策略", it)
            // A missing or malformed config yields no policies and no temporary channels, so
            // buildChannelContext reports the default as not configured and uses
            // createDefaultPolicy.
            DistributionChannelConfiguration(
                allowTemporaryChannels = false,
                policies = emptyMap(),
            )
        }

        val channelContext = buildChannelContext(
            basePackageType = basePackageType,
            defaultDistributionChannel = defaultDistributionChannel,
            rawWalleChannel = rawWalleChannel,
            policies = configuration.policies,
            allowTemporaryChannels = configuration.allowTemporaryChannels,
        )
        channelContext.fallbackReason?.let { reason ->
            ReaderLogger.error(TAG, "渠道解析发生回退: $reason")
        }
        if (channelContext.inheritsDefaultPolicy) {
            ReaderLogger.info(
                TAG,
                "临时渠道 ${channelContext.distributionChannel} 继承母包默认渠道 " +
                    "${channelContext.defaultDistributionChannel} 的策略",
            )
        }
        ReaderLogger.info(
            TAG,
            "渠道初始化完成: basePackageType=${channelContext.basePackageType}, " +
                "default=${channelContext.defaultDistributionChannel}, " +
                "rawWalle=${channelContext.rawWalleChannel}, " +
                "distribution=${channelContext.distributionChannel}",
        )
        // Stored last, so if buildChannelContext throws on a blank default channel, the manager
        // stays uninitialized and the getters keep failing.
        cachedContext = channelContext
    }

    fun isValidChannelName(channel: String): Boolean =
        CHANNEL_NAME_PATTERN.matches(channel)

    /**
     * Throws JSONException for missing or mistyped keys, and IllegalArgumentException for a wrong
     * schema version, an empty list, a bad or repeated channel name, or an unknown enum name;
     * initialize catches all of these.
     */
    fun parseDistributionConfiguration(json: String): DistributionChannelConfiguration {
        val root = JSONObject(json)
        require(root.getInt("schemaVersion") == SUPPORTED_SCHEMA_VERSION) {
            "Unsupported distribution channel schemaVersion"
        }
        val channels = root.getJSONArray("channels")
        require(channels.length() > 0) { "Distribution channel list is empty" }

        val policies = buildMap {
            for (index in 0 until channels.length()) {
                val item = channels.getJSONObject(index)
                val channel = item.getString("channel")
                require(isValidChannelName(channel)) { "Invalid distribution channel: $channel" }
                require(!containsKey(channel)) { "Duplicate distribution channel: $channel" }
                put(channel, parsePolicy(item, channel))
            }
        }
        return DistributionChannelConfiguration(
            allowTemporaryChannels = root.optBoolean("allowTemporaryChannels", false),
            policies = policies,
        )
    }

    /**
     * The Walle channel is honored only when the default channel is configured for this base
     * package and no rule below rejects it; otherwise the default policy is used.
     */
    fun buildChannelContext(
        basePackageType: BasePackageType,
        defaultDistributionChannel: String,
        rawWalleChannel: String?,
        policies: Map<String, DistributionPolicy>,
        allowTemporaryChannels: Boolean,
    ): ChannelContext {
        require(defaultDistributionChannel.isNotBlank()) { "Default distribution channel must not be blank" }
        val defaultConfiguredPolicy = policies[defaultDistributionChannel]
        // A configured default whose base package differs is replaced by the built-in default
        // policy for this package.
        val defaultPolicy = defaultConfiguredPolicy?.takeIf {
            it.basePackageType == basePackageType
        } ?: createDefaultPolicy(defaultDistributionChannel, basePackageType)
        val walleConfiguredPolicy = rawWalleChannel?.let { policies[it] }
        // Checks run in order and the first match wins, so default-channel problems are reported
        // even when the Walle channel is fine; a null reason means the Walle channel, if any, is
        // accepted.
        val fallbackReason = when {
            defaultConfiguredPolicy == null ->
                "默认渠道 $defaultDistributionChannel 未配置"
            defaultConfiguredPolicy.basePackageType != basePackageType ->
                "默认渠道 $defaultDistributionChannel 与母包 $basePackageType 不兼容"
            rawWalleChannel == null -> null
            !isValidChannelName(rawWalleChannel) -> "Walle 渠道名不合法: $rawWalleChannel"
            walleConfiguredPolicy != null &&
                walleConfiguredPolicy.basePackageType != basePackageType ->
                "Walle 渠道 $rawWalleChannel 与母包 $basePackageType 不兼容"
            walleConfiguredPolicy == null && !allowTemporaryChannels ->
                "母包未开启临时渠道能力，未知 Walle 渠道 $rawWalleChannel"
            // Example: a GOOGLE_PLAY package with temporary channels on and an unconfigured Walle
            // channel "promo_1" lands here and keeps the default policy.
            walleConfiguredPolicy == null && basePackageType == BasePackageType.GOOGLE_PLAY ->
                "Google Play 母包不允许临时 Walle 渠道 $rawWalleChannel"
            else -> null
        }
        // True only for an accepted Walle channel that has no policy of its own, i.e. a temporary
        // channel.
        val inheritsDefaultPolicy = rawWalleChannel != null &&
            walleConfiguredPolicy == null &&
            fallbackReason == null
        // Example: a non-Google-Play package, Walle "promo_1" unconfigured and temporary channels
        // on gives no fallback, so the default policy is copied with channel "promo_1" and
        // emitWithWalle forced on; a configured, compatible Walle channel uses its own policy
        // unchanged.
        val resolvedPolicy = if (fallbackReason == null && rawWalleChannel != null) {
            walleConfiguredPolicy ?: defaultPolicy.copy(
                channel = rawWalleChannel,
                emitWithWalle = true,
            )
        } else {
            defaultPolicy
        }
        return ChannelContext(
            basePackageType = basePackageType,
            defaultDistributionChannel = defaultDistributionChannel,
            rawWalleChannel = rawWalleChannel,
            distributionChannel = resolvedPolicy.channel,
            policy = resolvedPolicy,
            inheritsDefaultPolicy = inheritsDefaultPolicy,
            fallbackReason = fallbackReason,
        )
    }

    /**
     * Google Play packages get Google Play updates, no Walle emission and review rating; other
     * packages get Walle emission, direct APK updates and no review rating. Social community is
     * off for isCn packages, and the other three features are always on.
     */
    private fun createDefaultPolicy(
        channel: String,
        basePackageType: BasePackageType,
    ): DistributionPolicy {
        val emitWithWalle = basePackageType != BasePackageType.GOOGLE_PLAY
        val updateStrategy = if (basePackageType == BasePackageType.GOOGLE_PLAY) {
            UpdateStrategy.GOOGLE_PLAY
        } else {
            UpdateStrategy.DIRECT_APK
        }
        val features = ChannelFeaturePolicy(
            recommendBook = true,
            aiSearch = true,
            aiConversation = true,
            reviewRating = basePackageType == BasePackageType.GOOGLE_PLAY,
            socialCommunity = !basePackageType.isCn,
        )
        return DistributionPolicy(
            channel = channel,
            basePackageType = basePackageType,
            emitWithWalle = emitWithWalle,
            updateStrategy = updateStrategy,
            features = features,
        )
    }

    /**
     * The channel name comes from the caller, not from the JSON object; all five feature flags and
     * both enum names are required.
     */
    private fun parsePolicy(json: JSONObject, channel: String): DistributionPolicy {
        val features = json.getJSONObject("features")
        return DistributionPolicy(
            channel = channel,
            basePackageType = BasePackageType.valueOf(json.getString("basePackageType")),
            emitWithWalle = json.getBoolean("emitWithWalle"),
            updateStrategy = UpdateStrategy.valueOf(json.getString("updateStrategy")),
            features = ChannelFeaturePolicy(
                recommendBook = features.getBoolean("recommendBook"),
                aiSearch = features.getBoolean("aiSearch"),
                aiConversation = features.getBoolean("aiConversation"),
                reviewRating = features.getBoolean("reviewRating"),
                socialCommunity = features.getBoolean("socialCommunity"),
            ),
        )
    }

    private const val TAG = "ChannelManager"

    private const val CHANNEL_CONFIG_FILE = "distribution-channels-config.json"

    private const val SUPPORTED_SCHEMA_VERSION = 1

}
