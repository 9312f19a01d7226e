/*
 * Builds the rows of a list of recent voices, each showing a name, a country text, an avatar and a
 * checkmark on the row whose entry equals selectedItem. Each holder forwards throttled clicks to
 * the listener. For the selected row, the holder starts two coroutines in the lifecycle owner's
 * scope that feed playing and progress values from the state provider into the avatar, and it
 * cancels them whenever the holder is bound again. Every inflated row gets an accessibility
 * delegate that strips collection info and scrolls the next row into view when focus reaches the
 * last fully visible row.
 */
package com.solviria.app.reader.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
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
import kotlin.math.max

internal class RecentVoiceAdapter(
    private val stateProvider: TtsMenuStateListener?,
    private val lifecycleOwner: LifecycleOwner,
    private var listener: VoiceSelectPopupWindow.VoiceItemListener?,
    private var data: List<VoiceItem>,
) : RecyclerView.Adapter<RecentVoiceAdapter.VoiceViewHolder>() {

    /**
     * Rows only show a change here when they are bound again, because bind reads this value with
     * == and nothing else watches it.
     */
    var selectedItem: VoiceItem? = null

    inner class VoiceViewHolder(
        itemView: View,
        private val listener: VoiceSelectPopupWindow.VoiceItemListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val nameView: TextView = itemView.findViewById(R.id.tv_name)
        private val languageAndSexView: TextView = itemView.findViewById(R.id.tv_language_and_sex)
        private val avatar: VoiceAvatar = itemView.findViewById(R.id.iv_country)
        private val checkedView: ImageView = itemView.findViewById(R.id.iv_checked)

        /**
         * These jobs are kept per holder so that a recycled holder cancels the collectors of its
         * previous item before it starts new ones.
         */
        private var playingJob: Job? = null
        private var progressJob: Job? = null

        fun bind(voiceItem: VoiceItem.BaseVoiceItem) {
            nameView.text = voiceItem.voiceName

            // 点击事件
            itemView.throttleClick {
                listener?.onVoiceSelected(voiceItem)
            }

            // 显示语言及性别
            languageAndSexView.text = voiceItem.countryDisplay

            // 加载头像
            val originalAvatarRes = LocaleCoverHelper.resolveCoverRes(avatar.context, voiceItem.locale)
            
            // Local voices use the bundled locale drawable, or the default placeholder when
            // hasDrawable rejects it; other voices load remoteAvatarUrl through Glide, passing an
            // empty path when the URL is null, with the placeholder as the fallback source.
            if(voiceItem is VoiceItem.LocalVoiceItem) {
                val avatarRes = if(LocaleCoverHelper.hasDrawable(avatar.context, originalAvatarRes)) {
                    originalAvatarRes
                } else {
                    com.solviria.app.core.R.drawable.core_ic_default_placeholder
                }
                avatar.avatarView.setImageResource(avatarRes)
            } else {
                GlideImageLoader.loadImage(
                    itemView.context,
                    imageResource = ImageResource.DrawablePath(voiceItem.remoteAvatarUrl ?: ""),
                    avatar.avatarView,
                    ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
                )
            }

            // Selection is decided by equality with selectedItem, so at most the rows whose entry
            // equals it show the checkmark and the playing state.
            val selected = selectedItem == voiceItem
            itemView.isSelected = selected
            avatar.isSelected = selected
            checkedView.visibility = if (selected) View.VISIBLE else View.GONE

            if (selected) {
                // 选中时，可以显示播放动画
                playingJob?.cancel()
                progressJob?.cancel()
                // If stateProvider is null, the safe call yields no flow and the coroutine ends at
                // once, so the avatar keeps its current playing and progress state.
                playingJob = lifecycleOwner.lifecycleScope.launch {
                    stateProvider?.observeVoicePlaying(voiceItem)?.collect { playing ->
                        avatar.setPlaying(playing)
                    }
                }
                progressJob = lifecycleOwner.lifecycleScope.launch {
                    stateProvider?.observeVoiceProgress(voiceItem)?.collect { progress ->
                        avatar.setProgress(progress)
                    }
                }
            } else {
                // 未选中时，停止 playing 动画
                playingJob?.cancel()
                progressJob?.cancel()
                avatar.setPlaying(false)
                avatar.isSelected = selected
            }
        }
    }

    override fun onBindViewHolder(holder: VoiceViewHolder, position: Int) {
        // Only BaseVoiceItem entries are bound; LangLabelItem entries reach a holder but get no
        // bind call.
        val item = data[position]
        when (item) {
            is VoiceItem.BaseVoiceItem -> {
                holder.bind(item)
            }
            is VoiceItem.LangLabelItem -> Unit
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_voice_data_recent, parent, false)
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Clearing the collection item info removes the row's index and count from the
                // accessibility node.
                info.setCollectionItemInfo(null)
            }

            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                super.sendAccessibilityEvent(host, eventType)
                if (eventType != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    return
                }

                // Focus-scrolling only works when the row's parent is a RecyclerView with a
                // LinearLayoutManager; in any other setup it silently does nothing.
                val recyclerView = host.parent as? RecyclerView ?: return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val position = recyclerView.getChildAdapterPosition(host)
                // NO_POSITION means the row is detached, and the last row has no next row to
                // reveal, so both cases return early.
                if (position == RecyclerView.NO_POSITION || position >= itemCount - 1) {
                    return
                }
                if (position >= layoutManager.findLastCompletelyVisibleItemPosition()) {
                    // Example: with a list 1080 px wide and a 300 px row, the offset is 780, so
                    // the next row starts 780 px from the start edge and ends flush with the far
                    // edge; max keeps the offset at 0 when a row is wider than the list.
                    val offset = max(
                        recyclerView.width - layoutManager.getDecoratedMeasuredWidth(host),
                        0
                    )

                    layoutManager.scrollToPositionWithOffset(
                        position + 1,
                        offset
                    )
                }
            }
        })
        // Each holder captures the listener as it is at creation time.
        return VoiceViewHolder(view, listener)
    }

    /**
     * The count includes LangLabelItem entries even though they get no bind call.
     */
    override fun getItemCount(): Int = data.size
}
