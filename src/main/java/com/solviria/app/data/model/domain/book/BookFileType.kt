/*
 * Maps book files to a closed set of known formats by extension or MIME type, with OTHER as the
 * fallback that keeps whatever value was seen. The companion holds three lazy lists: all known
 * types, the importable subset (every known type except ZIP) and the types that need no conversion
 * (PDF, EPUB, TXT). resolveSupportedImportType combines both lookups and checks the result against
 * the importable list. Matching ignores case, and MIME parameters after ';' are dropped first.
 */
package com.solviria.app.data.model.domain.book

import android.webkit.MimeTypeMap

/**
 * 书籍文件类型
 * @param mimeType 文件类型
 * @param extension 文件扩展名
 */
sealed class BookFileType(val mimeType: String, val extension: String) {

    /**
     * 纯文本文件 (.txt) - 支持导入，无需转换
     */
    object TXT : BookFileType("text/plain", "txt")

    /**
     * Markdown文件 (.md) - 支持导入，需转换
     */
    object MD : BookFileType("text/markdown", "md")

    /**
     * PDF文件 (.pdf) - 支持导入，无需转换
     */
    object PDF : BookFileType("application/pdf", "pdf")

    /**
     * EPUB文件 (.epub) - 支持导入，无需转换
     */
    object EPUB : BookFileType("application/epub+zip", "epub")

    /**
     * 微软Word文档 (.docx) - 支持导入，需转换
     */
    object DOCX : BookFileType("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx")

    /**
     * FB2文件 (.fb2) - 支持导入，需转换
     */
    object FB2 :
        BookFileType("application/x-fictionbook+xml", "fb2")

    /**
     * MOBI文件 (.mobi) - 支持导入，需转换
     */
    object MOBI :
        BookFileType("application/x-mobipocket-ebook", "mobi")

    /**
     * Amazon Kindle新格式 (.azw3) - 支持导入，需转换
     */
    object AZW3 : BookFileType("application/vnd.amazon.ebook", "azw3")

    /**
     * Amazon Kindle旧格式 (.azw) - 支持导入，需转换
     */
    object AZW : BookFileType("application/vnd.amazon.ebook", "azw")

    /**
     * ZIP文件 (.zip) - 暂不支持导入，但可被识别
     */
    object ZIP : BookFileType("application/zip", "zip")

    /**
     * 其他未知文件类型
     * @param customMimeType 文件的MIME类型
     * @param customExtension 文件的扩展名
     */
    data class OTHER(
        val customMimeType: String,
        val customExtension: String
    ) : BookFileType(customMimeType, customExtension) {
        /**
         * Prints the stored values, so UNKNOWN shows as OTHER(mimeType='',
         * extension='UnknownType').
         */
        override fun toString(): String {
            return "OTHER(mimeType='$customMimeType', extension='$customExtension')"
        }
    }

    /**
     * 获取类型名称，用于日志记录和显示
     */
    override fun toString(): String {
        // For the singleton objects this yields names such as "PDF" or "AZW3".
        return this::class.simpleName ?: "UnknownType"
    }

    companion object {

        /** 未知文件类型常量 */
        val UNKNOWN = OTHER("", "UnknownType")

        /**
         * 获取支持导入的文件类型列表 (懒加载)
         * - 是APP支持的文件
         * - 允许导入的文件
         */
        private val supportedImportTypes by lazy {
            // ZIP is left out, so it is recognised but not importable. Membership uses equals, so
            // an OTHER never matches.
            listOf(TXT, PDF, EPUB, MOBI, AZW, AZW3, DOCX, FB2, MD)
        }

        /**
        @return 文件类型是否支持导入
         * */
        fun isSupportedImportType(fileType: BookFileType): Boolean =
            fileType in supportedImportTypes

        /**
         * 获取支持的文件类型的后缀名列表
         */
        fun getSupportedImportExtensionList(): List<String> =
            supportedImportTypes.map { it.extension }    // txt, epub等

        /**
         * 获取支持的文件类型的MIME类型数组
         */
        fun getSupportedImportMineTypeArray(): Array<String> =
            getSupportedImportMineTypeList().toTypedArray()    // text/plain等

        /**
         * 获取支持的MIME类型字符串列表
         */
        private fun getSupportedImportMineTypeList(): List<String> {
            return supportedImportTypes.map { it.mimeType }
        }

        /**
         * 检查MIME类型是否支持
         */
        fun isSupportedImportMimeTypes(mimeType: String): Boolean {
            // 处理 MIME 类型可能包含的参数（如 charset）
            val cleanMimeType = mimeType.substringBefore(";").trim()
            // "Text/Plain; charset=utf-8" is cut to "Text/Plain", which matches TXT because case
            // is ignored.
            return supportedImportTypes.any { it.mimeType.equals(cleanMimeType, ignoreCase = true) }
        }

        /**
         * 根据MIME类型获取文件类型
         */
        fun fromMimeType(mimeType: String): BookFileType {
            // 处理 MIME 类型可能包含的参数（如 charset）
            val cleanMimeType = mimeType.substringBefore(";").trim()

            // 优先匹配已知类型
            allKnownTypes.firstOrNull { it.mimeType.equals(cleanMimeType, ignoreCase = true) }?.let { return it }
            // 未匹配到已知类型时，返回OTHER兜底
            val extension = getExtensionFromMimeType(cleanMimeType)
            // The extension comes from the platform MIME table and is empty when no mapping
            // exists. Because AZW comes before AZW3 in allKnownTypes,
            // "application/vnd.amazon.ebook" always resolves to AZW.
            return OTHER(cleanMimeType, extension)
        }

        /**
         * 根据文件原始名称确定文件类型
         *
         * @param fileName 完整文件名（包含扩展名）
         * @return 对应的 BookFileType，未识别时返回 OTHER
         */
        fun fromFileName(fileName: String): BookFileType {
            // Takes the text after the last dot, so "Book.EPUB" gives "epub". A name with no dot
            // gives an empty extension, which matches no known type.
            val extension = fileName.substringAfterLast('.', "").lowercase()
            return fromExtension(extension)
        }

        /**
         * 根据文件扩展名获取文件类型
         */
        fun fromExtension(extension: String): BookFileType {
            // Any casing of "markdown" is treated as "md". Every other value is compared as given.
            val trimExtension = if (extension.equals("markdown", ignoreCase = true)) MD.extension else extension
            // 优先匹配已知扩展名
            allKnownTypes.firstOrNull { it.extension.equals(trimExtension, ignoreCase = true) }?.let { return it }
            // 未匹配到已知类型时，返回OTHER，mimeType设为空
            val mimeType = ""
            // No MIME lookup happens here, unlike fromMimeType, so an OTHER from this path always
            // has an empty mimeType.
            return OTHER(mimeType, extension)
        }

        /**
         * Returns true for everything outside PDF, EPUB and TXT, including ZIP and any OTHER.
         */
        fun shouldConvertType(fileType: BookFileType) : Boolean {
            return fileType !in shouldNotConvertType
        }

        /**
         * 无需转换的文件类型
         */
        private val shouldNotConvertType by lazy {
            listOf(PDF, EPUB, TXT)
        }

        /**
         *  判断文件或MIME类型是否支持导入
         *
         *  优先通过扩展名判断，如果扩展名无法识别则尝试MIME类型，两者都不能识别则不支持导入
         *
         * @param mimeType 文件的MIME类型
         * @param extension 文件扩展名
         * @return 如果文件类型支持导入则返回对应的BookFileType实例，否则返回null
         */
        fun resolveSupportedImportType(mimeType: String, extension: String): BookFileType? {
            // 优先通过扩展名判断文件类型
            val extensionType = fromExtension(extension)
            // The extension wins, so "notes.md" reported as text/plain resolves to MD, not TXT.
            if (isSupportedImportType(extensionType)) return extensionType

            // 如果扩展名无法识别，则尝试通过MIME类型判断
            val mimeTypeTypes = fromMimeType(mimeType)
            // Example: extension "bin" with "application/pdf" resolves to PDF. ZIP or OTHER from
            // both lookups falls through to null.
            if (isSupportedImportType(mimeTypeTypes)) return mimeTypeTypes

            // 两者都不支持则返回null，表示不支持导入
            return null
        }

        /**
         * 获取所有已定义的文件类型（包括不支持的类型，不包括OTHER类型）
         * 懒加载
         */
        private val allKnownTypes by lazy {
            // Includes ZIP so lookups can return it by name or MIME type. Order decides which type
            // wins when two share a MIME type.
            listOf(TXT, PDF, EPUB, MOBI, AZW, AZW3, DOCX, FB2, MD, ZIP)
        }

        /**
         * 根据MIME类型获取文件扩展名
         */
        private fun getExtensionFromMimeType(mimeType: String): String {
            // The platform returns null for unmapped types, and that null becomes an empty string.
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: ""
        }
    }
}
