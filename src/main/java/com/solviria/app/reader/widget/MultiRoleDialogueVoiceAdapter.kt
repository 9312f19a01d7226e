/*
 * Shows each multi-role dialogue voice option as a row with an avatar, a check mark, a name and an
 * optional more button, and passes taps to the two callbacks. A row that is selected and has a
 * non-blank plan id gets its holder to collect playing and progress flows from the state provider
 * in the owner's lifecycle scope. Those values go into the avatar, and each rebind cancels the
 * earlier collectors. Rows and their more buttons get an accessibility delegate that reports them
 * as buttons. When one of them gains accessibility focus, the nearest list that can still scroll
 * down is scrolled so the row stays clear of its bottom edge.
 */
package com.solviria.app.reader.widget

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.R
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import com.solviria.app.reader.widget.voice.VoiceAvatar
import com.solviria.app.reader.widget.voice.VoiceAvatarImage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MultiRoleDialogueVoiceAdapter(
    data: List<MultiRoleDialogueVoiceItem>,
    private val stateProvider: TtsMenuStateListener?,
    private val lifecycleOwner: LifecycleOwner,
    private val onVoiceItemClick: (MultiRoleDialogueVoiceItem) -> Unit,
    private val onMoreClick: (MultiRoleDialogueVoiceItem, View) -> Unit,
) : RecyclerView.Adapter<MultiRoleDialogueVoiceAdapter.VoiceViewHolder>() {

    companion object

    /**
     * This is a plain property, so assigning a new list notifies the adapter of nothing; callers
     * must call a notify method themselves.
     */
    var items: List<MultiRoleDialogueVoiceItem> = data

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_voice_multi_role_dialogue_voice, parent, false)
        return VoiceViewHolder(view)
    }

    override fun onBindViewHolder(holder: VoiceViewHolder, position: Int) {
        holder.bind(
            items[position],
            position < items.lastIndex,
            onVoiceItemClick,
            onMoreClick
        )
    }

    override fun onViewAttachedToWindow(holder: VoiceViewHolder) {
        // Delegates are installed again on every attach, on top of the call in the holder's init,
        // so each attached row carries a delegate bound to its current holder.
        super.onViewAttachedToWindow(holder)
        holder.setupAccessibility()
    }

    override fun getItemCount(): Int = items.size

    inner class VoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: VoiceAvatar =
            itemView.findViewById(R.id.va_multi_role_dialogue_avatar)
        private val checkedIcon: ImageView =
            itemView.findViewById(R.id.iv_multi_role_dialogue_checked)
        private val voiceName: TextView =
            itemView.findViewById(R.id.tv_multi_role_dialogue_voice)
        private val moreContainer: View =
            itemView.findViewById(R.id.fl_multi_role_dialogue_more)
        private val moreIcon: View =
            itemView.findViewById(R.id.iv_multi_role_dialogue_more)
        private val divider: View =
            itemView.findViewById(R.id.view_multi_role_dialogue_divider)

        /**
         * These point to the collectors started for the item now bound, so the next bind can stop
         * them before the recycled holder shows another item.
         */
        private var playingJob: Job? = null
        private var progressJob: Job? = null

        init {
            setupAccessibility()
        }

        fun bind(
            item: MultiRoleDialogueVoiceItem,
            showDivider: Boolean,
            onVoiceItemClick: (MultiRoleDialogueVoiceItem) -> Unit,
            onMoreClick: (MultiRoleDialogueVoiceItem, View) -> Unit
        ) {
            // This must run first, or collectors from the previous item would keep writing its
            // playing state and progress into the same avatar view.
            playingJob?.cancel()
            progressJob?.cancel()

            itemView.contentDescription =
                if (item.planType == MultiRolePlanType.SMART) {
                    itemView.context.getString(R.string.str_a11y_smart_voice_cast)
                } else {
                    item.title
                }
            itemView.isSelected = item.isSelected
            when (val avatarImage = item.avatar) {
                is VoiceAvatarImage.DrawableImage -> {
                    avatar.setDrawableResource(avatarImage.drawableRes)
                }
                is VoiceAvatarImage.CompositeImages -> {
                    avatar.setCompositeImages(avatarImage.images)
                }
            }
            avatar.setSelected(item.isSelected)
            checkedIcon.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            voiceName.text = item.title

            moreContainer.visibility = if (item.isShowMore) View.VISIBLE else View.GONE
            divider.visibility = View.GONE

            val planId = item.planId
            // Only the selected row observes playback. A null or blank plan id takes the else
            // branch, which shows the avatar as not playing at zero progress.
            if (item.isSelected && !planId.isNullOrBlank()) {
                playingJob = lifecycleOwner.lifecycleScope.launch {
                    // If there is no state provider, the coroutine ends at once and the avatar is
                    // left as it already is.
                    val flow = stateProvider?.observePlanPlaying(planId) ?: return@launch
                    flow.collect { isPlaying ->
                        avatar.setPlaying(isPlaying)
                    }
                }

                // This is a separate job so both flows are collected at the same time, since each
                // collect suspends until its flow ends or the job is cancelled.
                progressJob = lifecycleOwner.lifecycleScope.launch {
                    val flow = stateProvider?.observePlanProgress(planId) ?: return@launch
                    flow.collect { progress ->
                        avatar.setProgress(progress)
                    }
                }
            } else {
                // Recycled holders may still show the previous item's playing state, so unselected
                // rows reset it explicitly.
                avatar.setPlaying(false)
                avatar.setProgress(0f)
            }

            itemView.throttleClick { onVoiceItemClick(item) }

            // Clearing first means a recycled row whose new item hides the more button does not
            // keep the previous item's handler.
            moreContainer.setOnClickListener(null)
            if (item.isShowMore) {
                moreContainer.throttleClick { onMoreClick(item, moreIcon) }
            }
        }

        /**
         * Runs once from init and again each time the row is attached to the window.
         */
        fun setupAccessibility() {
            installAccessibilityDelegate(itemView, includeSelectedState = true)
            installAccessibilityDelegate(moreContainer, includeSelectedState = false)
        }

        private fun scrollIntoView(host: View) {
            // Posting defers the scroll until the focus event now being dispatched has finished.
            host.post {
                scrollItemIntoRecycler(host)
            }
        }

        // Scrolls the nearest vertically scrollable RecyclerView so the view stays
        // at least 120dp above its bottom edge.
        private fun scrollItemIntoRecycler(view: View) {
            var parent = view.parent
            var recycler: RecyclerView? = null
            // Walks up the view parents to the first RecyclerView that can still scroll down. If
            // none is found, for example when the list is already at its end, nothing is scrolled.
            while (parent is View) {
                if (parent is RecyclerView && parent.canScrollVertically(1)) {
                    recycler = parent
                    break
                }
                parent = parent.parent
            }
            val rv = recycler ?: return

            // Starts from the view's own bounds and converts them into the recycler's coordinate
            // space.
            val rect = Rect(0, 0, view.width, view.height)
            rv.offsetDescendantRectToMyCoords(view, rect)
            // With density 2.0 the margin is 240 px. With a 1000 px recycler and no bottom
            // padding, bottomLimit is 760, so a view whose bottom is at 900 gives hidden 140 and
            // the list scrolls down by 140 px.
            val margin = (120 * view.resources.displayMetrics.density).toInt()
            val bottomLimit = rv.height - rv.paddingBottom - margin
            val hidden = rect.bottom - bottomLimit
            if (hidden > 0) {
                rv.scrollBy(0, hidden)
            }
        }

        private fun installAccessibilityDelegate(
            view: View,
            includeSelectedState: Boolean
        ) {
            ViewCompat.setAccessibilityDelegate(
                view,
                object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: View,
                        info: AccessibilityNodeInfoCompat
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        // Both nodes are reported as Button so screen readers treat them as
                        // actionable.
                        info.className = Button::class.java.name
                        // The more button is always reported as not selected, because a parent's
                        // selected state is passed down to its children and it would otherwise
                        // read as selected inside a selected row.
                        if (includeSelectedState) {
                            info.isSelected = host.isSelected
                        } else {
                            info.isSelected = false
                        }
                        // Removes any collection item info left by the default initialisation.
                        info.setCollectionItemInfo(null)
                    }

                    override fun sendAccessibilityEvent(host: View, eventType: Int) {
                        super.sendAccessibilityEvent(host, eventType)
                        // Keep the accessibility-focused view visible in the list
                        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                            scrollIntoView(host)
                        }
                    }
                }
            )
        }
    }
}
