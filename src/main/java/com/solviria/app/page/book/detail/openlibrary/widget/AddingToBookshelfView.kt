/*
 * A card view shows the progress of saving a book to the library, switching its child views and
 * accessibility text according to an add-state enum. The init block sets flat elevation and
 * rounded corners, inflates the layout into the card, and applies the initial IDLE state so the
 * card never appears unconfigured. Callers push new states through setAddState, which ignores a
 * repeated state and otherwise calls applyAddState, the only method that changes the visible
 * children.
 */
package com.solviria.app.page.book.detail.openlibrary.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.databinding.DataBindingUtil
import app.binding3.ViewAddToBookshelfBinding
import com.google.android.material.card.MaterialCardView
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState
import com.solviria.app.resource.R

class AddingToBookshelfView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : MaterialCardView(context, attrs) {
    /**
     * Assigned once in init, before applyAddState first reads its children, so the inflate must
     * stay ahead of that call.
     */
    private val binding: ViewAddToBookshelfBinding

    /**
     * Holds the last state that was applied. It starts at IDLE, and setAddState compares against
     * it to skip redundant updates.
     */
    private var addState: BookDetailUiState.AddState = BookDetailUiState.AddState.IDLE

    init {
        setCardElevation(0f)
        setRadius(resources.getDimension(com.solviria.app.core.R.dimen.dp_10))
        // Inflated with attachToRoot false, then attached by the addView call on the next step.
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(context),
            com.solviria.app.R.layout.view_add_to_bookshelf,
            this,
            false,
        )
        addView(binding.root)
        // This call is required because setAddState(IDLE) would be skipped as a no-op. Without it,
        // the card would show the layout's default visibilities until the state first changed away
        // from IDLE.
        applyAddState(addState)
    }

    /**
     * Each branch sets the visibility of all three children and the contentDescription, so the
     * result depends only on the given state and not on the one before it. The label text is set
     * only in branches where loadingText is visible. Example: ADDED_CONVERTING shows the spinner
     * and the text together, while ADDING_TO_BOOKSHELF shows the spinner alone and relies on the
     * content description for screen readers.
     */
    private fun applyAddState(addState: BookDetailUiState.AddState) {
        when (addState) {
            BookDetailUiState.AddState.IDLE -> {
                contentDescription = resources.getString(R.string.str_save_to_library)
                binding.progressIndicator.visibility = View.GONE
                binding.loadingIcon.visibility = View.GONE
                binding.loadingText.visibility = View.VISIBLE
                binding.loadingText.text = resources.getString(R.string.str_save_to_library)
            }

            BookDetailUiState.AddState.ADDING_TO_BOOKSHELF -> {
                contentDescription = resources.getString(R.string.str_a11y_adding_to_shelf)
                binding.progressIndicator.visibility = View.VISIBLE
                binding.loadingIcon.visibility = View.GONE
                binding.loadingText.visibility = View.GONE
            }

            BookDetailUiState.AddState.ADD_FAILED -> {
                contentDescription = resources.getString(R.string.str_failed_to_download_tap_to_retry)
                binding.progressIndicator.visibility = View.GONE
                binding.loadingIcon.visibility = View.GONE
                binding.loadingText.visibility = View.VISIBLE
                binding.loadingText.text = resources.getString(R.string.str_failed_to_download_tap_to_retry)
            }

            BookDetailUiState.AddState.ADDED_CONVERTING -> {
                contentDescription = resources.getString(R.string.str_added_formatting_in_progress)
                binding.progressIndicator.visibility = View.VISIBLE
                binding.loadingIcon.visibility = View.GONE
                binding.loadingText.visibility = View.VISIBLE
                binding.loadingText.text = resources.getString(R.string.str_added_formatting_in_progress)
            }

            // This is the only state that shows loadingIcon.
            BookDetailUiState.AddState.ADDED_CONVERT_SUCCESS -> {
                contentDescription = resources.getString(R.string.str_saved_to_library_read_now)
                binding.progressIndicator.visibility = View.GONE
                binding.loadingIcon.visibility = View.VISIBLE
                binding.loadingText.visibility = View.VISIBLE
                binding.loadingText.text = resources.getString(R.string.str_saved_to_library_read_now)
            }

            // Renders exactly like IDLE, so the card offers to save the book again.
            BookDetailUiState.AddState.ADDED_DELETED -> {
                contentDescription = resources.getString(R.string.str_save_to_library)
                binding.progressIndicator.visibility = View.GONE
                binding.loadingIcon.visibility = View.GONE
                binding.loadingText.visibility = View.VISIBLE
                binding.loadingText.text = resources.getString(R.string.str_save_to_library)
            }

            BookDetailUiState.AddState.ADDED_CONVERT_FAILED -> {
                contentDescription = resources.getString(R.string.str_format_error_retry)
                binding.progressIndicator.visibility = View.GONE
                binding.loadingIcon.visibility = View.GONE
                binding.loadingText.visibility = View.VISIBLE
                binding.loadingText.text = resources.getString(R.string.str_format_error_retry)
            }
        }
    }

    /**
     * Repeated states are ignored, so callers can forward every UI-state emission without
     * re-reading strings or resetting visibilities.
     */
    fun setAddState(addState: BookDetailUiState.AddState) {
        if (this.addState != addState) {
            this.addState = addState
            applyAddState(addState)
        }
    }
}
