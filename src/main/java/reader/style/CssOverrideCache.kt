/*
 * Runs paragraph styles through the engine's CSS override pipeline and memoizes the results per
 * thread. applyIfAvailable reads the pipeline, theme, mode and variable store from
 * ReaderEngineState on every call. With no pipeline, it warns once per process and returns the
 * input style. Otherwise it builds an ApplyKey and either returns a cached style or runs the
 * pipeline's passes on a new ElementContext and stores the result. clearCache empties only the
 * calling thread's map.
 */
package reader.style

import android.util.Log
import app.reader.engine.ReaderEngineState
import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.override.Theme
import app.color.ElementCtx as ElementNode
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 全站 CSS override 调用入口：经 override 管线处理段落样式，并按线程缓存结果与命中统计。
 */
object CssOverrideCache {
    // 管线缺失的告警只输出一次
    private val warned = AtomicBoolean(false)

    // 每个线程各自持有一份缓存
    private val cache: ThreadLocal<CacheStore> = ThreadLocal.withInitial { CacheStore() }

    // 缓存键：样式、标签、类名、id、属性与祖先链的哈希以及当前主题

    private data class ApplyKey(
        val style: ParagraphStyle,
        val tagName: String,
        val classesKey: String,
        val idValue: String?,
        val attributesHash: Int,
        val ancestorHash: Int,
        val theme: Theme,
        val attributes: Map<String, String>,
        val ancestorChain: List<ElementNode>,
    )

    // 内部数据结构：Map<ApplyKey, ParagraphStyle> + 命中 / 未命中计数
    private class CacheStore {
        /**
         * The map grows with each distinct key until clearCache runs on the same thread.
         */
        val entries = hashMapOf<ApplyKey, ParagraphStyle>()
        var hits: Long = 0
        var misses: Long = 0
    }

    private fun currentCache(): CacheStore {
        // The withInitial supplier always yields a store, so get creates one on first use in each
        // thread.
        return requireNotNull(cache.get())
    }

    /**
     * 管线未安装时原样返回 [style]；否则先查缓存，未命中时构造 [ElementContext]
     * 交给管线处理，并缓存结果。
     */
    fun applyIfAvailable(
        style: ParagraphStyle,
        tagName: String,
        classes: List<String>,
        idValue: String?,
        attributes: Map<String, String>,
        ancestorChain: List<ElementNode>,
    ): ParagraphStyle {
        val pipeline = ReaderEngineState.cssOverridePipeline
        if (pipeline == null) {
            // compareAndSet lets exactly one thread, across all threads, emit the warning; later
            // calls skip the log.
            if (warned.compareAndSet(false, true)) {
                Log.w(
                    "CssOverride",
                    "applyIfAvailable: cssOverridePipeline=null —— 002 管线未安装，所有元素将透传作者样式（含 color）。" +
                        "请确认 LegadoEngineHost.installCssOverride() 已在 boot 路径被调用。" +
                        "首次命中：tag=$tagName classes=$classes",
                )
            }
            return style
        }

        // The key stores hashes of attributes and ancestors together with the values, so two
        // different chains with equal hashes still get separate entries.
        val cacheKey = ApplyKey(
            style = style,
            tagName = tagName,
            classesKey = if (classes.isEmpty()) "" else classes.joinToString(","),
            idValue = idValue,
            attributesHash = if (attributes.isEmpty()) 0 else attributes.hashCode(),
            ancestorHash = if (ancestorChain.isNotEmpty()) ancestorChain.hashCode() else 0,
            theme = ReaderEngineState.theme,
            attributes = attributes,
            ancestorChain = ancestorChain,
        )

        // Each thread sees only its own entries, so the map and counters need no locking, but a
        // style cached on one thread is recomputed on another.
        val store = currentCache()
        val cached = store.entries[cacheKey]
        if (cached != null) {
            store.hits++
            return cached
        }
        // A miss is counted before the pipeline runs, so a throwing pipeline still bumps misses
        // but stores nothing.
        store.misses++

        val result = pipeline.runPasses(
            style,
            ElementContext(
                tagName = tagName,
                classes = classes,
                idValue = idValue,
                ancestorChain = ancestorChain,
                theme = ReaderEngineState.theme,
                langPrefix = LanguageResolver.resolveLanguage(
                    attributes,
                    ancestorChain,
                    ReaderEngineState.cssVariableStore,
                ),
                renditionLayout = ReaderEngineState.cssVariableStore?.renditionLayout ?: "reflowable",
                mode = ReaderEngineState.cssMode,
                attributes = attributes,
                lineHeightScale = ReaderEngineState.lineHeightScale,
            ),
        )
        store.entries[cacheKey] = result
        return result
    }

    /**
     * 清空当前线程的缓存与命中统计；不重置首次告警标志。
     */
    fun clearCache() {
        // Other threads keep their entries, so this must run on each thread whose results should
        // be dropped.
        val store = currentCache()
        store.entries.clear()
        store.hits = 0
        store.misses = 0
    }
}
