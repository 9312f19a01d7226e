/*
 * Shows a reader's font picker as a RecyclerView list with three row kinds: action rows (font
 * colour, import font), group headers and font rows. Callers submit FontSelectionItem lists;
 * getItemViewType maps each sealed subclass to a view type, onCreateViewHolder inflates the
 * matching binding and holder, and onBindViewHolder passes the item to that holder. The selected
 * family lives in the adapter's fontFamily field, is shared by every font row, and is changed by
 * updateFontFamily or by a tap, both followed by a full rebind. Download state, progress and font
 * colour are not stored here; they are read through the constructor lambdas at bind time, and user
 * actions go back out through the callbacks.
 */
package com.solviria.app.reader.widget.adapter

import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.dispose
import coil.load
import com.solviria.app.core.R
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.FileSizeUtils
import app.log.ReaderLogger
import com.solviria.app.reader.R as ReaderR
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.utils.SystemFonts
import app.reader.databinding.FontActionItemBinding
import app.reader.databinding.FontGroupHeaderBinding
import app.reader.databinding.FontSelectionItemBinding
import com.solviria.app.resource.R.string as StringResources

/**
 * Adapter for displaying font selection using RecyclerView
 * Supports multiple types: Action button, Group header, Normal font item
 */
class FontSelectionAdapter(
    private val onActionClick: (FontActionType) -> Unit,  // 操作点击回调（字体颜色/导入字体）
    private val onFontSelected: (ReaderFont) -> Unit,  // 直接选择已下载字体的回调
    private val onFontDownload: (ReaderFont) -> Unit,  // 下载字体的回调
    private val onFontMoreClick: (ReaderFont, View) -> Unit,  // 点击"更多"按钮的回调
    private val getDownloadProgress: (String) -> Float?,  // 获取下载进度的回调
    private val isDownloading: (String) -> Boolean,  // 检查字体是否正在下载的回调
    private val isFontColorAuto: () -> Boolean,  // 字体颜色是否自动模式
    private val getFontColor: () -> Int  // 字体颜色获取回调
) : ListAdapter<FontSelectionAdapter.FontSelectionItem, RecyclerView.ViewHolder>(FontDiffCallback()) {

    /**
     * Font action types
     */
    enum class FontActionType {
        FONT_COLOR,     // 字体颜色
        IMPORT_FONT,    // 导入字体
    }

    companion object {
        private const val VIEW_TYPE_ACTION = 0      // 操作按钮（字体颜色/导入字体）
        private const val VIEW_TYPE_GROUP = 1       // 分组标题
        private const val VIEW_TYPE_FONT = 2        // 普通字体项
    }

    /**
     * One loader per adapter, built on the application instance and given an SVG decoder, so
     * sample images in SVG format can be decoded as well as raster ones.
     */
    private val imageLoader = ImageLoader.Builder(BaseApp.getInstance())
        .components { add(SvgDecoder.Factory()) }
        .build()

    /**
     * Called once per holder at creation, so every row type, including headers, gets the same
     * delegate for its whole life.
     */
    private fun applyAccessibilityDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, FontAccessibilityDelegate())
    }

    /**
     * Clears any collection-item info on the row's accessibility node, so the row is not described
     * to accessibility services as a position inside a collection.
     */
    private class FontAccessibilityDelegate : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.setCollectionItemInfo(null)
        }
    }

    /**
     * Family name of the selected font; a font row is drawn as selected when its
     * ReaderFont.fontFamily equals this string. It is not part of the submitted items, so changing
     * it needs a manual rebind rather than a diff.
     */
    private var fontFamily: String = ""

    /**
     * Row model for the list; each subclass maps to one view type and one holder class.
     */
    sealed class FontSelectionItem {
        data class ActionItem(val type: FontActionType) : FontSelectionItem()
        data class GroupHeader(val title: String) : FontSelectionItem()
        data class FontItem(val font: ReaderFont) : FontSelectionItem()
    }



    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is FontSelectionItem.ActionItem -> VIEW_TYPE_ACTION  // 操作按钮（字体颜色/导入字体）
            is FontSelectionItem.GroupHeader -> VIEW_TYPE_GROUP  // 分组标题
            is FontSelectionItem.FontItem -> VIEW_TYPE_FONT     // 普通字体项
        }
    }

    /**
     * getItemViewType only ever returns the three constants, so the else branch is reached only if
     * a new item class is added without a matching holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = when (viewType) {
            VIEW_TYPE_ACTION -> {
                val binding = FontActionItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                ActionViewHolder(binding)
            }
            VIEW_TYPE_GROUP -> {
                val binding = FontGroupHeaderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                GroupViewHolder(binding)
            }
            VIEW_TYPE_FONT -> {
                val binding = FontSelectionItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                FontViewHolder(binding)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
        applyAccessibilityDelegate(holder.itemView)
        return holder
    }

    /**
     * The casts depend on getItemViewType pairing each item class with the holder created for the
     * same view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ActionViewHolder -> holder.bindActionItem(getItem(position) as FontSelectionItem.ActionItem)
            is GroupViewHolder -> holder.bindGroupHeader(getItem(position) as FontSelectionItem.GroupHeader)
            is FontViewHolder -> holder.bindFontItem(getItem(position) as FontSelectionItem.FontItem)
        }
    }

    /**
     * Dimension resource ids for the action button; a null width means WRAP_CONTENT.
     */
    private data class ActionButtonSpec(
        val heightRes: Int,
        val widthRes: Int? = null
    )

    /**
     * 操作按钮 ViewHolder（字体颜色/导入字体）
     */
    inner class ActionViewHolder(
        private val binding: FontActionItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Each branch sets the visibility of every view it uses both ways, because holders are
         * recycled between the two action types and would otherwise keep views from the previous
         * binding.
         */
        fun bindActionItem(item: FontSelectionItem.ActionItem) {
            // 根据类型配置按钮
            when (item.type) {
                FontActionType.FONT_COLOR -> {
                    // 字体颜色 - 显示预览圆 + 箭头图标
                    applyButtonSize(ActionButtonSpec(R.dimen.dp_28, R.dimen.dp_70))
                    binding.tvActionTitle.setText(StringResources.str_font_color)
                    // Shows or hides the two preview views here, which is why this branch does not
                    // set them directly as the import branch does.
                    bindColorPreview()
                    binding.ivActionIcon.visibility = View.GONE
                    binding.tvActionButton.visibility = View.GONE
                    binding.ivActionArrow.visibility = View.VISIBLE
                    binding.ivActionArrow.setImageResource(ReaderR.drawable.ic_font_action_arrow_right)
                }
                FontActionType.IMPORT_FONT -> {
                    // 导入字体 - 显示图标和文字
                    applyButtonSize(ActionButtonSpec(R.dimen.dp_26))
                    binding.tvActionTitle.setText(StringResources.str_import_font)
                    binding.ivColorAutoPreview.visibility = View.GONE
                    binding.viewColorPreview.visibility = View.GONE
                    binding.ivActionIcon.visibility = View.VISIBLE
                    binding.ivActionIcon.setImageResource(ReaderR.drawable.ic_font_action_import)
                    binding.tvActionButton.visibility = View.VISIBLE
                    binding.tvActionButton.setText(StringResources.str_import)
                    binding.ivActionArrow.visibility = View.GONE
                }
            }
            binding.rightContainer.setOnClickListener { view ->
                handleActionClick(item, view)
            }
        }

        /**
         * Width and height are rewritten on every bind, so a recycled holder never keeps the
         * previous type's size.
         */
        private fun applyButtonSize(spec: ActionButtonSpec) {
            val resources = binding.root.resources
            val layoutParams = binding.llActionButton.layoutParams
            layoutParams.width = spec.widthRes?.let { resources.getDimensionPixelSize(it) }
                ?: ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = resources.getDimensionPixelSize(spec.heightRes)
            binding.llActionButton.layoutParams = layoutParams
        }

        private fun bindColorPreview() {
            // Reads the current mode and colour from the callbacks at bind time, so the preview
            // only changes when this row is bound again.
            if (isFontColorAuto()) {
                showAutoColorPreview()
            } else {
                showFixedColorPreview()
            }
        }

        private fun showAutoColorPreview() {
            binding.ivColorAutoPreview.visibility = View.VISIBLE
            binding.viewColorPreview.visibility = View.GONE
        }

        private fun showFixedColorPreview() {
            binding.ivColorAutoPreview.visibility = View.GONE
            binding.viewColorPreview.visibility = View.VISIBLE
            // A new oval drawable is built for each bind, filled with the colour from
            // getFontColor.
            binding.viewColorPreview.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(getFontColor())
            }
        }

        private fun handleActionClick(item: FontSelectionItem.ActionItem, view: View) {
            onActionClick(item.type)
        }
    }

    /**
     * 分组标题 ViewHolder
     */
    inner class GroupViewHolder(
        private val binding: FontGroupHeaderBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bindGroupHeader(item: FontSelectionItem.GroupHeader) {
            binding.headerText.text = item.title
        }
    }

    /**
     * 普通字体选择 ViewHolder
     */
    inner class FontViewHolder(
        private val binding: FontSelectionItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Derives three flags once and passes them to the three bind helpers, which all draw from
         * the same state. Example: a server font that is not downloaded and not downloading shows
         * the download button with its size; once isDownloading reports true it shows the
         * downloading label, unless selected, and the progress background instead.
         */
        fun bindFontItem(item: FontSelectionItem.FontItem) {
            val font = item.font
            val isSelected = font.fontFamily == fontFamily
            val hasSample = font.sampleImage.isNotEmpty()
            // Only server fonts can be in the downloading state; the isDownloading callback is
            // keyed by serverId as a string.
            val isFontDownloading = font.isServerFont && isDownloading(font.serverId.toString())

            // 设置可见性
            binding.ivFontName.visibility = if (hasSample) View.VISIBLE else View.GONE
            // Initial choice between image and text; bindSampleImage may later switch to text if
            // the image fails to load.
            binding.tvFontName.visibility = if (hasSample) View.GONE else View.VISIBLE

            bindSampleImage(font, isSelected, isFontDownloading)
            bindStateViews(font, isSelected, isFontDownloading)
            bindPreviewBackground(font, isSelected, isFontDownloading)
            binding.rootLayout.isSelected = isSelected
            binding.ivFontName.contentDescription = font.fontName
            // The download button's description includes the formatted file size, matching the
            // text shown in tvFileSize.
            binding.llDownloadBtn.contentDescription = binding.root.context.getString(
                ReaderR.string.str_a11y_download_font,
                font.fontName,
                FileSizeUtils.formatFileSize(font.serverSize)
            )
            binding.ivMore.contentDescription = binding.root.context.getString(
                ReaderR.string.str_a11y_font_more_options,
                font.fontName
            )

            // 设置点击事件 - 委托给外部回调
            binding.rootLayout.setOnClickListener { view ->
                onFontClick(font, view)
            }

            binding.llDownloadBtn.setOnClickListener { view ->
                onDownloadClick(font, view)
            }

            // 设置 "..." 按钮点击事件
            binding.ivMore.setOnClickListener { view ->
                onMoreClick(font, view)
            }
        }

        private fun bindSampleImage(font: ReaderFont, isSelected: Boolean, isFontDownloading: Boolean) {
            // Tints the sample image with the highlight colour when the font is selected or
            // downloading, and the normal text colour otherwise.
            val primaryColorRes = if (isSelected || isFontDownloading) {
                ReaderR.color.reader_color_primary_text_selected
            } else {
                ReaderR.color.reader_color_text_1
            }
            binding.ivFontName.setColorFilter(
                ContextCompat.getColor(binding.ivFontName.context, primaryColorRes)
            )

            if (font.sampleImage.isNotEmpty()) {
                // The load runs asynchronously; on error showFontNameText hides the image and
                // shows the name in text form instead.
                binding.ivFontName.load(font.sampleImage, imageLoader) {
                    crossfade(true)
                    // 示例图加载失败时改为显示字体名称文字
                    listener(
                        onStart = {},
                        onError = { _, _ -> showFontNameText(font) },
                        onSuccess = { _, _ -> }
                    )
                }
            } else {
                // Cancels any load still running from a previous binding of this recycled view, so
                // an old sample cannot appear over the text fallback.
                binding.ivFontName.dispose()
                showFontNameText(font)
            }
        }

        private fun bindStateViews(font: ReaderFont, isSelected: Boolean, isFontDownloading: Boolean) {
            binding.ivChecked.visibility = if (isSelected) View.VISIBLE else View.GONE
            // The more-options button is offered only for deletable fonts and is hidden on the
            // selected one.
            binding.ivMore.visibility = if (font.isDeletable && !isSelected) View.VISIBLE else View.GONE

            // The download button appears only for a server font that is neither downloaded nor
            // downloading, the same condition downloadFont checks before starting a download.
            val showDownloadBtn = font.isServerFont && !font.isDownloaded && !isFontDownloading
            binding.llDownloadBtn.visibility = if (showDownloadBtn) View.VISIBLE else View.GONE
            binding.tvDownloading.visibility = if (font.isServerFont && isFontDownloading && !isSelected) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // The size text is filled only when the button is visible, so a hidden button keeps
            // whatever text it had before.
            if (binding.llDownloadBtn.visibility == View.VISIBLE) {
                binding.tvFileSize.text = FileSizeUtils.formatFileSize(font.serverSize)
            }

            val primaryTextColorRes = if (isSelected || isFontDownloading) {
                ReaderR.color.reader_color_primary_text_selected
            } else {
                ReaderR.color.reader_color_text_1
            }
            binding.tvFontName.setTextColor(
                ContextCompat.getColor(binding.tvFontName.context, primaryTextColorRes)
            )
        }

        private fun bindPreviewBackground(font: ReaderFont, isSelected: Boolean, isFontDownloading: Boolean) {
            // Shows the download progress drawable only when both the LayerDrawable and a progress
            // value are available; otherwise falls through to the plain selected or transparent
            // colour.
            if (font.isServerFont && isFontDownloading) {
                val drawable = ResourcesCompat.getDrawable(
                    binding.root.context.resources,
                    ReaderR.drawable.font_download_progress,
                    null
                ) as? LayerDrawable
                val progress = getDownloadProgress(font.serverId.toString())
                if (drawable != null && progress != null) {
                    val progressDrawable = drawable.findDrawableByLayerId(android.R.id.progress) as? ClipDrawable
                    // ClipDrawable levels run from 0 to 10000, so a progress fraction of 0.42
                    // gives level 4200 and reveals 42% of the progress layer.
                    progressDrawable?.level = (progress * 10000).toInt()
                    binding.rootLayout.background = drawable
                    return
                }
            }
            val backgroundColor = if (isSelected) {
                ResourcesCompat.getColor(
                    binding.root.context.resources,
                    ReaderR.color.reader_color_voice_selected,
                    null
                )
            } else {
                ResourcesCompat.getColor(binding.root.context.resources, R.color.core_color_transparent, null)
            }
            binding.rootLayout.setBackgroundColor(backgroundColor)
        }

        /**
         * Fallback used when there is no sample image or it fails to load; the name is drawn in
         * the font itself when possible.
         */
        private fun showFontNameText(font: ReaderFont) {
            binding.ivFontName.setImageDrawable(null)
            binding.ivFontName.visibility = View.GONE
            binding.tvFontName.visibility = View.VISIBLE
            binding.tvFontName.text = font.fontName
            val defaultTypeface = Typeface.DEFAULT
            val targetTypeface = try {
                // Not-downloaded and system fonts use the default typeface; a downloaded font is
                // loaded from fontPath, and a null result or an exception also falls back to the
                // default, with the exception logged.
                if (!font.isDownloaded || font.source == ReaderFont.FontSource.SYSTEM) {
                    defaultTypeface
                } else {
                    SystemFonts.loadTypeface(font.fontPath) ?: defaultTypeface
                }
            } catch (e: Exception) {
                ReaderLogger.error("FontSelectionAdapter", "设置字体失败: ${font.fontName}, path: ${font.fontPath}", e)
                defaultTypeface
            }
            binding.tvFontName.typeface = targetTypeface
        }

        private fun onFontClick(font: ReaderFont, view: View) {
            selectFont(font)
        }

        private fun onDownloadClick(font: ReaderFont, view: View) {
            downloadFont(font)
        }

        /**
         * 委托外部进行下载操作（仅限尚未下载且不在下载中的服务器字体）
         */
        private fun downloadFont(font: ReaderFont) {
            // Checks the same conditions the download button's visibility is based on, so a tap
            // that arrives after the state changed does not start a second download.
            if (font.isServerFont && !font.isDownloaded) {
                val fontId = font.serverId.toString()
                if (!isDownloading(fontId)) {
                    onFontDownload(font)
                }
            }
        }

        /**
         * 委托外部进行字体选择（设置并刷新 UI）
         * - 已下载字体：直接设置为选中状态
         * - 未下载字体（字体服务器字体）：委托外部下载
         */
        private fun selectFont(font: ReaderFont) {
            // A tap on a server font that is not downloaded starts its download instead of
            // selecting it, and leaves the current selection unchanged.
            if (font.isServerFont && !font.isDownloaded) {
                val fontId = font.serverId.toString()
                if (!isDownloading(fontId)) {
                    onFontDownload(font)
                }
                return
            }
            // The field is set before the rebind so the checkmark moves to the new row, and the
            // callback runs last, after the list already shows the new selection.
            fontFamily = font.fontFamily
            notifyDataSetChanged()
            onFontSelected(font)
        }

        private fun onMoreClick(font: ReaderFont, view: View) {
            onFontMoreClick(font, view)
        }
    }

    /**
     * For callers setting the selection from outside, for example the font saved in settings; the
     * full rebind is needed because selection is not part of the items the diff compares.
     */
    fun updateFontFamily(fontFamily: String) {
        this.fontFamily = fontFamily
        notifyDataSetChanged()
    }

    /**
     * Items are matched by full equality, so for FontItem the match depends on ReaderFont's
     * equals.
     */
    class FontDiffCallback : DiffUtil.ItemCallback<FontSelectionItem>() {
        /**
         * A change to any field that equality covers makes DiffUtil treat the row as a removed
         * item and a new one, rather than the same item with changed content.
         */
        override fun areItemsTheSame(oldItem: FontSelectionItem, newItem: FontSelectionItem): Boolean {
            return oldItem == newItem
        }

        /**
         * Only reached for pairs already found equal above; for font rows it compares just the
         * family name, and mixed item types return false.
         */
        override fun areContentsTheSame(oldItem: FontSelectionItem, newItem: FontSelectionItem): Boolean {
            return when {
                oldItem is FontSelectionItem.ActionItem && newItem is FontSelectionItem.ActionItem ->
                    oldItem.type == newItem.type
                oldItem is FontSelectionItem.GroupHeader && newItem is FontSelectionItem.GroupHeader ->
                    oldItem.title == newItem.title
                oldItem is FontSelectionItem.FontItem && newItem is FontSelectionItem.FontItem ->
                    oldItem.font.fontFamily == newItem.font.fontFamily
                else -> false
            }
        }
    }
}
