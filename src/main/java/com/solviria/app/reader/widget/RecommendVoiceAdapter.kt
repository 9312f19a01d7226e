/*
 * Shows recommended voices in a RecyclerView, one row per item, with a name, country text, an
 * avatar and a check mark. A row counts as selected when its item equals selectedItem. Only the
 * selected row starts coroutines in the lifecycle owner's scope. These coroutines collect the
 * playing and progress streams from the state provider and push each value into the avatar. Clicks
 * go through throttleClick to the listener given when the holder is created, and each row view
 * gets a delegate that drops its collection item info.
 */
package com.solviria.app.reader.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.image.source.ImageResource
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.GlideImageLoader
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.utils.LocaleCoverHelper
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import com.solviria.app.reader.widget.voice.VoiceAvatar
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RecommendVoiceAdapter(
    private val stateProvider: TtsMenuStateListener?,
    private val lifecycleOwner: LifecycleOwner,
    private var listener: VoiceSelectPopupWindow.VoiceItemListener?,
    private var data: List<VoiceItem>
) : RecyclerView.Adapter<RecommendVoiceAdapter.VoiceViewHolder>() {

    /**
     * Compared with equals in bind. Assigning it redraws nothing, so rows show a change only after
     * they are bound again.
     */
    var selectedItem: VoiceItem? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_voice_data_recommend, parent, false)
        ViewCompat.setAccessibilityDelegate(view, AccessibilityDelegate())
        return VoiceViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: VoiceViewHolder, position: Int) {
        val item = data[position]
        // Only BaseVoiceItem rows are filled in here; other item kinds get no binding.
        if (item is VoiceItem.BaseVoiceItem) {
            holder.bind(item)
        }
    }

    override fun getItemCount(): Int = data.size

    inner class VoiceViewHolder(
        itemView: View,
        private var listener: VoiceSelectPopupWindow.VoiceItemListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private var nameView: TextView = itemView.findViewById(R.id.tv_name)
        private var languageView: TextView = itemView.findViewById(R.id.tv_language_and_sex)
        private var avatar: VoiceAvatar = itemView.findViewById(R.id.iv_country)
        private var checkedIcon: ImageView = itemView.findViewById(R.id.iv_checked)

        /**
         * Collectors for the selected row, kept per holder so that rebinding this recycled view
         * can cancel them.
         */
        private var stateJob: Job? = null
        private var progressJob: Job? = null

        fun bind(voiceItem: VoiceItem.BaseVoiceItem) {
            nameView.text = voiceItem.voiceName
            itemView.throttleClick {
                listener?.onVoiceSelected(voiceItem)
            }

            val coverRes = LocaleCoverHelper.resolveCoverRes(avatar.context, voiceItem.locale)
            // Local voices show the bundled drawable for their locale, or the placeholder when the
            // resolved id has no drawable. Other voices load their remote avatar through Glide,
            // with the placeholder as the fallback source.
            if (voiceItem is VoiceItem.LocalVoiceItem) {
                avatar.avatarView.setImageResource(
                    if (LocaleCoverHelper.hasDrawable(avatar.context, coverRes)) coverRes
                    else com.solviria.app.core.R.drawable.core_ic_default_placeholder
                )
            } else {
                GlideImageLoader.loadImage(
                    itemView.context,
                    ImageResource.DrawablePath(voiceItem.remoteAvatarUrl ?: ""),
                    avatar.avatarView,
                    ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
                )
            }

            val isSelected = selectedItem == voiceItem
            itemView.isSelected = isSelected
            // Reads the current playing value once, so the text is set before the collector below
            // first emits. It is false whenever the row is unselected or there is no provider.
            val isPlaying = isSelected && stateProvider?.observeVoicePlaying(voiceItem)?.value == true
            bindCountryText(isPlaying, voiceItem)
            avatar.isSelected = isSelected
            checkedIcon.isVisible = isSelected

            if (isSelected) {
                // Cancel first because this holder may be reused. Otherwise collectors started for
                // an earlier item would keep driving this avatar.
                stateJob?.cancel()
                progressJob?.cancel()
                stateJob = lifecycleOwner.lifecycleScope.launch {
                    // With no provider the coroutine ends at once, and the avatar keeps its last
                    // state.
                    val flow = stateProvider?.observeVoicePlaying(voiceItem) ?: return@launch
                    flow.collect { playing ->
                        avatar.setPlaying(playing)
                        bindCountryText(playing, voiceItem)
                    }
                }
                progressJob = lifecycleOwner.lifecycleScope.launch {
                    val flow = stateProvider?.observeVoiceProgress(voiceItem) ?: return@launch
                    flow.collect { progress ->
                        avatar.setProgress(progress)
                    }
                }
            } else {
                // Unselected rows stop collecting and reset the avatar, so a reused view shows
                // nothing left over from playback.
                progressJob?.cancel()
                stateJob?.cancel()
                avatar.setPlaying(false)
                avatar.isSelected = isSelected
            }
        }

        private fun bindCountryText(isPlayingAndSelected: Boolean, voiceItem: VoiceItem.BaseVoiceItem) {
            languageView.text = voiceItem.countryDisplay
        }
    }

    private class AccessibilityDelegate : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Clears the collection item info set during default initialization, so the row is not
            // announced as an entry at a position in a collection.
            info.setCollectionItemInfo(null)
        }
    }
}
