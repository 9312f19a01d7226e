/*
 * Shows a selectable list of background sounds headed by a fixed "off" row, with each row's look
 * driven by an adapter-wide selection and night-mode flag. submitSounds builds the rows and hands
 * them to ListAdapter's diffing, which matches rows by key. updateSelection changes the shared
 * state and rebinds all rows. Each bind works out whether its row is selected, picks a label and
 * an icon (selected, night or day), and sends clicks to onItemClick.
 */
package com.solviria.app.reader.backgroundmusic.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.image.source.ImageResource
import app.reader.databinding.ItemBackgroundSoundBinding
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.GlideImageLoader
import backgroundmusic.BackgroundMusicSelection
import backgroundmusic.BackgroundSound

class BackgroundMusicAdapter(
    private val onItemClick: (MusicItem) -> Unit
) : ListAdapter<BackgroundMusicAdapter.MusicItem, BackgroundMusicAdapter.ViewHolder>(
    diffCallback
) {
    /**
     * A row is either the off entry or one wrapped sound; key is what diffing and item ids use to
     * tell rows apart across submissions.
     */
    sealed interface MusicItem {
        val key: String

        data object OffItem : MusicItem {
            override val key: String = "__background_music_off__"

            override fun toString(): String = "Off"
        }

        data class SoundItem(val sound: BackgroundSound) : MusicItem {
            override val key: String = sound.id

            override fun toString(): String = "Sound(value=$sound)"
        }
    }

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<MusicItem>() {
            // Matching on key alone means a sound whose other fields changed is updated in place
            // rather than removed and reinserted.
            override fun areItemsTheSame(oldItem: MusicItem, newItem: MusicItem): Boolean {
                return oldItem.key == newItem.key
            }

            override fun areContentsTheSame(oldItem: MusicItem, newItem: MusicItem): Boolean {
                // SoundItem equality compares the wrapped sound; OffItem is a data object, so two
                // off rows are always equal.
                return oldItem == newItem
            }
        }
    }

    init {
        // Stable ids let RecyclerView keep views tied to rows; getItemId supplies them from each
        // row's key.
        setHasStableIds(true)
    }

    /**
     * selection and isNight are read by every bind but are not part of the list items, so DiffUtil
     * never sees a change when they change.
     */
    private var selection: BackgroundMusicSelection = BackgroundMusicSelection.Off
    private var isNight: Boolean = false

    /**
     * The id depends only on the key, so a row keeps its id across submissions as long as its key
     * is unchanged.
     */
    override fun getItemId(position: Int): Long = getItem(position).key.hashCode().toLong()

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val binding = ItemBackgroundSoundBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val viewHolder = ViewHolder(binding)
        // Items are announced on their own, without list position info
        ViewCompat.setAccessibilityDelegate(
            viewHolder.itemView,
            object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.setCollectionItemInfo(null)
                }
            }
        )
        return viewHolder
    }

    fun updateSelection(
        selection: BackgroundMusicSelection,
        isNight: Boolean
    ) {
        // An unchanged selection and night flag return early, which skips a full rebind.
        if (this.selection == selection && this.isNight == isNight) return
        this.selection = selection
        this.isNight = isNight
        // A full refresh is used because this state lives outside the items, and diffing would
        // report nothing to update.
        notifyDataSetChanged()
    }

    fun submitSounds(sounds: List<BackgroundSound>) {
        // The off row is always first. For example, sounds [a, b] become [Off, Sound(a),
        // Sound(b)], and an empty list leaves only the off row.
        submitList(listOf(MusicItem.OffItem) + sounds.map(MusicItem::SoundItem))
    }

    inner class ViewHolder(private val binding: ItemBackgroundSoundBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: MusicItem) {
            val isSelected = when (item) {
                // The off row is highlighted for both Off and External, so no built-in sound
                // appears selected while an external track is chosen.
                MusicItem.OffItem -> selection == BackgroundMusicSelection.Off || selection == BackgroundMusicSelection.External
                is MusicItem.SoundItem -> {
                    (selection as? BackgroundMusicSelection.BuiltIn)?.soundName == item.sound.id
                }
            }

            binding.nameText.text = when (item) {
                MusicItem.OffItem -> binding.root.context.getString(com.solviria.app.resource.R.string.str_background_music_none)
                is MusicItem.SoundItem -> item.sound.name
            }
            val iconResource = when (item) {
                MusicItem.OffItem -> ImageResource.ColorSource(
                    when {
                        isSelected -> com.solviria.app.reader.R.drawable.ic_background_music_off_selected
                        isNight -> com.solviria.app.reader.R.drawable.ic_background_music_off_night
                        else -> com.solviria.app.reader.R.drawable.ic_background_music_off_day
                    }
                )

                is MusicItem.SoundItem -> ImageResource.DrawablePath(
                    when {
                        isSelected -> item.sound.selectedIconUrl
                        isNight -> item.sound.nightIconUrl
                        else -> item.sound.dayIconUrl
                    }
                )
            }

            GlideImageLoader.loadImage(
                context = binding.root.context,
                imageResource = iconResource,
                imageView = binding.icon,
                error = ImageResource.ColorResource(0),
                placeholder = ImageResource.ColorResource(0)
            )
            val iconBackgroundColor = ContextCompat.getColor(
                binding.root.context,
                if (isNight) com.solviria.app.core.R.color.core_color_3F3F46 else com.solviria.app.core.R.color.core_color_F5F5FA
            )
            binding.iconBackground.backgroundTintList = ColorStateList.valueOf(iconBackgroundColor)
            // The ring and the check mark both follow isSelected, and the root's selected state
            // lets state-based drawables react too.
            binding.selectionRing.visibility = if (isSelected) View.VISIBLE else View.GONE
            binding.root.isSelected = isSelected
            binding.checkedIcon.visibility = if (isSelected) View.VISIBLE else View.GONE

            // The click handler is set again on every bind, so a recycled view always reports the
            // item it currently shows.
            binding.root.throttleClick(block = {
                onItemClick(item)
            })
        }
    }
}
