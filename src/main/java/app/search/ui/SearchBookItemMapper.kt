/*
 * Converts a search result domain object into the UI state for one result row, wrapping strings as
 * text specs. It builds a cover with a fallback derived from the title. It caps the file type
 * labels so they fit beside the optional size label, adding a three-dot image item when some
 * labels are dropped. It also formats the online source count from a string resource.
 */
package app.search.ui

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import app.image.source.ImageResource.ColorSource
import app.image.source.ImageResource.DrawablePath
import app.image.source.TextSpec.FromCharSequence
import app.image.source.TextSpec.FromString
import app.ui.binding.ImageResData
import com.solviria.app.R
import com.solviria.app.core.utils.FileSizeUtils
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.extensions.getPriceText
import com.solviria.app.extensions.toFileTypeItems
import com.solviria.app.reader.utils.defaultCoverFor

fun SearchBookInfo.toSearchBookItem(
    context: Context,
    showOnlineSourceCount: Boolean = false,
    onItemClickAction: (SearchBookItemUiState) -> Unit
): SearchBookItemUiState {
    // The same title-derived value is passed as both extra color sources of the cover image data.
    val defaultCover = (title).defaultCoverFor()
    // 文件大小
    val fileSizeLabel = if (fileSize == 0L) null else
        FromString(FileSizeUtils.formatFileSize(fileSize))
    // 文件类型
    val fileTypeItems = toFileTypeItems()
    // Label room is shared: without a size label three file types fit, and with one only two fit.
    val maxCount = if (fileSizeLabel == null) 3 else 2
    // For example, five types plus a size label keep the first two types and add a three-dot item,
    // three items in all. A list of exactly maxCount types is kept as is.
    val limitedFileTypeItems =
        if (fileTypeItems.size > maxCount) {
            // subList is a view of the copied list, and add inserts into that copy, so the
            // original list is left untouched.
            fileTypeItems.toMutableList().subList(0, maxCount).apply {
                val drawable =
                    ContextCompat.getDrawable(context, R.drawable.ic_three_dot)!!.apply {
                        setBounds(
                            0,
                            0,
                            intrinsicWidth,
                            intrinsicHeight
                        )
                    }
                // A single space character carries the span, so the image replaces exactly that
                // one character, from index 0 to 1.
                add(FromCharSequence(SpannableString(" ").apply {
                    setSpan(
                        ImageSpan(drawable),
                        0,
                        1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }))
            }
        } else {
            fileTypeItems
        }
    // 价格
    val price = this.getPriceText()

    return SearchBookItemUiState(
        searchKey = searchKey,
        nativeUUID = nativeUUID,
        title = FromString(title),
        cover = ImageResData(
            DrawablePath(cover),
            ColorSource(defaultCover),
            ColorSource(defaultCover)
        ),
        author = FromString(author),
        bookSourceId = storeId,
        bookSource = FromString(storeName),
        fileSizeLabel = fileSizeLabel,
        fileTypeLabelList = limitedFileTypeItems,
        showDMRLabel = drm,
        showPrice = price.isNotEmpty(),
        priceFormatText = FromString(price),
        s3Id = s3Id ?: "",
        md5 = md5 ?: "",
        thirdPartyBookDetailUrl = thirdPartyBookDetailUrl ?: "",
        showOnlineSourceCount = showOnlineSourceCount,
        onlineSourceCountText = FromString(context.getString(
            com.solviria.app.resource.R.string.str_online_source_count,
            onlineSourceCount
        )),
        onItemClickAction = onItemClickAction
    )
}
