/*
 * Maps a Book to the home library item UI state and holds the small rules that state needs.
 * getItemStatus picks a display style from the book's source, conversion need, import, status and
 * download states. canSelect and shouldShowRetry turn that style into clickability and retry
 * visibility. hasReadProgress and getProgressText turn the stored progress and last-read time into
 * progress text. toHomeItemState calls all of these for one book and attaches the caller's click,
 * long-click and retry handlers. toShareBook copies the id, cover and title for sharing.
 */
package com.solviria.app.extensions

import com.blankj.utilcode.util.FileUtils
import com.solviria.app.core.R
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.raldevan.storage.RaldeVanStateMerger
import app.image.source.ColorSpec
import app.image.source.ImageResource
import app.image.source.TextSpec
import app.log.ReaderLogger
import com.solviria.app.page.home.uistate.BookItemStyle
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.utils.resolveTextColor
import com.solviria.app.reader.utils.defaultCoverFor
import app.ui.binding.ImageResData
import com.solviria.data.model.book.BookSource
import java.util.Locale

/**
 * Returns true unconditionally; toHomeItemState uses it to mark every item checkable.
 */
fun alwaysTrue() = true

/**
 * The empty check short-circuits, so an empty string returns false without a file-system lookup.
 */
fun String.isValidPath(): Boolean {
    return this.isNotEmpty() && FileUtils.isFileExists(this)
}

/**
 * In list mode a checked item is shown by this background color. Grid mode keeps one background
 * and shows selection through the cover mask from isCheckedForMode instead.
 */
fun getDisplayColor(displayMode: HomeAllBookDisplayMode, isChecked: Boolean): ColorSpec {
    return when (displayMode) {
        HomeAllBookDisplayMode.GRID -> {
            ColorSpec.FromResource(R.color.core_color_ff_24)
        }

        HomeAllBookDisplayMode.LIST -> {
            if (isChecked) {
                ColorSpec.FromResource(R.color.core_color_8731ff_8)
            } else {
                ColorSpec.FromResource(R.color.core_color_ff_24)
            }
        }
    }
}

fun Book.getItemStatus(): BookItemStyle {
    return if (bookSource is BookSource.OnlineSource) {
        // An online book whose import or conversion failed shows the error style before read state
        // is considered; otherwise read state picks Default or Success.
        if (importState is ImportState.Failed || bookStatus == BookStatus.CONVERT_FAILED) {
            BookItemStyle.ErrorStyle
        } else if (alreadyRead()) {
            BookItemStyle.DefaultStyle
        } else {
            BookItemStyle.SuccessStyle
        }
    } else if (shouldConvertType()) {
        // Natively imported books that need conversion pass through import state, then bookStatus,
        // then downloadState. Only a completed download can reach Default or Success.
        if (isImportedByNative) {
            when (importState) {
                ImportState.Idle -> BookItemStyle.LoadingStyle
                ImportState.Importing, ImportState.Waiting -> BookItemStyle.LoadingStyle
                is ImportState.Failed -> BookItemStyle.ErrorStyle
                ImportState.Complete, ImportState.GuestComplete -> {
                    ReaderLogger.debug(
                        "BookExt",
                        "getItemStatus: bookStatus=$bookStatus, downloadState=$downloadState"
                    )
                    when (bookStatus) {
                        BookStatus.DELETED -> BookItemStyle.DefaultStyle
                        BookStatus.NORMAL -> when (downloadState) {
                            DownloadState.Idle -> BookItemStyle.LoadingStyle
                            DownloadState.Progress -> BookItemStyle.LoadingStyle
                            DownloadState.Failed -> BookItemStyle.ErrorStyle
                            // Example: import Complete, status NORMAL, download Completed and
                            // alreadyRead false gives SuccessStyle. The same book with download
                            // Failed gives ErrorStyle.
                            DownloadState.Completed -> if (alreadyRead()) {
                                BookItemStyle.DefaultStyle
                            } else {
                                BookItemStyle.SuccessStyle
                            }
                        }

                        BookStatus.PENDING_CONVERSION -> BookItemStyle.LoadingStyle
                        BookStatus.CONVERTING -> BookItemStyle.LoadingStyle
                        BookStatus.CONVERT_FAILED -> BookItemStyle.ErrorStyle
                    }
                }
            }
        } else {
            // Books that need conversion but were not imported natively depend on bookStatus
            // alone, and NORMAL maps to DefaultStyle whatever the read state.
            when (bookStatus) {
                BookStatus.DELETED -> BookItemStyle.DefaultStyle
                BookStatus.NORMAL -> BookItemStyle.DefaultStyle
                BookStatus.PENDING_CONVERSION -> BookItemStyle.LoadingStyle
                BookStatus.CONVERTING -> BookItemStyle.LoadingStyle
                BookStatus.CONVERT_FAILED -> BookItemStyle.ErrorStyle
            }
        }
    } else {
        // Needing no conversion and imported natively, the book counts as ready, so only read
        // state chooses between Default and Success.
        if (isImportedByNative) {
            if (alreadyRead()) {
                BookItemStyle.DefaultStyle
            } else {
                BookItemStyle.SuccessStyle
            }
        } else {
            when (bookStatus) {
                BookStatus.DELETED -> BookItemStyle.DefaultStyle
                BookStatus.NORMAL -> BookItemStyle.DefaultStyle
                BookStatus.PENDING_CONVERSION -> BookItemStyle.LoadingStyle
                BookStatus.CONVERTING -> BookItemStyle.LoadingStyle
                BookStatus.CONVERT_FAILED -> BookItemStyle.ErrorStyle
            }
        }
    }
}

/**
 * Only grid mode draws the cover mask for a checked item; list mode always returns false and uses
 * getDisplayColor instead.
 */
fun isCheckedForMode(displayMode: HomeAllBookDisplayMode, isChecked: Boolean): Boolean {
    return when (displayMode) {
        HomeAllBookDisplayMode.GRID -> isChecked
        HomeAllBookDisplayMode.LIST -> false
    }
}

/**
 * 可选判定：编辑模式下均可选（含失败/加载项），
 * 非编辑模式下失败/加载项不可选
 */
fun canSelect(isEditMode: Boolean, itemStatus: BookItemStyle): Boolean {
    return isEditMode || (itemStatus != BookItemStyle.LoadingStyle && itemStatus != BookItemStyle.ErrorStyle)
}

/**
 * 可编辑判定：进入编辑模式时，所有图书都可勾选
 */
fun isEditable(isEditMode: Boolean): Boolean = isEditMode

/**
 * 判定当前图书是否已存在阅读进度
 */
fun Book.hasReadProgress(): Boolean {
    val isOnlineBook = bookSource is BookSource.OnlineSource
    // For online books, if RaldeVanStateMerger.isCatalogueWaiting holds for either progress or
    // ttsProgress, the book reports no progress even when lastReadAtMillis is set.
    if (isOnlineBook) {
        if (RaldeVanStateMerger.isCatalogueWaiting(progress) ||
            RaldeVanStateMerger.isCatalogueWaiting(ttsProgress)
        ) {
            return false
        }
    }
    // Otherwise progress exists exactly when a nonzero last-read timestamp has been recorded.
    return lastReadAtMillis != 0L
}

/**
 * 可重试判定：非编辑模式且状态为失败时允许重试（失败项本身已不可选）
 */
fun shouldShowRetry(isEditMode: Boolean, itemStatus: BookItemStyle): Boolean {
    return !isEditMode && itemStatus == BookItemStyle.ErrorStyle
}

/**
 * 基于真实进度格式化进度文本，已读但取整为 0 时显示 1%
 */
fun Book.getProgressText(): String {
    if (!hasReadProgress()) {
        return ""
    }
    // The value is scaled and truncated, not rounded: a greaterProgress of 0.257 gives 25 and
    // 0.004 gives 0.
    val progressInt = (greaterProgress * 100).toInt()
    val displayProgress = if (progressInt != 0) {
        progressInt
    } else if (lastReadAtMillis > 0) {
        1
    } else {
        0
    }
    return "$displayProgress%"
}

/**
 * UI 积木块映射函数
 */
fun Book.toHomeItemState(
    displayMode: HomeAllBookDisplayMode,
    isEditMode: Boolean,
    isChecked: Boolean,
    onItemClickAction: (HomeAllBookUiState) -> Unit,
    onItemLongClickAction: (HomeAllBookUiState) -> Boolean,
    onRetryBtnClickAction: (HomeAllBookUiState) -> Unit,
): HomeAllBookUiState {
    // The style is computed once and reused for itemStatus, retry visibility and clickability, so
    // the three always agree.
    val baseStatus = getItemStatus()
    // The title-derived color serves as the cover placeholder, the load-error fallback and the
    // basis for the title text color.
    val fallbackBgColor = (title).defaultCoverFor()

    val uiBlock = HomeAllBookUiState(
        displayMode = displayMode,
        itemStatus = baseStatus,
        bookId = bookId,
        itemViewBgColor = getDisplayColor(displayMode, isChecked),
        cover = ImageResData(
            imageRes = ImageResource.DrawablePath(cover),
            placeholder = ImageResource.ColorSource(fallbackBgColor),
            error = ImageResource.ColorSource(fallbackBgColor)
        ),

        showCoverMaskView = isCheckedForMode(displayMode, isChecked),
        title = TextSpec.FromString(title),
        author = TextSpec.FromString(author),
        // 书籍文件地址
        bookFileUrl = bookFileUrl,
        // 书籍真实路径（本地文件路径）
        localFilePath = localFilePath,
        // 本地书籍、状态正常且本地文件不存在时显示导入
        showBookInCloudIcon = bookSource !is BookSource.OnlineSource &&
            bookStatus == BookStatus.NORMAL &&
            !FileUtils.isFileExists(localFilePath),
        // 是否为在线书籍
        showWebBookMark = bookSource is BookSource.OnlineSource,
        // 书籍源文件类型
        fileTypeLabel = sourceFileType.extension.uppercase(Locale.ROOT).let { type ->
            TextSpec.FromString(type)
        },
        // 进度数据
        checkable = alwaysTrue(),
        showCheckBox = isEditable(isEditMode),
        showRetryBtn = shouldShowRetry(isEditMode, baseStatus),
        showReadProgress = hasReadProgress(),
        readProgressJson = progress,
        readProgressFormatStr = getProgressText(),
        // 外部传入的选择状态
        isChecked = isChecked,
        // 可选判定规则：非编辑模式下禁用失败/加载项
        isClickable = canSelect(isEditMode, baseStatus),
        // 根据封面底色计算文字颜色
        bookNameColor = fallbackBgColor.resolveTextColor(),
        groupId = groupId,
        pinned = pinned,
        pinTime = pinTime,
        showPinnedMark = pinned,
        orderTime = orderTimeMillis,
        lastReadAtMillis = lastReadAtMillis,
        createdAtMillis = createdAtMillis,
        readProgress = greaterProgress,
        sortTitle = title
    )
    // The handlers are stored under these property names: item click goes to onAttach, long click
    // to dragPredicate, and the retry button to onDetach.
    uiBlock.onAttach = onItemClickAction
    uiBlock.dragPredicate = onItemLongClickAction
    uiBlock.onDetach = onRetryBtnClickAction
    return uiBlock
}

/**
 * Only the id, cover path and title are carried over; progress and other fields are left out.
 */
fun Book.toShareBook(): ShareBook {
    return ShareBook(
        bookId = this.bookId,
        coverUrl = this.cover,
        title = this.title
    )
}
