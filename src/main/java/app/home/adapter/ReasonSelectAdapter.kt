/*
 * A single-choice list of reasons, each with an icon and a title. An item marked isOther reveals a
 * free-text field while it is selected, if showOtherInput is on. The adapter keeps the selected
 * position and the typed text itself, not in the items. Each bind passes both to the view holder,
 * along with callbacks that write back into them. Every selection change and every text edit calls
 * onSelectionChanged, and callers then read getSelectedId, getOtherInputText and
 * isOtherInputValid. Each card appears to accessibility services as a checkable radio button with
 * no collection position.
 */
package app.home.adapter

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.RadioButton
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.binding3.OnboardingSourceBinding
import com.solviria.app.R
import kotlin.collections.getOrNull

class ReasonSelectAdapter(
    private val showOtherInput: Boolean,
    private val onSelectionChanged: () -> Unit
) : ListAdapter<ReasonSelectAdapter.Item, ReasonSelectAdapter.ReasonViewHolder>(DIFF_CALLBACK) {

    /**
     * -1 means nothing is selected. getOrNull then returns null, so the getters give null, an
     * empty string or false.
     */
    private var selectedPosition = -1
    /**
     * One string shared by all rows; every bound holder's text field is synced to it.
     */
    private var otherInput = ""

    private companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Item>() {
            // Rows are matched by title resource, so two items with the same titleRes count as the
            // same row to DiffUtil.
            override fun areItemsTheSame(oldItem: Item, newItem: Item) = oldItem.titleRes == newItem.titleRes
            override fun areContentsTheSame(oldItem: Item, newItem: Item) = oldItem == newItem
        }
    }

    data class Item(
        val iconRes: Int,
        val titleRes: Int,
        val baseReason: Int,
        val isOther: Boolean = false
    )

    class ReasonViewHolder(
        private val binding: OnboardingSourceBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Replaced on every bind, so the watcher added once in init always reports to the callback
         * of the position most recently bound.
         */
        private var onOtherInputChanged: ((String) -> Unit)? = null

        init {
            // Caps typed text at 50 characters.
            binding.otherInputView.filters = arrayOf(
                InputFilter.LengthFilter(50)
            )
            binding.otherInputView.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    onOtherInputChanged?.invoke(s?.toString().orEmpty())
                }
            })
        }

        fun bind(
            item: Item,
            selected: Boolean,
            showOtherInput: Boolean,
            otherInput: String,
            onOtherInputChanged: (String) -> Unit,
            onClick: () -> Unit
        ) {
            this.onOtherInputChanged = onOtherInputChanged

            binding.sourceIcon.setImageResource(item.iconRes)
            binding.sourceTitle.setText(item.titleRes)

            val iconRes = if (selected) R.drawable.ic_checked else R.drawable.ic_onboarding_source_unselected
            binding.clearIcon.setImageResource(iconRes)

            binding.otherInputView.isVisible = showOtherInput && item.isOther && selected
            // The text is reset only when it differs, so a rebind after the user's own typing
            // keeps the cursor in place. When setText does run, it fires afterTextChanged, which
            // writes the same value back to the adapter.
            if (binding.otherInputView.text.toString() != otherInput) {
                binding.otherInputView.setText(otherInput)
                binding.otherInputView.setSelection(otherInput.length)
            }
            binding.backgroundView.isVisible = binding.otherInputView.isVisible

            // Recreated on every bind so that it captures the current selected value for
            // isChecked.
            ViewCompat.setAccessibilityDelegate(binding.sourceCard, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
                    super.onInitializeAccessibilityEvent(host, event)
                    // Removes the item count and index range from the card's accessibility events,
                    // matching the cleared CollectionItemInfo below.
                    event.itemCount = 0
                    event.fromIndex = -1
                    event.toIndex = -1
                }

                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = RadioButton::class.java.name
                    info.isCheckable = true
                    info.isChecked = selected

                    // 清空 CollectionItemInfo
                    info.setCollectionItemInfo(null)
                }
            })

            binding.sourceCard.setOnClickListener { onClick() }
        }
    }

    /**
     * Returns baseReason of the selected item, or null when nothing is selected or the position is
     * beyond the current list.
     */
    fun getSelectedId(): Int? = currentList.getOrNull(selectedPosition)?.baseReason

    fun getOtherInputText(): String {
        val text = otherInput.trim()
        val item = currentList.getOrNull(selectedPosition)
        // The trimmed text is returned only while an "other" item is selected; otherwise the
        // result is an empty string even if text was typed.
        return if (item != null && item.isOther) text else ""
    }

    fun isOtherInputValid(): Boolean {
        val item = currentList.getOrNull(selectedPosition) ?: return false
        // Examples: selected item isOther, showOtherInput true and otherInput "  " gives false. A
        // non-other item gives true. No selection gives false.
        return !showOtherInput || !item.isOther || otherInput.isNotBlank()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReasonViewHolder {
        val binding = OnboardingSourceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ReasonViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ReasonViewHolder, position: Int) {
        val item = getItem(position)
        val isSelected = position == selectedPosition
        holder.bind(
            item = item,
            selected = isSelected,
            showOtherInput = showOtherInput,
            otherInput = otherInput,
            onOtherInputChanged = { text ->
                otherInput = text
                onSelectionChanged()
            },
            onClick = {
                if (selectedPosition != position) {
                    // Uses the position captured at bind time; clicking the card that is already
                    // selected does nothing.
                    setSelectedPosition(position)
                }
            }
        )
    }

    fun setSelectedPosition(position: Int) {
        val previousPosition = selectedPosition
        selectedPosition = position

        // Both rows are rebound, so the old one loses its check and text field and the new one
        // gains them.
        if (previousPosition != -1) {
            notifyItemChanged(previousPosition)
        }
        notifyItemChanged(selectedPosition)
        // Runs after both rows have been marked changed, so the listener sees the new
        // selectedPosition.
        onSelectionChanged()
    }
}
