/*
 * A card that shows the progress and result of adding a downloaded book to the bookshelf. The
 * constructor inflates the layout, attaches it and renders the initial Idle state. After that,
 * setState is the only way to change what is shown, and it rebinds the views only when the new
 * state differs from the stored one. Each state sets the progress indicator, the icon, the text
 * and the card's contentDescription, so the accessibility description matches the visible message.
 */
package com.solviria.app.page.book.detail.thirdparty.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.databinding.DataBindingUtil
import com.google.android.material.card.MaterialCardView
import com.solviria.app.resource.R
import app.binding3.ViewAddToBookshelfBinding
import app.download.DownloadAddState

class ThirdPartyDownloadAddView : MaterialCardView {

    /**
     * Assigned in the constructor before the first applyState call, so every later access finds it
     * initialised.
     */
    private lateinit var binding: ViewAddToBookshelfBinding
    /**
     * Starts as Idle, which the constructor renders straight away, so the card never shows an
     * unset visual state.
     */
    private var state: DownloadAddState = DownloadAddState.IdleState

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        cardElevation = 0F
        radius = resources.getDimension(R.dimen.corner_16dp)
        // Inflated with attachToParent false and then attached explicitly through addView on the
        // next statement.
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(context),
            com.solviria.app.R.layout.view_add_to_bookshelf,
            this,
            false,
        )
        addView(binding.root)
        applyState(state)
    }

    /**
     * Every branch sets all three views' visibility and contentDescription, so the result depends
     * only on the new state and not on the state shown before.
     */
    private fun applyState(
        state: DownloadAddState,
    ) {
        when (state) {
            DownloadAddState.IdleState -> {
                // The text view keeps its last string here, but it is hidden and the description
                // is cleared, so nothing is announced.
                contentDescription = null
                binding.progressIndicator.visibility = GONE
                binding.loadingIcon.visibility = GONE
                binding.loadingText.visibility = GONE
            }

            DownloadAddState.DownloadingState -> {
                contentDescription = resources.getString(R.string.str_downloading_keep_this_page_open)
                binding.progressIndicator.visibility = VISIBLE
                binding.loadingIcon.visibility = GONE
                binding.loadingText.visibility = VISIBLE
                binding.loadingText.text =
                    resources.getString(R.string.str_downloading_keep_this_page_open)
            }

            is DownloadAddState.DownloadSuccessState -> {
                contentDescription = resources.getString(R.string.str_downloading_keep_this_page_open)
                binding.progressIndicator.visibility = VISIBLE
                binding.loadingIcon.visibility = GONE
                binding.loadingText.visibility = VISIBLE
                binding.loadingText.text =
                    resources.getString(R.string.str_downloading_keep_this_page_open)
            }

            DownloadAddState.DownloadFailedState -> {
                contentDescription = resources.getString(R.string.str_failed_to_download_tap_to_retry)
                binding.progressIndicator.visibility = GONE
                binding.loadingIcon.visibility = GONE
                binding.loadingText.visibility = VISIBLE
                binding.loadingText.text =
                    resources.getString(R.string.str_failed_to_download_tap_to_retry)
            }

            DownloadAddState.AddedConvertingState -> {
                contentDescription = resources.getString(R.string.str_added_formatting_in_progress)
                binding.progressIndicator.visibility = VISIBLE
                binding.loadingIcon.visibility = GONE
                binding.loadingText.visibility = VISIBLE
                binding.loadingText.text =
                    resources.getString(R.string.str_added_formatting_in_progress)
            }

            // This is the only state that shows loadingIcon, and it replaces the progress
            // indicator.
            DownloadAddState.AddedReadImmediatelyState -> {
                contentDescription = resources.getString(R.string.str_saved_to_library_read_now)
                binding.progressIndicator.visibility = GONE
                binding.loadingIcon.visibility = VISIBLE
                binding.loadingText.visibility = VISIBLE
                binding.loadingText.text =
                    resources.getString(R.string.str_saved_to_library_read_now)
            }

            // Like the download-failure state, it hides the progress indicator and icon and shows
            // only the retry message.
            DownloadAddState.AddedConvertFailedState -> {
                contentDescription = resources.getString(R.string.str_format_error_retry)
                binding.progressIndicator.visibility = GONE
                binding.loadingIcon.visibility = GONE
                binding.loadingText.visibility = VISIBLE
                binding.loadingText.text =
                    resources.getString(R.string.str_format_error_retry)
            }
        }
    }

    fun setState(state: DownloadAddState) {
        // Repeated identical states are ignored, so observers may push the same value often
        // without rebinding views; this relies on DownloadAddState equality, which for data-class
        // states compares by content.
        if (this.state == state) {
            return
        }
        this.state = state
        applyState(state)
    }
}
