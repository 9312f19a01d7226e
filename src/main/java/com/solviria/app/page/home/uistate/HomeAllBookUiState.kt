/*
 * Holds one book's display state for the home book list and exposes its sort keys through
 * BookCompareItem. The hosting list calls triggerAttach, triggerDetach and isDraggable, and each
 * one passes this item to a callback that is assigned after construction. The cover height is
 * derived from the screen width on first request and then cached in itemHeight.
 */
package com.solviria.app.page.home.uistate

import android.content.Context
import android.graphics.PointF
import app.home.adapter.DisplayModeMapper
import app.image.source.ColorSpec
import app.image.source.TextSpec
import com.solviria.app.resource.R
import app.ui.binding.ImageResData
import app.ui.state.BookCompareItem

data class HomeAllBookUiState(
  private val displayMode: HomeAllBookDisplayMode = HomeAllBookDisplayMode.default(),
  val itemStatus: BookItemStyle = BookItemStyle.DefaultStyle,

  val bookId: String = "",
  var itemViewBgColor: ColorSpec = ColorSpec.text1,
  val cover: ImageResData = ImageResData(),
  var showCoverMaskView: Boolean = false,
  val title: TextSpec = TextSpec.FromString(""),
  val author: TextSpec = TextSpec.FromString(""),
  private val bookFileUrl :String = "",
  private val localFilePath : String = "",
  val showBookInCloudIcon : Boolean = false,
  val showWebBookMark: Boolean = false,
  val fileTypeLabel: TextSpec = TextSpec.FromString(""),

  val checkable: Boolean = false,
  val showCheckBox: Boolean = false,
  val showRetryBtn: Boolean = false,

  val showReadProgress: Boolean = false,
  private val readProgressJson: String = "",
  val readProgressFormatStr: String = "",

  override var isChecked: Boolean = false,
  val isClickable: Boolean = false,
  val bookNameColor: Int = com.solviria.app.core.R.color.core_color_text_1,

  private var itemHeight: Float = 0f,

  var groupId : Int? = null,
  var pinned : Boolean = false,
  var pinTime : Long = 0,
  val showPinnedMark: Boolean = false,
  var orderTime: Long = 0L,
  val lastReadAtMillis: Long = 0L,
  val createdAtMillis: Long = 0L,
  val readProgress: Double = 0.0,
  val sortTitle: String = "",
): BookCompareItem {
  /**
   * These callbacks sit outside the constructor, so equals, hashCode and copy ignore them, and a
   * copy starts again with the no-op defaults.
   */
  var onAttach: (HomeAllBookUiState) -> Unit = {}
  var dragPredicate: (HomeAllBookUiState) -> Boolean = { false }
  var onDetach: (HomeAllBookUiState) -> Unit = {}

  fun triggerAttach() {
    onAttach(this)
  }

  fun isDraggable() = dragPredicate(this)

  fun triggerDetach() {
    onDetach(this)
  }

  /**
   * This is false whenever a checkbox is shown, even if the style shows the success icon.
   */
  fun isInteractive(): Boolean = itemStatus.showSuccessIcon && !showCheckBox

  override val createdTime: Long get() = createdAtMillis
  /**
   * createdAt returns pinTime, while createdTime returns createdAtMillis.
   */
  override val createdAt: Long get() = pinTime
  override val isPinned: Boolean get() = pinned
  override val compareTitle: String get() = sortTitle
  override val score: Double get() = readProgress
  override val viewType: Int get() = DisplayModeMapper.toBookViewType(displayMode)
  override val updatedAt: Long get() = lastReadAtMillis
  override val compareValue: Long get() = orderTime

  /**
   * The label joins parts with commas: the title always, the author only if it is non-blank after
   * trimming, and the progress only when it is shown and non-blank.
   */
  fun describeForAccessibility(context: Context): String {
    val segs = mutableListOf<String>()
    segs += title.resolve(context).toString()
    val a = author.resolve(context).toString().trim()
    if (a.isNotEmpty()) {
      segs += context.getString(R.string.str_a11y_book_author, a)
    }

    if (showReadProgress && readProgressFormatStr.isNotBlank()) {
      segs += context.getString(R.string.str_a11y_book_reading_progress, readProgressFormatStr)
    }

    return segs.joinToString(", ")
  }

  fun measureItemHeight(context: Context): Float {
    // Zero means the height is not yet measured. Because itemHeight is a constructor field, a
    // cached height survives copy() and takes part in equality.
    if (itemHeight > 0) return itemHeight
    val width = context.resources.getDimension(com.solviria.app.core.R.dimen.dp_9)
    val height = context.resources.getDimension(com.solviria.app.core.R.dimen.dp_9)
    val spacing = context.resources.getDimension(com.solviria.app.core.R.dimen.dp_9)
    val columns = 3 // 固定三列

    // All three dimensions read the same resource, so both margins and the divider are equal.
    val point = calculateCoverSize(context, width, height, spacing, columns)
    itemHeight = point.y
    return itemHeight
  }

  companion object {
    // 封面高宽比 1.4950495
    fun calculateCoverSize(
      context: Context,
      marginStart: Float,
      marginEnd: Float,
      dividerW: Float,
      columnCount: Int,
    ): PointF {
      // Example: a 1080 px screen with 30 px margins, a 30 px divider and 3 columns gives (1080 -
      // 30 - 30 - 60) / 3 = 320 px wide and about 478.4 px tall.
      val screenWidth = context.resources.displayMetrics.widthPixels
      val itemWidth =
        (screenWidth - marginStart - marginEnd - dividerW * (columnCount - 1)) / columnCount
      val itemHeight = itemWidth * 1.4950495f
      return PointF(itemWidth, itemHeight)
    }
  }
}
