/*
 * Drives a voice picker list in which position 0 is a header and each later position shows one
 * entry of voices, as either a language label row or a voice row. The header holds two nested
 * lists: recent voices in a horizontal row and recommended voices in a three-column grid, each
 * given a new adapter that is seeded with the current selection. Callers assign the three lists
 * directly, and those assignments trigger no refresh. setSelectedVoice redraws the affected rows
 * and the header. A selected voice that is not a system voice collects its playing and progress
 * flows from stateProvider in lifecycleOwner's lifecycleScope.
 */
package com.solviria.app.reader.widget

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.utils.ImageLoadUtils
import com.solviria.app.reader.R
import com.solviria.app.reader.utils.VoiceLocaleUtils
import ext.onSingleClick
import image.Placeholder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import log.Logger
import voice.VoiceItem
import java.util.Locale

/**
 * When stateProvider is null, no voice is ever shown as playing and neither flow collector is
 * started.
 */
internal class VoiceAdapter(
    private val stateProvider: VoiceStateProvider?,
    private val lifecycleOwner: LifecycleOwner
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * TYPE_SYSTEM and TYPE_VOICE both reach the else branch of onCreateViewHolder, so both use
     * VoiceViewHolder.
     */
    companion object Instance {
        const val TYPE_LANGUAGE = 1
        const val TYPE_SYSTEM = 2
        const val TYPE_HEADER = 3
        const val TYPE_VOICE = 4
    }

    /**
     * Adapter position equals index in this list plus one. Reassigning it does not notify the
     * adapter.
     */
    var voices: List<VoiceItem> = emptyList()
    var recentVoices: List<VoiceItem> = emptyList()
    var recommendVoices: List<VoiceItem> = emptyList()
    /**
     * When false, the recommend section stays hidden even if recommendVoices is non-empty.
     */
    private var showRecommend = true
    /**
     * Matched by equality, both in indexOf and in the == check in VoiceViewHolder.bind.
     */
    private var selectedVoice: VoiceItem? = null
    /**
     * VoiceViewHolder captures this value when it is created, so a later reassignment reaches only
     * new voice rows. The header reads it each time it binds.
     */
    var listener: VoiceSelectPopupWindow.OnVoiceSelectListener? = null

    // Position 0 is the header, so list items are offset by one.
    override fun getItemCount(): Int = voices.size + 1

    /**
     * For example, position 2 reads voices[1]. isLanguage is checked first, so an item flagged as
     * both a language and a system voice gets a language row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return TYPE_HEADER
        val voiceItem = voices[position - 1]
        return when {
            voiceItem.isLanguage -> TYPE_LANGUAGE
            voiceItem.isSystemVoice -> TYPE_SYSTEM
            else -> TYPE_VOICE
        }
    }

    fun notifyHeaderChanged() {
        notifyItemChanged(0)
    }

    fun refreshHeader() {
        notifyItemChanged(0)
    }

    /**
     * For example, if the old selection is at index 2 and the new one at index 0, positions 3 and
     * 1 are redrawn. A null or absent new selection gives indexOf -1, so no new row is redrawn.
     * The header is always redrawn because its nested adapters hold their own copy of the
     * selection.
     */
    fun setSelectedVoice(selected: VoiceItem?) {
        val oldPosition = selectedVoice?.let { voices.indexOf(it) } ?: -1
        selectedVoice = selected
        // Adding one converts the list index into the adapter position.
        val newPos = voices.indexOf(selected).takeIf { it != -1 }?.plus(1)
        newPos?.let { notifyItemChanged(it) }
        if (oldPosition != -1) {
            notifyItemChanged(oldPosition + 1)
        }
        notifyItemChanged(0)
    }

    /**
     * Only the header depends on this flag, so only position 0 is redrawn.
     */
    fun setShowRecommend(show: Boolean) {
        showRecommend = show
        notifyHeaderChanged()
    }

    /**
     * Every holder type except the header reads voices at position - 1, matching getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is VoiceViewHolder -> holder.bind(voices[position - 1])
            is LanguageViewHolder -> holder.bindLocale(voices[position - 1].locale)
            is HeaderViewHolder -> holder.bindSections()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LANGUAGE -> LanguageViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_lang, parent, false)
            )
            TYPE_HEADER -> HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.header_recent_voice, parent, false)
            )
            else -> VoiceViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_voice, parent, false),
                listener
            )
        }
    }

    /**
     * It is an inner class so bindSections can read the outer lists, selection, listener and
     * showRecommend.
     */
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val recentRecycler: RecyclerView = itemView.findViewById(R.id.recycler_recent)
        private val recentContainer: View = itemView.findViewById(R.id.ll_recent)
        private val recommendRecycler: RecyclerView = itemView.findViewById(R.id.recycler_recommend)
        private val recommendContainer: View = itemView.findViewById(R.id.ll_recommend)

        /**
         * These calls run once per holder. Adding the decoration during bind instead would stack
         * another ten-pixel gap on each rebind.
         */
        init {
            val dp10 = itemView.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_10)
            val decoration = SpaceItemDecoration(dp10, 0)
            recentRecycler.addItemDecoration(decoration)
            recentRecycler.layoutManager =
                LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            recommendRecycler.layoutManager =
                GridLayoutManager(itemView.context, 3, GridLayoutManager.VERTICAL, false)
        }

        /**
         * Each bind replaces both nested adapters with new instances built from the current lists,
         * so list changes reach the header only through a notify on position 0.
         */
        fun bindSections() {
            if (recentVoices.isEmpty()) {
                recentContainer.visibility = View.GONE
            } else {
                recentContainer.visibility = View.VISIBLE
                val recentAdapter = RecentVoiceAdapter(stateProvider, lifecycleOwner, listener, recentVoices).apply {
                    setSelectedVoice(selectedVoice)
                }
                recentRecycler.adapter = recentAdapter
            }
            // The section is hidden if either the list is empty or showRecommend is false.
            if (recommendVoices.isEmpty() || !showRecommend) {
                recommendContainer.visibility = View.GONE
            } else {
                recommendContainer.visibility = View.VISIBLE
                val recommendAdapter = RecommendVoiceAdapter(stateProvider, lifecycleOwner, listener, recommendVoices).apply {
                    setSelectedVoice(selectedVoice)
                }
                recommendRecycler.adapter = recommendAdapter
            }
        }
    }

    class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val languageText = itemView.findViewById<TextView>(R.id.tv_lang)

        fun bindLocale(locale: Locale?) {
            locale ?: return
            // The locale's name is written in that same language, for example Locale.FRENCH gives
            // "français". A null locale returns early and leaves the text unchanged.
            languageText.text = locale.getDisplayName(locale)
        }
    }

    inner class VoiceViewHolder(
        itemView: View,
        private val listener: VoiceSelectPopupWindow.OnVoiceSelectListener?
    ) : RecyclerView.ViewHolder(itemView) {
        private val nameText: TextView = itemView.findViewById(R.id.tv_name)
        private val detailText: TextView = itemView.findViewById(R.id.tv_language_and_sex)
        private val avatar: VoiceAvatar = itemView.findViewById(R.id.iv_country)
        private val checkedIcon: ImageView = itemView.findViewById(R.id.iv_checked)
        /**
         * These are kept so a rebind can stop collectors that still refer to the previously bound
         * item.
         */
        private var playingJob: Job? = null
        private var progressJob: Job? = null

        fun bind(voiceItem: VoiceItem) {
            // A recycled row is cancelled first, so flows of the old item cannot update its avatar
            // or text.
            playingJob?.cancel()
            progressJob?.cancel()
            nameText.text = voiceItem.name
            itemView.onSingleClick {
                listener?.onVoiceSelected(voiceItem)
            }
            val selected = selectedVoice == voiceItem
            // Only the selected item can start as playing. This reads the flow's current value
            // once, before the collector starts.
            val isPlaying = selected && stateProvider?.getPlayingState(voiceItem)?.value == true
            bindDetail(isPlaying, voiceItem)
            val bgColor = if (selected) {
                ContextCompat.getColor(itemView.context, R.color.reader_color_voice_selected)
            } else {
                Color.TRANSPARENT
            }
            itemView.setBackgroundColor(bgColor)
            checkedIcon.visibility = if (selected) View.VISIBLE else View.GONE

            // System voices never subscribe to playing or progress state.
            if (selected && !voiceItem.isSystemVoice) {
                playingJob = lifecycleOwner.lifecycleScope.launch {
                    val stateFlow = stateProvider?.getPlayingState(voiceItem) ?: return@launch
                    // Collection continues until the job is cancelled by a rebind or the lifecycle
                    // scope ends.
                    stateFlow.collect { playing ->
                        Logger.info("VoiceAdapter", "isPlaying: $playing")
                        avatar.setPlaying(playing)
                        bindDetail(playing, voiceItem)
                    }
                }
                progressJob = lifecycleOwner.lifecycleScope.launch {
                    val progressFlow = stateProvider?.getProgress(voiceItem) ?: return@launch
                    progressFlow.collect { progress ->
                        Logger.info("VoiceAdapter", "progress: $progress")
                        avatar.setProgress(progress)
                    }
                }
            } else {
                playingJob?.cancel()
                progressJob?.cancel()
                // This resets the playing state that a recycled avatar may still show from an
                // earlier selected item.
                avatar.setPlaying(false)
            }

            if (voiceItem.isSystemVoice) {
                val locale = voiceItem.voice?.locale
                if (locale != null) {
                    val flagRes = VoiceLocaleUtils.flagResource(avatar.context, locale)
                    // A result of 0 means no flag resource was found, so the default placeholder
                    // is used.
                    if (flagRes != 0) {
                        avatar.avatarView.setImageDrawable(
                            ContextCompat.getDrawable(avatar.context, flagRes)
                        )
                    } else {
                        avatar.avatarView.setImageResource(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
                    }
                } else {
                    avatar.avatarView.setImageResource(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
                }
            } else {
                // Other voices load their avatar from avatarUrl, and the placeholder is shown
                // while loading or on failure.
                ImageLoadUtils.load(
                    itemView.context,
                    voiceItem.avatarUrl,
                    avatar.avatarView,
                    Placeholder.Resource(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
                )
            }
        }

        /**
         * Called at bind time and on each playing-state emission. Only voiceItem.detail is
         * written.
         */
        private fun bindDetail(isPlaying: Boolean, voiceItem: VoiceItem) {
            detailText.text = voiceItem.detail
        }
    }

}
