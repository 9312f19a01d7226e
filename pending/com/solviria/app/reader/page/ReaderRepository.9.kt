package com.solviria.app.reader.page

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.LruCache
import android.util.Size

import com.bumptech.glide.Glide
import com.caverock.androidsvg.SVG
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.AppViewModel
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.domain.PublicationRetriever
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.utils.CoroutineQueue
import com.solviria.reader.nativ.css.image.SvgColorRouter
import com.solviria.reader.nativ.css.override.Theme
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.model.localBook.EpubFile
import app.reader.engine.ImageLoader2
import app.reader.engine.ReaderEngineState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import publication.PublicationHolder
import style.ThemePalette
import reader.style.ThemePalettes

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Collections
import java.util.LinkedHashMap

object ReaderRepository {

    private var publicationHolder: PublicationHolder? = null
    private val encodingFallbacks: SharedFlow<EncodingFallbackEvent> = events.asSharedFlow()

    private val app: BaseApp = BaseApp.getInstance()
    private val engineViewModel = AppViewModel(app)
    private val fonts by lazy { createSettingsCache() }
    private val _fonts1: StateFlow<List<ReaderFont>> = MutableStateFlow(getTtsSettingsSource().fonts).asStateFlow()
    private val fonts2 = MutableStateFlow<List<ReaderFont>>(emptyList())
    private val fonts1: StateFlow<List<ReaderFont>> = fonts2.asStateFlow()

    private val queue = CoroutineQueue()

    private val mediaService: MediaServiceFacade = MediaServiceFacade(app)
    private val preferencesStore by lazy { createBackgroundMusicStore() }
    private val musicController by lazy { createBackgroundMusicController() }

    private var publicationRetriever: PublicationRetriever? = null

    private val mutex = Mutex()

    object EpubImageProvider : ImageLoader2 {
        private data class SvgRootMeta(
            val classes: List<String>,
            val attributes: Map<String, String>,
            val widthPx: Int,
            val heightPx: Int
        )

        // Downloaded remote images, keeping only the 32 most recently added entries.
        private val remoteImageFiles = Collections.synchronizedMap(object : LinkedHashMap<String, File>() {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, File>?): Boolean {
                // Adding a 33rd entry drops the oldest one, but the file itself is left on disk.
                return size > 32
            }
        })
        private val placeholderBitmap by lazy { createPlaceholderBitmap() }
        // Sized by bytes rather than entry count: the limit is 8 MiB of pixel data, measured with
        // byteCount.
        private val bitmapCache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
        private val svgTagRegex = Regex("(?is)<svg\\b([^>]*)>")
        // Accepts double- or single-quoted values; only one pair of groups is filled per match, so
        // the caller takes whichever name and value group is non-empty.
        private val svgAttrRegex = Regex("([\\w:-]+)\\s*=\\s*\"([^\"]*)\"|([\\w:-]+)\\s*=\\s*'([^']*)'")

        private fun cacheKey(book: Book, src: String): String = book.bookUrl + "::" + src

        private fun isRemoteUrl(src: String): Boolean =
            src.startsWith("https://") || src.startsWith("http://")

        private fun downloadRemoteFile(src: String): File {
            // A cached path whose file has since been deleted is downloaded again.
            remoteImageFiles[src]?.takeIf { it.exists() }?.let { return it }
            val file =
                Glide.with(BaseApp.getInstance()).downloadOnly().load(src)
                    .submit()
                    .get()
            remoteImageFiles[src] = file
            return file
        }

        // Remote images are read only from the download map; a URL not yet fetched by getImageSize
        // or cacheImage yields null rather than starting a download here.
        private fun openImageStream(book: Book, src: String): InputStream? {
            return if (isRemoteUrl(src)) {
                val file = remoteImageFiles[src]
                if (file != null && file.exists()) FileInputStream(file) else null
            } else {
                EpubFile.getImage(book, src)
            }
        }

        private fun isSvgPath(src: String): Boolean {
            // Query and fragment are dropped before the extension check, so "a.SVG?x=1#y" counts
            // as SVG.
            val path = src.substringBefore('?').substringBefore('#').lowercase()
            return path.endsWith(".svg") || path.endsWith(".svgz")
        }

        // Keeps only the leading digits and dots, so "120px" gives 120 and "12.7em" gives 12; a
        // value starting with a letter or sign gives null.
        private fun parseDimension(raw: String?): Int? {
            if (raw.isNullOrBlank()) return null
            val cleaned = raw.trim().lowercase()
                .takeWhile { it.isDigit() || it == '.' }
            return cleaned.toFloatOrNull()?.toInt()
        }

        // viewBox is "minX minY width height", split on spaces or commas; idx 2 is the width and 3
        // the height.
        private fun parseViewBoxValue(raw: String?, idx: Int): Int? {
            if (raw.isNullOrBlank()) return null
            val parts = raw.trim().split(Regex("[\\s,]+"))
            if (parts.size <= idx) return null
            return parts[idx].toFloatOrNull()?.toInt()
        }

        private fun parseSvgMeta(svgRaw: String): SvgRootMeta {
            // Without an svg tag, the metadata is empty with zero size.
            val tagMatch = svgTagRegex.find(svgRaw) ?: return SvgRootMeta(emptyList(), emptyMap(), 0, 0)
            val attrsStr = tagMatch.groupValues[1]
            val attrs = LinkedHashMap<String, String>()
            for (m in svgAttrRegex.findAll(attrsStr)) {
                val name = m.groupValues[1].ifEmpty { m.groupValues[3] }
                val value = m.groupValues[2].ifEmpty { m.groupValues[4] }
                if (name.isNotEmpty()) attrs[name.lowercase()] = value
            }
            val classes = attrs["class"]
                ?.split(Regex("\\s+"))
                ?.filter { it.isNotBlank() }
                ?: emptyList()
            // An explicit width attribute wins over the viewBox width; 0 means neither was usable.
            val widthPx = parseDimension(attrs["width"])
                ?: parseViewBoxValue(attrs["viewbox"], 2)
                ?: 0
            val heightPx = parseDimension(attrs["height"])
                ?: parseViewBoxValue(attrs["viewbox"], 3)
                ?: 0
            return SvgRootMeta(classes, attrs, widthPx, heightPx)
        }

        private fun rasterizeSvg(rawBytes: ByteArray, src: String, width: Int, height: Int?): Bitmap? {
            val rawSvg = rawBytes.toString(Charsets.UTF_8)
            val meta = parseSvgMeta(rawSvg)
            val kind = SvgColorRouter.detectKind(
                meta.classes,
                meta.attributes,
                meta.widthPx,
                meta.heightPx
            )
            val theme = ReaderEngineState.theme
            // Colours are rewritten in the SVG text before parsing, so the rendered bitmap carries
            // the theme that was active at this moment.
            val themedSvg =
                SvgColorRouter.applyThemeColors(rawSvg, kind, theme, themeToColorScheme(theme))

            try {
                val svg = SVG.getFromString(themedSvg)
                // A non-positive document size falls back to the root tag's parsed size, floored
                // at 1 so the aspect ratio below never divides by zero.
                val docWidth = svg.h().takeIf { it > 0f } ?: meta.widthPx.toFloat().coerceAtLeast(1f)
                val docHeight = svg.f().takeIf { it > 0f } ?: meta.heightPx.toFloat().coerceAtLeast(1f)
                val outW = width.coerceAtLeast(1)
                // Without a requested height, the height follows the document's aspect ratio, e.g.
                // width 300 with a 600x800 document gives 400.
                val outH = height?.let { it.coerceAtLeast(1) } ?: (outW * (docHeight / docWidth)).toInt().coerceAtLeast(1)
                val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(out)
                svg.A(outW.toFloat())
                svg.x(outH.toFloat())
                svg.renderToCanvas(canvas)
                return out
            } catch (t: Throwable) {
                ReaderLogger.error(
                    "NativeBoot",
                    "rasterizeSvg failed src=" + src + " kind=" + kind + " theme=" + theme,
                    t
                )
                return null
            }
        }

        private fun themeToColorScheme(theme: Theme): ThemePalette {
            return ThemePalettes.paletteFor(theme)
        }

        override fun getImage(book: Book, src: String, width: Int, height: Int?): Bitmap {
            val key = cacheKey(book, src)
            // The cache key ignores width, height and theme, so a bitmap cached earlier is
            // returned even when a different size or theme is requested.
            bitmapCache.get(key)?.let { return it }
            return try {
                val stream = openImageStream(book, src) ?: run {
                    ReaderLogger.warn(
                        "NativeBoot",
                        "EpubImageProvider.getImage: stream null src=" + src + " \u2014 return errorBitmap"
                    )
                    return getPlaceholderBitmap()
                }
                val bmp = if (isSvgPath(src)) {
                    val bytes = stream.use { it.readBytes() }
                    // A failed rasterisation caches the placeholder, so later calls for this key
                    // skip retrying until the entry is evicted.
                    val rasterized = rasterizeSvg(bytes, src, width, height) ?: getPlaceholderBitmap()
                    bitmapCache.put(key, rasterized)
                    rasterized
                } else {
                    stream.use {
                        val decoded = BitmapFactory.decodeStream(it) ?: getPlaceholderBitmap()
                        bitmapCache.put(key, decoded)
                        decoded
                    }
                }
                bmp
            } catch (t: Throwable) {
                ReaderLogger.error("NativeBoot", "EpubImageProvider.getImage failed src=" + src, t)
                getPlaceholderBitmap()
            }
        }

        override suspend fun getImageSize(book: Book, src: String): Size = withContext(Dispatchers.IO) {
            // Remote sources are downloaded first so openImageStream can find the local file.
            if (isRemoteUrl(src)) downloadRemoteFile(src)
            // Only the bounds are decoded, not the pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            openImageStream(book, src)?.use { BitmapFactory.decodeStream(it, null, options) }
            // If the stream is null or undecodable, outWidth and outHeight stay at their defaults
            // of -1.
            Size(options.outWidth, options.outHeight)
        }

        override suspend fun cacheImage(book: Book, src: String): File? {
            return withContext(Dispatchers.IO) { if (isRemoteUrl(src)) downloadRemoteFile(src) else null }
        }

        // One shared 1x1 instance is returned on every failure; callers must not recycle or mutate
        // it.
        fun getPlaceholderBitmap(): Bitmap = placeholderBitmap

        private fun createPlaceholderBitmap(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    private data class FavoriteOperation(
        val version: Long,
        val mutex: Mutex,
    )

}
