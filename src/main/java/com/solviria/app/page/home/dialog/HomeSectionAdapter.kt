/*
 * Feeds the home-section management list. It keeps its own mutable copy of the section configs and
 * renders each one as a row with a title, a drag handle and a visibility toggle. Toggle and
 * reorder changes are written back into that copy. Reordering comes from three paths that all end
 * in moveItem: a touch on the handle asks the owner to start a drag through onStartDrag, the
 * owner's drag callback calls moveItem, and the handle's custom accessibility move-up and
 * move-down actions call it through moveByOffset. The owner calls setConfig first and reads the
 * result back with getSectionsSnapshot.
 */
package com.solviria.app.page.home.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.CompoundButton
import android.widget.Switch
import androidx.annotation.StringRes
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.page.home.uistate.HomeManagedSection
import com.solviria.app.page.home.uistate.HomeSectionConfig
import com.solviria.app.resource.R
import app.binding3.ManageSectionItemBinding

class HomeSectionAdapter(
    private val onStartDrag: (RecyclerView.ViewHolder) -> Unit,
) : RecyclerView.Adapter<HomeSectionAdapter.HomeSectionViewHolder>() {

    /**
     * The adapter's working list. Row positions index into it directly, and toggles and moves
     * change it in place, so it is the only record of unsaved edits.
     */
    private val items = mutableListOf<HomeSectionConfig>()


    /**
     * Replaces the whole list with the contents of config and rebinds every row; no per-item diff
     * is computed.
     */
    fun setConfig(config: List<HomeSectionConfig>) {
        items.clear()
        items += config
        notifyDataSetChanged()
    }

    /**
     * Returns a new list, so the caller's result is not changed by later drags or toggles.
     */
    fun getSectionsSnapshot(): List<HomeSectionConfig> = items.toList()


    /**
     * Maps each section to its row title; the when has no else branch, so it must cover every
     * HomeManagedSection value.
     */
    @StringRes
    private fun HomeManagedSection.getSectionTitleRes(): Int = when (this) {
        HomeManagedSection.CLASSICS -> R.string.str_home_classics
        HomeManagedSection.RESUME_READING -> R.string.str_main_resume_reading
        HomeManagedSection.READING_STATS -> R.string.str_home_reading_stats
    }

    /**
     * Rejects any index outside 0..size-1, which also covers RecyclerView.NO_POSITION (-1).
     * Removing and then inserting shifts the items in between: for [A, B, C], moveItem(0, 2) gives
     * [B, C, A].
     */
    fun moveItem(from: Int, to: Int): Boolean {
        if (from < 0 || from >= items.size || to < 0 || to >= items.size) {
            return false
        }
        val moved = items.removeAt(from)
        items.add(to, moved)
        // Reports a single move, so RecyclerView relocates the existing rows instead of rebinding
        // the whole list.
        notifyItemMoved(from, to)
        return true
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): HomeSectionViewHolder {
        val binding = ManageSectionItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false,
        )
        return HomeSectionViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: HomeSectionViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * Inner, so its listeners can reach the enclosing adapter's items, moveItem, itemCount and
     * onStartDrag. Listeners and accessibility delegates are installed once per holder in init;
     * bind only refreshes the text and the toggle state.
     */
    inner class HomeSectionViewHolder(
        private val binding: ManageSectionItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        init {
            binding.iconView.setOnTouchListener { _, event -> onTouch(event) }
            ViewCompat.setAccessibilityDelegate(
                binding.iconView,
                object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: View,
                        info: AccessibilityNodeInfoCompat
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        // The handle is reported as a plain View without collection-item info, in
                        // line with the dialog's list delegate, which drops collection info for
                        // the list.
                        info.className = View::class.java.name
                        info.setCollectionItemInfo(null)

                        // Actions are rebuilt each time the node is built, so they follow the
                        // current position. With 3 rows, position 0 offers only move down,
                        // position 2 only move up, and position 1 both. NO_POSITION (-1) fails the
                        // pos > 0 test and is excluded by the check below.
                        val pos = bindingAdapterPosition
                        if (pos > 0) {
                            info.addAction(
                                AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                                    android.R.style.Animation_Activity,
                                    host.context.getString(R.string.str_a11y_move_up)
                                )
                            )
                        }
                        if (pos != RecyclerView.NO_POSITION && pos < itemCount - 1) {
                            info.addAction(
                                AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                                    android.R.style.Animation_Dialog,
                                    host.context.getString(R.string.str_a11y_move_down)
                                )
                            )
                        }
                    }

                    override fun performAccessibilityAction(
                        host: View,
                        action: Int,
                        args: Bundle?
                    ): Boolean {
                        // Matches the same two ids that were added as custom actions above; any
                        // other action falls back to the default handling.
                        return when (action) {
                            android.R.style.Animation_Activity -> moveByOffset(host, -1)
                            android.R.style.Animation_Dialog -> moveByOffset(host, 1)
                            else -> super.performAccessibilityAction(host, action, args)
                        }
                    }
                }
            )

            binding.container.setOnClickListener { onToggleClick(it) }
            ViewCompat.setAccessibilityDelegate(
                binding.container,
                object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: View,
                        info: AccessibilityNodeInfoCompat
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        // The whole row is exposed as one checkable switch whose checked state
                        // mirrors binding.toggle, so activating the row from a screen reader goes
                        // through onToggleClick.
                        info.className = Switch::class.java.name
                        info.isCheckable = true
                        info.isChecked = binding.toggle.isChecked
                        info.setCollectionItemInfo(null)
                    }
                }
            )
        }

        /**
         * Runs on every bind. The handle's description embeds the section title, so each handle
         * can be told apart by a screen reader.
         */
        fun bind(item: HomeSectionConfig) {
            val context = binding.root.context
            val title = context.getString(item.section.getSectionTitleRes())
            binding.titleView.text = title
            binding.iconView.contentDescription = context.getString(
                R.string.str_a11y_reorder_home_section,
                title
            )
            binding.container.contentDescription = title

            // 先移除监听，避免 setChecked 触发回调
            binding.toggle.setOnCheckedChangeListener(null)
            binding.toggle.isChecked = item.isVisible
            binding.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                onCheckedChanged(buttonView, isChecked)
            }
        }

        private fun onTouch(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // This is the only way a drag starts, because the owner turns off long-press
                // dragging. Returning false leaves the event unconsumed.
                onStartDrag(this)
            }
            return false
        }

        private fun onToggleClick(@Suppress("unused") view: View) {
            // toggle() flips the switch, which fires the checked listener and so updates items.
            // The click event is then sent from the container so accessibility services hear that
            // the row was activated.
            binding.toggle.toggle()
            binding.container.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
        }

        /**
         * 状态切换时回调
         */
        private fun onCheckedChanged(
            @Suppress("unused") buttonView: CompoundButton?,
            isChecked: Boolean
        ) {
            // Uses the holder's current position rather than the position at bind time, so the
            // right item is updated after moves. A holder that is no longer bound (NO_POSITION)
            // changes nothing.
            val pos = bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return
            items[pos] = items[pos].copy(isVisible = isChecked)
        }

        private fun moveByOffset(host: View, delta: Int): Boolean {
            val current = bindingAdapterPosition
            if (current == RecyclerView.NO_POSITION) return false

            // The target can fall outside the list, e.g. -1 from the first row; moveItem then
            // returns false and nothing is announced.
            val target = current + delta
            if (!moveItem(current, target)) {
                return false
            }

            // The direction is announced only after a successful move.
            host.announceForAccessibility(
                host.context.getString(
                    if (delta < 0) R.string.str_a11y_move_up else R.string.str_a11y_move_down
                )
            )
            return true
        }
    }
}
