/*
 * Shows a screen where the user picks a new book cover, either from a list of recommended
 * candidates or by uploading an image. setupListeners reads the Params passed by createIntent,
 * hands them to the view model and observes its candidate list and finish event. New candidate
 * lists go to CoverAdapter, and after layout the list's side padding is recomputed so that short
 * lists sit centered. Clicks on items and buttons only forward to the view model or the image
 * picker. The lazy dimension fields read resources on first use, so they are first touched from
 * the lifecycle callbacks.
 */
package com.solviria.app.page.book.cover

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.core.os.bundleOf
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.SystemBarsUtils
import app.binding3.ChangeBookCoverBinding as ActivityChangeBookCoverBinding
import app.livedata.Event
import app.log.ReaderLogger
import app.image.source.NavigationUiState
import com.solviria.app.widget.ImagePickerHelper
import kotlin.math.max

class ChangeBookCoverActivity : BaseVMActivity<ActivityChangeBookCoverBinding, ChangeBookCoverViewModel>(
    R.layout.activity_change_book_cover
) {
    companion object {
        /**
         * The bundle key "params" must match the key read in setupListeners, or the screen
         * finishes at once.
         */
        fun createIntent(params: Params): NavigationUiState {
            return NavigationUiState(ChangeBookCoverActivity::class.java, bundleOf("params" to params))
        }
    }

    /**
     * writeToParcel and createFromParcel must use the same field order: bookId, title, author,
     * then cover.
     */
    data class Params(
        val bookId: String,
        val title: String,
        val author: String,
        val cover: String,
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(bookId)
            dest.writeString(title)
            dest.writeString(author)
            dest.writeString(cover)
        }

        companion object CREATOR : Parcelable.Creator<Params> {
            /**
             * The !! reads cannot fail for parcels written by writeToParcel, because all four
             * fields are non-null Strings.
             */
            override fun createFromParcel(parcel: Parcel): Params {
                return Params(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<Params?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Built on first access, so the click lambda is bound to this activity instance.
     */
    private val adapter by lazy { createAdapter() }

    private val itemSpacing by lazy { readItemSpacing() }
    private val spacingDecoration by lazy { SpacingItemDecoration(itemSpacing) }
    /**
     * Guards both add and remove. RecyclerView keeps a duplicate decoration and sums the offsets
     * of every decoration, so adding this one twice would double the gap.
     */
    private var decorationAttached = false
    private val itemWidth by lazy { readItemWidth() }
    private val horizontalPadding by lazy { readHorizontalPadding() }
    private lateinit var imagePickerHelper: ImagePickerHelper

    override fun getBindingVariableId(): Int {
        return 19
    }

    override fun setupListeners() {
        imagePickerHelper = ImagePickerHelper(
            activity = this,
            lifecycleOwner = this,
            callback = object : ImagePickerHelper.Callback {
                override fun onSuccess(uri: Uri) {
                    ReaderLogger.debug(logTag, "ImagePickerHelper onSuccess: uri=$uri")
                    viewModel.selectUploadedCover(uri)
                }

                override fun onError(message: String) {
                    ReaderLogger.debug(logTag, "ImagePickerHelper onError: message=$message")
                }
            },
            options = ImagePickerHelper.Options(720, 1080, 85, 2.0f, 3.0f)
        )

        // A missing extra ends the screen before any observer is registered, so the view model
        // never runs without params.
        val params = intent.extras?.getParcelable<Params>("params")
        if (params == null) {
            ReaderLogger.error(logTag, "initVMData: params is null")
            finish()
            return
        }
        viewModel.setParams(params)

        // Observers are tied to this activity's lifecycle, so updates stop once it is destroyed.
        viewModel.candidatesLive.observe(this) { list ->
            submitRecommendList(list)
        }
        viewModel.finishEventLive.observe(this) { event ->
            onCoverUpdated(event)
        }
    }

    override fun isImmersiveMode(): Boolean = true

    override fun initViews() {
        SystemBarsUtils.applyStatusBarInsets(binding.titleBar)
        titleBar.visibility = View.GONE

        binding.chapterList.adapter = adapter
        // Uses the guarded add, so a repeated initViews cannot stack the spacing.
        addSpacingDecoration()

        binding.btnBackContainer.throttleClick { onBackClick(it) }
        binding.btnRemoveCover.throttleClick { onRemoveCoverClick(it) }
        binding.countText.throttleClick { onUploadCoverClick(it) }
        binding.saveButton.throttleClick { onConfirmClick(it) }

        SystemBarsUtils.applyBottomPadding(binding.root)
        SystemBarsUtils.setSystemBarsColors(this, resources.getColor(R.color.bg), resources.getColor(R.color.bg))
    }

    private fun readItemWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.change_cover_recommend_item_width)
    }

    private fun readItemSpacing(): Int {
        return resources.getDimensionPixelSize(R.dimen.change_cover_recommend_item_spacing)
    }

    private fun readHorizontalPadding(): Int {
        return resources.getDimensionPixelSize(R.dimen.change_cover_recommended_list_horizontal_padding)
    }

    private fun createAdapter(): CoverAdapter {
        return CoverAdapter { item -> onRecommendCoverSelected(item) }
    }

    private fun addSpacingDecoration() {
        if (decorationAttached) return
        binding.chapterList.addItemDecoration(spacingDecoration)
        decorationAttached = true
    }

    private fun removeSpacingDecoration() {
        if (!decorationAttached) return
        binding.chapterList.removeItemDecoration(spacingDecoration)
        decorationAttached = false
    }

    private fun submitRecommendList(list: List<ChangeBookCoverRecommendUiState>) {
        adapter.submitList(list)
        // Posting waits for a layout pass, so chapterList.width is measured. Before layout the
        // width can be 0, which makes freeSpace negative and falls back to the default padding.
        binding.chapterList.post {
            applyCenteringPadding(list.size)
        }
    }

    // Centers one to three items in the list; otherwise uses the default horizontal padding.
    private fun applyCenteringPadding(itemCount: Int) {
        // Example: 2 items of width 100, spacing 12, list width 400 gives content 212, free space
        // 188 and padding 94 on each side. For 0 or more than 3 items the default padding is used.
        val padding = if (itemCount in 1..3) {
            val spacing = itemCount * itemWidth + (itemCount - 1) * itemSpacing
            val freeSpace = binding.chapterList.width - spacing
            // max keeps the padding at or above the default. It also covers a negative freeSpace
            // when the items are wider than the list.
            max(freeSpace / 2, horizontalPadding)
        } else {
            horizontalPadding
        }
        // The relative setter puts the same value at start and end and keeps the vertical padding.
        binding.chapterList.setPaddingRelative(
            padding,
            binding.chapterList.paddingTop,
            padding,
            binding.chapterList.paddingBottom
        )
    }

    private fun onCoverUpdated(event: Event<Unit>) {
        // Acts only when getContentIfNotHandled yields a value, so a repeated delivery of the same
        // event leaves the decoration in place.
        if (event.getContentIfNotHandled() != null) {
            removeSpacingDecoration()
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onRemoveCoverClick(view: View) {
        viewModel.startEditing()
    }

    private fun onUploadCoverClick(view: View) {
        imagePickerHelper.open()
    }

    private fun onConfirmClick(view: View) {
        viewModel.confirmCoverChange()
    }

    /**
     * The adapter already drops clicks on loading items, so only ready candidates reach the view
     * model.
     */
    private fun onRecommendCoverSelected(item: ChangeBookCoverRecommendUiState) {
        viewModel.selectCandidate(item)
    }
}
