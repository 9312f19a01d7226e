/*
 * Converts AI query results to list rows and list rows to search keys. toBookInfo takes an
 * AiQueryResultData plus a fallback cover path and a click handler, and builds a BookInfo with a
 * fresh UUID and title-based placeholder colours. toAdvanceSearchKey goes the other way, resolving
 * the row's text specs against a Context so the search key carries plain strings.
 */
package rj

import android.content.Context
import com.solviria.app.core.utils.UuidUtils
import com.solviria.app.data.model.domain.search.ai.AiQueryResultData
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import app.image.source.ImageResource
import app.image.source.TextSpec
import com.solviria.app.reader.utils.defaultCoverFor
import app.ui.binding.ImageResData

/**
 * The row's nativeUUID is passed on as the AI book id of the key.
 */
fun AISearchResultItem.BookInfo.toAdvanceSearchKey(context: Context): SearchKey.AdvanceSearchKey {
    return SearchKey.AdvanceSearchKey(
        aiSearchBookNativeUUID = nativeUUID,
        title = title.resolve(context).toString(),
        author = author.resolve(context).toString()
    )
}

/**
 * 获取AI搜索结果关键信息
 */
fun AiQueryResultData.toBookInfo(
    cachedCover: String,
    onItemClickAction: (AISearchResultItem.BookInfo) -> Unit
): AISearchResultItem.BookInfo {
    // Picked from the title, so one title always gets the same placeholder and error colour.
    val defaultCover: Int = title.defaultCoverFor()

    // A new UUID on each call means mapping the same result twice yields rows with different ids;
    // a null or empty cover falls back to cachedCover.
    return AISearchResultItem.BookInfo(
        nativeUUID = UuidUtils.generateUuid(),
        title = TextSpec.FromString(title),
        author = TextSpec.FromString(author),
        recommendedWords = TextSpec.FromString(recommendedWords),
        cover = ImageResData(
            imageRes = ImageResource.DrawablePath(cover.takeUnless { it.isNullOrEmpty() } ?: cachedCover),
            placeholder = ImageResource.ColorSource(defaultCover),
            error = ImageResource.ColorSource(defaultCover)
        ),
        isFirstInGroup = false,
        isLastInGroup = false,
        onItemClickAction = onItemClickAction
    )
}
