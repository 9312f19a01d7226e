/*
 * Shows a list of voice items as RecyclerView rows and changes a row only when its item is a clone
 * voice. bind() turns each clone voice into UI state through a mapper over a delegate from
 * ValneTroService. From the voice's VoiceState it sets the avatar, selection, favorite icon and
 * whether the row can be clicked. The selected row collects playing and progress flows from
 * stateProvider in the owner's lifecycleScope and cancels them when the holder is rebound.
 * Accessibility delegates read the holder's last bound state and scroll a focused row or control
 * up clear of a bottom fading margin.
 */
package com.solviria.app.reader.widget

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.GlideImageLoader
import app.event.ClickEvent
import app.image.source.ImageResource
import com.solviria.app.reader.BR
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import app.reader.databinding.BaseValneTroItemBinding
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import com.solviria.app.resource.R
import app.service.locator.ServiceLocator
import app.valnetro.myvoice.MyVoiceItemActionDelegateParams
import app.valnetro.myvoice.MyVoiceItemUiStateMapper
import app.valnetro.myvoice.ValneTroService
import com.solviria.feature.valnetro.api.model.VoiceState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * voices, favoriteIds and selectedVoice are plain vars read only during binding, so after changing
 * them the caller must notify the adapter for visible rows to update.
 */
class MyVoicesAdapter(
    private val stateProvider: TtsMenuStateListener?,
    private val baseViewModel: BaseViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private var listener: VoiceSelectPopupWindow.VoiceItemListener?,
    data: List<VoiceItem>,
    private val favoriteClickListener: ((VoiceItem.BaseVoiceItem) -> Unit)?
) : RecyclerView.Adapter<MyVoicesAdapter.VoiceViewHolder>() {

    /**
     * Built once per adapter, so the night-mode value is read at construction only. Confirming a
     * delete sends an analytics click whose status is "clone_failed" for a FAILED voice and
     * "normal" for any other state.
     */
    private val favoriteViewModel =
        ServiceLocator.getService(ValneTroService::class.java).createActionDelegate(
            MyVoiceItemActionDelegateParams(
                baseViewModel = baseViewModel,
                isNightMode = Reader.nightModeState.value,
                onConfirmDeleteVoice = { cloneVoice ->
                    Reader.emitAnalytics(
                        ClickEvent(
                            "Voice_Click_DeleteVoiceConfirm",
                            mapOf(
                                "status" to if (cloneVoice.status == VoiceState.FAILED) {
                                    "clone_failed"
                                } else {
                                    "normal"
                                }
                            )
                        )
                    )
                }
            )
        )
    /**
     * Maps a clone voice to the state object given to the row's data binding.
     */
    private val favoriteHelper = MyVoiceItemUiStateMapper(favoriteViewModel)
    var voices: List<VoiceItem> = data
    /**
     * Matched against voiceId at bind time to choose the filled or empty favorite icon and its
     * spoken label.
     */
    var favoriteIds: Set<String> = emptySet()
    /**
     * Compared by equality with each bound item, and it counts only when that item's status is
     * NORMAL.
     */
    var selectedVoice: VoiceItem? = null

    override fun getItemCount(): Int = voices.size

    override fun onBindViewHolder(holder: VoiceViewHolder, position: Int) {
        val voice = voices[position]
        if (voice is VoiceItem.BaseVoiceItem) {
            holder.bind(voice)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceViewHolder {
        val binding = BaseValneTroItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Each holder keeps the listener it was created with.
        return VoiceViewHolder(binding, listener)
    }

    /**
     * Posted so the delegates are installed again on the next main-thread pass after attach,
     * replacing the ones set in the holder's init.
     */
    override fun onViewAttachedToWindow(holder: VoiceViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.itemView.post {
            holder.setupAccessibility()
        }
    }

    inner class VoiceViewHolder(
        private val binding: BaseValneTroItemBinding,
        private var listener: VoiceSelectPopupWindow.VoiceItemListener?
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Read by the row delegate each time node info is built. Until the first bind it is
         * UNKNOWN, so the row is reported as a non-clickable ViewGroup.
         */
        private var voiceState: VoiceState = VoiceState.UNKNOWN

        init {
            setupAccessibility()
        }
        private fun onItemClick(voiceItem: VoiceItem.BaseVoiceItem) {
            listener?.onVoiceSelected(voiceItem)
        }

        private fun onFavoriteClick(voiceItem: VoiceItem.BaseVoiceItem) {
            favoriteClickListener?.invoke(voiceItem)
        }
        /**
         * Kept per holder so a rebind can cancel collectors started for the item it showed before.
         */
        private var avatarJob: Job? = null
        private var progressJob: Job? = null

        /**
         * Joins the name and the status text with ", " and drops blank parts. For example, "Voice
         * A" while CLONING gives "Voice A, " plus the generating text. NORMAL gives just the name.
         */
        private fun buildDescription(voiceItem: VoiceItem.CloneVoiceItem, status: VoiceState): String {
            val statusDescription = when (status) {
                VoiceState.IDLE, VoiceState.CLONING ->
                    itemView.context.getString(R.string.str_my_voices__generating)
                VoiceState.PENDING_SAVE ->
                    itemView.context.getString(R.string.str_my_voices__pending_save)
                VoiceState.FAILED ->
                    itemView.context.getString(R.string.str_my_voices__clone_failed)
                VoiceState.NORMAL, VoiceState.UNKNOWN -> ""
            }
            return listOf(voiceItem.voiceName, statusDescription)
                .filter { it.isNotBlank() }
                .joinToString(", ")
        }

        /**
         * Deferred so the scroll runs after the focus event has been dispatched.
         */
        private fun View.postScrollIntoView() {
            post { scrollIntoView(this) }
        }

        private fun scrollIntoView(child: View) {
            // Walks up the ancestors to the first RecyclerView that can still scroll down. If
            // there is none, it does nothing.
            val parentRecyclerView = generateSequence(child.parent) { it.parent }
                .filterIsInstance<RecyclerView>()
                .firstOrNull { it.canScrollVertically(1) } ?: return

            val childRectInRecyclerView = Rect(0, 0, child.width, child.height)
            parentRecyclerView.offsetDescendantRectToMyCoords(child, childRectInRecyclerView)

            // Keeps a 120dp band at the bottom. At density 2.0 this is 240px, so with height 1000
            // and bottom padding 40, visibleBottom is 720. A child whose bottom is at 800
            // overshoots by 80 and the list scrolls 80px down. Only downward scrolling is done.
            val fadingEdgeOffset = (120 * child.resources.displayMetrics.density).toInt()
            val visibleBottom = parentRecyclerView.height - parentRecyclerView.paddingBottom - fadingEdgeOffset
            val overshoot = childRectInRecyclerView.bottom - visibleBottom

            if (overshoot > 0) {
                parentRecyclerView.scrollBy(0, overshoot)
            }
        }

        /**
         * Makes a child control announce as a Button without list-item info, and scrolls it into
         * view when it gains accessibility focus.
         */
        private fun installButtonAccessibility(view: View) {
            ViewCompat.setAccessibilityDelegate(
                view,
                object : androidx.core.view.AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: View,
                        info: AccessibilityNodeInfoCompat
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        // Removes any collection item info set by super, so the node is not
                        // announced as a list entry.
                        info.setCollectionItemInfo(null)
                        info.className = android.widget.Button::class.java.name
                    }

                    override fun sendAccessibilityEvent(host: View, eventType: Int) {
                        super.sendAccessibilityEvent(host, eventType)
                        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                            host.postScrollIntoView()
                        }
                    }
                }
            )
        }

        /**
         * Only CloneVoiceItem changes the row. Any other BaseVoiceItem leaves the views as they
         * were.
         */
        fun bind(voiceItem: VoiceItem.BaseVoiceItem) {
            if (voiceItem is VoiceItem.CloneVoiceItem) {
                val cloneVoice = voiceItem.cloneVoice

                val voiceEntry = favoriteHelper.createUiState(cloneVoice)
                binding.setVariable(BR.state, voiceEntry)
                // Applies the new binding now instead of on the next frame, so the views below
                // work on current content.
                binding.executePendingBindings()

                // A missing avatar URL is passed as an empty path.
                GlideImageLoader.loadImage(
                    itemView.context,
                    ImageResource.DrawablePath(
                        voiceItem.remoteAvatarUrl ?: ""
                    ),
                    binding.avatar.avatarView
                )

                val status = cloneVoice.status
                // Saved for the accessibility delegate, which reads it later.
                voiceState = status

                itemView.contentDescription = buildDescription(voiceItem, status)

                // Only NORMAL voices can be picked. Other states clear the listener and
                // clickability, so a click listener from a recycled row does not fire.
                if (status == VoiceState.NORMAL) {
                    itemView.throttleClick { onItemClick(voiceItem) }
                } else {
                    itemView.setOnClickListener(null)
                    itemView.isClickable = false
                }

                // A voice that is not NORMAL never shows as selected, even if it equals
                // selectedVoice.
                val isSelected = status == VoiceState.NORMAL &&
                    selectedVoice == voiceItem

                itemView.isSelected = isSelected
                binding.avatar.isSelected = isSelected

                binding.ivChecked.visibility =
                    if (isSelected) View.VISIBLE else View.GONE

                // The favorite button is hidden while the voice is IDLE, CLONING or PENDING_SAVE,
                // and shown for NORMAL, FAILED and UNKNOWN.
                binding.ivFavorite.visibility =
                    if (status == VoiceState.IDLE ||
                        status == VoiceState.CLONING ||
                        status == VoiceState.PENDING_SAVE
                    ) View.GONE else View.VISIBLE

                val isFavorite = favoriteIds.contains(voiceItem.voiceId)
                binding.ivFavorite.setImageResource(
                    if (isFavorite) com.solviria.app.reader.R.drawable.ic_voice_favorite_selected
                    else com.solviria.app.reader.R.drawable.ic_voice_favorite
                )
                binding.ivFavorite.contentDescription = itemView.context.getString(
                    if (isFavorite) com.solviria.app.reader.R.string.str_a11y_unfavorite_voice
                    else com.solviria.app.reader.R.string.str_a11y_favorite_voice
                )
                // Set on every clone row whether or not the icon is visible.
                binding.ivFavorite.throttleClick { onFavoriteClick(voiceItem) }

                binding.moreActionView.contentDescription =
                    itemView.context.getString(com.solviria.app.reader.R.string.str_a11y_custom_voice_cast_actions)
                binding.gotoSaveBtn.contentDescription =
                    itemView.context.getString(R.string.str_my_voices__pending_save)

                // Old collectors are cancelled before new ones start, so a rebind never leaves two
                // flows driving one avatar. With no stateProvider each coroutine returns at once
                // and the avatar keeps its last values.
                if (isSelected) {
                    avatarJob?.cancel()
                    progressJob?.cancel()

                    // Runs in the owner's lifecycleScope, so collection also stops when that
                    // lifecycle is destroyed.
                    avatarJob = lifecycleOwner.lifecycleScope.launch {
                        val flow = stateProvider?.observeVoicePlaying(voiceItem) ?: return@launch
                        flow.collect { playing ->
                            binding.avatar.setPlaying(playing)
                        }
                    }

                    progressJob = lifecycleOwner.lifecycleScope.launch {
                        val flow = stateProvider?.observeVoiceProgress(voiceItem) ?: return@launch
                        flow.collect { progress ->
                            binding.avatar.setProgress(progress)
                        }
                    }

                } else {
                    // An unselected row stops both collectors and resets the playing and selected
                    // look. Progress keeps the last value it was given.
                    progressJob?.cancel()
                    avatarJob?.cancel()
                    binding.avatar.setPlaying(false)
                    binding.avatar.isSelected = false
                }
            }
        }

        /**
         * Runs in init and again after each attach. It sets the row delegate and the button
         * delegates for the four child controls.
         */
        fun setupAccessibility() {
            ViewCompat.setAccessibilityDelegate(
                itemView,
                object : androidx.core.view.AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: View,
                        info: AccessibilityNodeInfoCompat
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        info.setCollectionItemInfo(null)
                        // NORMAL rows are announced as clickable buttons that report selection.
                        // Other states are announced as plain groups.
                        info.className = if (voiceState == VoiceState.NORMAL) {
                            android.widget.Button::class.java.name
                        } else {
                            android.view.ViewGroup::class.java.name
                        }
                        // host.isSelected is set in bind, and it is reported only for a NORMAL
                        // voice.
                        info.isSelected = voiceState == VoiceState.NORMAL && host.isSelected
                        info.isClickable = voiceState == VoiceState.NORMAL
                    }

                    override fun sendAccessibilityEvent(host: View, eventType: Int) {
                        super.sendAccessibilityEvent(host, eventType)
                        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                            host.postScrollIntoView()
                        }
                    }
                }
            )
            // These child controls get the Button role and scroll-on-focus.
            installButtonAccessibility(binding.ivFavorite)
            installButtonAccessibility(binding.moreActionView)
            installButtonAccessibility(binding.gotoSaveBtn)
            installButtonAccessibility(binding.deleteBtn)
        }
    }

    companion object {
    }
}
