package com.solviria.data.model.book

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * 书籍来源类型
 *
 * 使用 sealed class 表示不同的书籍来源，每种来源类型使用 object 定义（单例）。
 * 对于需要额外数据的来源（如第三方书籍源），使用 data class。
 *
 * ## 使用示例
 *
 * ```kotlin
 * // 示例书籍来源
 * val source = BookSource.ExampleBook
 *
 * // 在线书籍来源（带书籍源 ID）
 * val source = BookSource.OnlineSource(bookSourceId = "source_123")
 *
 * // 第三方来源（带 sourceId 和 sourceName）
 * val source = BookSource.ThirdPartySource(
 *     sourceId = "openlibrary",
 *     sourceName = "Open Library"
 * )
 * ```
 *
 */
sealed class BookSource {

    /**
     * 来源 ID
     */
    abstract val sourceId: String

    /**
     * 来源名称
     */
    abstract val sourceName: String

    // ==================== 无额外数据的来源类型 ====================

    /**
     * 示例书籍
     */
    object ExampleBook : BookSource() {
        /**
         * Must stay equal to SOURCE_ID_EXAMPLE_BOOK in the companion; the literal is repeated
         * rather than referenced, so both must change together.
         */
        override val sourceId: String = "example_book"
        override val sourceName: String = "Example Book"
    }

    /**
     * 开放图书馆来源
     */
    object OpenLibrarySource : BookSource() {
        /**
         * Duplicates SOURCE_ID_OPEN_LIBRARY and SOURCE_NAME_OPEN_LIBRARY; keep the pairs in step
         * or ID lookups will miss this object.
         */
        override val sourceId: String = "open_library"
        override val sourceName: String = "Open Library"
    }

    /**
     * 经典图书馆来源
     */
    object ClassicLibrarySource : BookSource() {
        override val sourceId: String = "classic_library"
        override val sourceName: String = "Classic Library"
    }

    /**
     * 用户导入来源
     */
    object UserImport : BookSource() {
        /**
         * Duplicates SOURCE_ID_USER_IMPORT; a stored ID written from one and read against the
         * other must match exactly.
         */
        override val sourceId: String = "user_import"
        override val sourceName: String = "User Import"
    }

    /**
     * 未知来源
     */
    object UnknownSource : BookSource() {
        /**
         * Distinct from SOURCE_ID_UNKNOWN_THIRD_PARTY_SOURCE, which has no object here; the two
         * unknown IDs are not interchangeable.
         */
        override val sourceId: String = "unknown_source"
        override val sourceName: String = "Unknown Source"
    }

    // ==================== 需要额外数据的来源类型 ====================

    /**
     * 在线书籍来源
     *
     * @property bookSourceId 书籍源 ID
     * @property sourceName 来源名称，默认为 "Online Source"
     */
    @Parcelize
    data class OnlineSource(
        val bookSourceId: String,
        override val sourceName: String = "Online Source"
    ) : BookSource(), Parcelable {
        /**
         * Fixed value, so every OnlineSource shares one sourceId and only bookSourceId tells them
         * apart; it is excluded from the parcel and from equals, since only constructor properties
         * count in a data class.
         */
        @IgnoredOnParcel
        override val sourceId: String = "online_source"
    }

    /**
     * 第三方书籍来源
     *
     * @property sourceId 第三方来源 ID
     * @property sourceName 第三方来源名称
     */
    @Parcelize
    data class ThirdPartySource(
        override val sourceId: String,
        override val sourceName: String
    ) : BookSource(), Parcelable

    // ==================== 伴生对象 ====================

    companion object {

        // ==================== 存储 Key ====================

        /** 来源 ID 的 Key */
        const val KEY_SOURCE_ID = "sourceId"

        /** 来源名称的 Key */
        const val KEY_SOURCE_NAME = "sourceName"

        /** 书籍源 ID 的 Key（用于 OnlineSource） */
        const val KEY_BOOK_SOURCE_ID = "bookSourceId"

        // ==================== 来源 ID 常量 ====================

        const val SOURCE_ID_EXAMPLE_BOOK = "example_book"
        const val SOURCE_ID_OPEN_LIBRARY = "open_library"
        const val SOURCE_ID_CLASSIC_LIBRARY = "classic_library"
        const val SOURCE_ID_USER_IMPORT = "user_import"
        const val SOURCE_ID_ONLINE = "online_source"
        const val SOURCE_ID_UNKNOWN_SOURCE = "unknown_source"
        /**
         * No object carries this ID, so any ThirdPartySource built with it is the only way it
         * appears.
         */
        const val SOURCE_ID_UNKNOWN_THIRD_PARTY_SOURCE = "unknown_third_party_source"

        // ==================== 来源名称常量 ====================

        const val SOURCE_NAME_EXAMPLE_BOOK = "Example Book"
        const val SOURCE_NAME_OPEN_LIBRARY = "Open Library"
        const val SOURCE_NAME_CLASSIC_LIBRARY = "Classic Library"
        const val SOURCE_NAME_USER_IMPORT = "User Import"
        const val SOURCE_NAME_ONLINE = "Online Source"
        const val SOURCE_NAME_UNKNOWN_SOURCE = "Unknown Source"
        const val SOURCE_NAME_UNKNOWN_THIRD_PARTY_SOURCE = "Unknown Third Party Source"
    }
}
