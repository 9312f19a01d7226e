/*
 * Resolves a publication's content language by ranking four candidates: an explicitly specified
 * language, an online source language, a language reported by OCR, and the manifest metadata
 * language. applyLanguages parses the inputs while the publication is built, writes the winning
 * explicit language into the metadata and registers a LanguageConfiguration service that holds all
 * the candidates. Later lookups find that service: getContentLanguageFlow starts OCR observation
 * once and returns the service's StateFlow, and the other getters read its current value.
 * Publications without the service fall back to the metadata language alone.
 */
package com.solviria.app.reader.utils

import app.log.ReaderLogger
import com.solviria.app.reader.utils.extensions.resolveLanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import ocr.OcrLanguageSource
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import java.util.Locale

/**
 * 统一解析阅读器当前内容语言。
 */
object ReaderLanguageResolver {
    /** 标记实际采用的语言来源。 */
    enum class Source {
        /**
         * Declared in priority order, and computeState checks the sources in this same order.
         */
        SPECIFIED,
        ONLINE_SOURCE,
        OCR,
        METADATA,
        UNKNOWN
    }

    /** 内容语言与其来源。 */
    data class ContentLanguageState(
        val language: Language?,
        val source: Source
    )

    /**
     * A Readium publication service holding the parsed candidates; its state is recomputed
     * whenever a usable OCR language arrives, and close cancels the scope so later OCR updates are
     * ignored.
     */
    private class LanguageConfiguration(
        val specifiedLanguage: Language?,
        val sourceLanguage: Language?,
        private val metadataLanguage: Language?
    ) : Publication.Service {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        /**
         * Computed during construction, before any OCR result has arrived, so the initial state
         * never reports OCR as its source.
         */
        private val mutableState = MutableStateFlow(computeState())
        private var ocrLanguage: Language? = null
        /**
         * Prevents a second collector from being launched when observe is called again.
         */
        private var observing = false

        val state: StateFlow<ContentLanguageState> = mutableState.asStateFlow()

        override fun close() {
            scope.cancel()
        }

        @Synchronized
        fun observe(scheduler: OcrLanguageSource?) {
            // A specified language always outranks OCR, so observing would be pointless;
            // observation is also skipped when there is no OCR source or the scope is already
            // closed.
            if (observing || scheduler == null || specifiedLanguage != null || !scope.isActive) return
            observing = true
            // UNDISPATCHED runs the collector on the caller's thread until its first suspension,
            // so the subscription is in place before observe returns.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                scheduler.observeLanguage()
                    .catch { cause ->
                        ReaderLogger.warn("ReaderLanguageResolver", "observe OCR language failed", cause)
                    }
                    .collect { code ->
                        updateOcrLanguage(code)
                    }
            }
        }

        /**
         * Shares the instance lock with observe. Null or unparseable codes return early, so a
         * previously detected OCR language is kept rather than cleared.
         */
        @Synchronized
        fun updateOcrLanguage(languageCode: String?) {
            if (!scope.isActive) return
            val language = parseLanguage(languageCode) ?: return
            ocrLanguage = language
            mutableState.value = computeState()
        }

        /**
         * The first non-null candidate wins; for example, with sourceLanguage "fr" and ocrLanguage
         * "de" the result is ("fr", ONLINE_SOURCE).
         */
        private fun computeState(): ContentLanguageState {
            specifiedLanguage?.let { return ContentLanguageState(it, Source.SPECIFIED) }
            sourceLanguage?.let { return ContentLanguageState(it, Source.ONLINE_SOURCE) }
            ocrLanguage?.let { return ContentLanguageState(it, Source.OCR) }
            metadataLanguage?.let { return ContentLanguageState(it, Source.METADATA) }
            return ContentLanguageState(null, Source.UNKNOWN)
        }
    }

    /** 归一化语言标签并解析为 Language，空、无效或未定义时返回 null。 */
    private fun parseLanguage(
        value: String?
    ): Language? {
        // Example: " zh_CN " becomes "zh-CN", "简体中文" becomes "zh", and null or blank input yields
        // null.
        val normalized = value
            ?.trim()
            ?.replace('_', '-')
            .orEmpty()
            .let { raw ->
                when (raw) {
                    "中文", "简体中文" -> "zh"
                    else -> raw
                }
            }
            .takeIf { it.isNotEmpty() }
            ?: return null
        // Locale.Builder.setLanguageTag throws on a malformed tag; runCatching turns that failure
        // into null.
        val locale = runCatching {
            Locale.Builder().setLanguageTag(normalized).build()
        }.getOrNull() ?: return null
        // "und" is the BCP 47 code for an undetermined language, so it is rejected just like an
        // empty language.
        locale.language
            .takeIf { it.isNotBlank() && !it.equals("und", ignoreCase = true) }
            ?: return null
        return Language(locale)
    }

    /**
     * 将指定语言或在线源语言写回 metadata，并注册语言配置服务。
     */
    fun applyLanguages(builder: Publication.Builder, specifiedLang: String?, sourceLanguage: String?) {
        // The metadata language is read before the manifest may be overwritten below, so the
        // service keeps the original value.
        val configuration = LanguageConfiguration(
            specifiedLanguage = parseLanguage(specifiedLang),
            sourceLanguage = parseLanguage(sourceLanguage),
            metadataLanguage = parseLanguage(
                builder.manifest.metadata
                    .language
                    ?.code
            )
        )
        (configuration.specifiedLanguage ?: configuration.sourceLanguage)
            ?.let { language ->
                builder.manifest = builder.manifest.copy(
                    metadata = builder.manifest.metadata.copy(languages = listOf(language.code))
                )
            }
        // The factory returns this same instance every time, so every lookup observes one shared
        // state.
        builder.servicesBuilder.set(LanguageConfiguration::class) { configuration }
    }

    /**
     * 未指定语言时，先等待一次 OCR 语言结果再解析内容语言。
     */
    suspend fun awaitContentLanguage(publication: Publication): Language? {
        // Without the service, the result is the metadata language alone.
        val configuration = publication.findService(LanguageConfiguration::class)
            ?: return resolveContentLanguage(publication)
        // Called only to start OCR observation; the returned flow is not needed here.
        getContentLanguageFlow(publication)
        // OCR cannot change the outcome when either of these outranks it, so there is no need to
        // wait.
        if (configuration.specifiedLanguage != null || configuration.sourceLanguage != null) {
            return resolveContentLanguage(publication)
        }
        val ocrLanguage = publication.findService(OcrLanguageSource::class)
            ?.awaitLanguage()
        // A null result, for example when no OCR service exists, is ignored by updateOcrLanguage
        // and leaves the state as it was.
        configuration.updateOcrLanguage(ocrLanguage)
        return resolveContentLanguage(publication)
    }

    /**
     * 以 Readium `Language` 返回当前内容语言。
     */
    fun resolveContentLanguage(publication: Publication): Language? =
        getContentLanguageFlow(publication).value.language

    /**
     * 解析当前内容语言。
     * 优先级固定为：书源指定 > 在线文本显式语言 > OCR 识别语言 > metadata 语言。
     */
    fun getContentLocale(publication: Publication): Locale? =
        resolveContentLanguage(publication)
            ?.resolveLanguage()
            ?.takeIf { it.isNotBlank() && !it.equals("und", ignoreCase = true) }
            ?.let(::Locale)

    /** 返回内容语言码，缺失时回退到系统语言。 */
    fun getContentLanguageTag(publication: Publication): String = getContentLocale(publication)
        ?.language
        ?: getDefaultLocale().language

    /** 系统默认 Locale 去掉地区后再归一化。 */
    fun getDefaultLocale(): Locale = normalizeLocale(
        Language(Locale.getDefault()).removeRegion().locale
    )

    /** 判断发布物的语言配置是否与给定的指定语言和源语言一致。 */
    fun matchesConfiguration(publication: Publication, specifiedLang: String?, sourceLanguage: String?): Boolean {
        // Returns false when the service is absent, even if both arguments are null.
        val configuration = publication.findService(LanguageConfiguration::class) ?: return false
        // Both arguments go through parseLanguage first, so "en_US" and "en-US" are compared as
        // the same parsed value.
        return configuration.specifiedLanguage == parseLanguage(specifiedLang) &&
            configuration.sourceLanguage == parseLanguage(sourceLanguage)
    }

    /** 判断当前语言或其主语言是否在支持的语言列表中。 */
    fun isSupportedLanguage(
        currentLanguage: String?,
        supportedLanguages: List<String>
    ): Boolean {
        val normalized = currentLanguage
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { normalizeLanguage(it) }
            ?: return false
        if (supportedLanguages.isEmpty()) return false
        // Example: "zh-hant" has the primary "zh", which matches a supported "zh_CN" after it
        // normalizes to "zh-cn".
        val primary = normalized.substringBefore('-')
        return supportedLanguages.any { supported ->
            val supportedNormalized = normalizeLanguage(supported)
            supportedNormalized == normalized || supportedNormalized.substringBefore('-') == primary
        }
    }

    /** 去除空白、统一分隔符并转为小写，便于比较语言标签。 */
    fun normalizeLanguage(language: String): String = language.trim()
        .replace('_', '-')
        .lowercase(Locale.ROOT)

    /** 只保留基础语言码，空或未定义时回退到英文。 */
    fun normalizeLocale(locale: Locale?): Locale = locale?.language
        ?.takeIf { it.isNotBlank() && !it.equals("und", ignoreCase = true) }
        ?.let(::Locale)
        ?: Locale.ENGLISH

    /**
     * 返回内容语言状态流，有语言配置时同时开始监听 OCR 语言。
     * 没有语言配置时只使用 metadata 语言。
     */
    fun getContentLanguageFlow(publication: Publication): kotlinx.coroutines.flow.StateFlow<ContentLanguageState> {
        val configuration = publication.findService(LanguageConfiguration::class)
        // With the service present, the flow it returns is shared and updates as OCR results
        // arrive.
        configuration?.let {
            it.observe(publication.findService(OcrLanguageSource::class))
            return it.state
        }
        // Without the service, each call builds a new flow from the publication metadata, and that
        // flow never changes.
        val metadataLanguage = parseLanguage(publication.metadata.language?.code)
        return MutableStateFlow(
            ContentLanguageState(
                language = metadataLanguage,
                source = if (metadataLanguage != null) Source.METADATA else Source.UNKNOWN
            )
        ).asStateFlow()
    }
}
