/*
 * Immutable, parcelable search keys, one subtype per search mode. Each subclass passes its own
 * fixed SearchMode to the base constructor, so the mode always matches the subtype. The advance
 * key defaults every field to an empty string, so a caller can set only some of them.
 */
package com.solviria.app.data.repository.search.handler.search.strategy

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 搜索关键词
 * */
@Parcelize
sealed class SearchKey(
    val searchMode: SearchMode
) : Parcelable {

    // region 传统搜索的搜索关键词
    /**
     * 传统搜索
     * */
    @Parcelize
    data class TraditionalSearchKey(
        /* 搜索关键词（书名或作者） */
        val keyword: String
    ) : SearchKey(SearchMode.TRADITIONAL) {
        /**
         * The generated data-class toString would leave out searchMode, because it is a base-class
         * property and not a constructor parameter.
         */
        override fun toString(): String {
            return "TraditionalSearchKey(searchMode=$searchMode, keyword=$keyword)"
        }
    }
    // endregion

    // region 精准搜索的搜索关键词
    /**
     * 精准搜索
     * */
    @Parcelize
    data class AdvanceSearchKey(
        /* 搜索的目标Book的NativeUUID（AI搜索时选取的Book） */
        val aiSearchBookNativeUUID: String = "",
        /* 搜索关键词（书名） */
        val title: String = "",
        /* 搜索关键词（作者） */
        val author: String = ""
    ) : SearchKey(SearchMode.ADVANCE) {
        /**
         * Empty defaults still print, e.g. title= with nothing after it.
         */
        override fun toString(): String {
            return "AdvanceSearchKey(searchMode=$searchMode, aiSearchBookNativeUUID=$aiSearchBookNativeUUID, title=$title, author=$author)"
        }
    }
    // endregion

    // region AI搜索的搜索关键词
    /**
     * AI搜索
     * */
    @Parcelize
    data class AISearchKey(
        /* 搜索的描述（作者，书籍或一句话概括） */
        val description: String
    ) : SearchKey(SearchMode.AI) {
        override fun toString(): String {
            return "AISearchKey(searchMode=$searchMode, description=$description)"
        }
    }
    // endregion
}
