/*
 * Lets the user toggle voice tags in two independent groups and reports each new set at once.
 * textureIds and sceneIds hold the current selection. A chip tap toggles its id in the matching
 * set, and the onChanged lambda stores and reports the result. refreshChips then repaints that
 * group. Each chip keeps its tag id in the view tag, which is how refreshChips maps a view back to
 * the selection.
 */
package com.solviria.app.reader.widget.voice

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import app.reader.databinding.VoiceFilterChipBinding
import app.reader.databinding.VoiceFilterDialogBinding
import app.tts.filter.VoiceFilterSelection
import app.voice2.VoiceTag
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Bottom sheet with the voice filters: texture tags and scene tags as chips (several may be
 * chosen in each group). Each change is reported at once through [onTextureTagIdChanged] /
 * [onSceneTagsChanged]; reset clears both groups, confirm closes the sheet.
 */
class VoiceFilterBottomSheet(
    private val activity: Activity,
    selection: VoiceFilterSelection,
    voiceTags: List<VoiceTag>,
    sceneTags: List<VoiceTag>,
    private val onTextureTagIdChanged: (Set<Long>) -> Unit,
    private val onSceneTagsChanged: (Set<Long>) -> Unit,
    private val onDismissListener: () -> Unit,
) {
    private val binding = VoiceFilterDialogBinding.inflateVoiceFilter(LayoutInflater.from(activity))
    private val dialog = BottomSheetDialog(activity)
    /**
     * Copied from selection when the sheet is built; later changes exist only here and in the
     * callbacks.
     */
    private var textureIds: Set<Long> = selection.textureTagIds
    private var sceneIds: Set<Long> = selection.sceneTagIds

    init {
        // Gender is chosen elsewhere; this sheet only edits the tag groups.
        binding.tvGenderTitle.visibility = View.GONE
        binding.flexGender.visibility = View.GONE
        binding.tvTextureTitle.visibility = if (voiceTags.isEmpty()) View.GONE else View.VISIBLE
        binding.tvSceneTitle.visibility = if (sceneTags.isEmpty()) View.GONE else View.VISIBLE
        // current is a lambda, so each tap reads the latest set, including one cleared by reset,
        // rather than the set at fill time.
        fillChips(binding.flexTexture, voiceTags, { textureIds }) {
            textureIds = it
            onTextureTagIdChanged(it)
        }
        fillChips(binding.flexScene, sceneTags, { sceneIds }) {
            sceneIds = it
            onSceneTagsChanged(it)
        }
        // Both callbacks fire even when a group was already empty.
        binding.cardReset.setOnClickListener {
            textureIds = emptySet()
            sceneIds = emptySet()
            onTextureTagIdChanged(textureIds)
            onSceneTagsChanged(sceneIds)
            refreshChips(binding.flexTexture, textureIds)
            refreshChips(binding.flexScene, sceneIds)
        }
        // Confirm only closes the sheet; every change was already reported on tap, and closing
        // runs onDismissListener.
        binding.cardConfirm.setOnClickListener { dismiss() }
        dialog.setContentView(binding.root)
        dialog.setOnDismissListener { onDismissListener() }
    }

    fun show() {
        if (!activity.isFinishing) dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    private fun fillChips(
        container: FlexboxLayout,
        tags: List<VoiceTag>,
        current: () -> Set<Long>,
        onChanged: (Set<Long>) -> Unit,
    ) {
        // The container is cleared first, so filling it twice does not duplicate chips.
        container.removeAllViews()
        tags.forEach { tag ->
            val chip = VoiceFilterChipBinding.inflate(LayoutInflater.from(activity), container, false)
            chip.chipText.text = tag.tagName
            // The id is stored boxed as a Long; refreshChips casts it back to compare with the
            // selection.
            chip.root.tag = tag.tagId
            chip.root.isSelected = tag.tagId in current()
            chip.root.setOnClickListener {
                // Reads the set at tap time and passes on a toggled copy; for example, {3, 7} with
                // tag 7 gives {3}.
                val next = toggle(current(), tag.tagId)
                onChanged(next)
                refreshChips(container, next)
            }
            container.addView(chip.root)
        }
    }

    private fun refreshChips(container: FlexboxLayout, selected: Set<Long>) {
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            // A tag that is not a Long casts to null, which is never in the set, so that view ends
            // up unselected.
            child.isSelected = (child.tag as? Long) in selected
        }
    }

    companion object {
        /** Adds [id] to [ids], or removes it when present. */
        fun toggle(ids: Set<Long>, id: Long): Set<Long> = if (id in ids) ids - id else ids + id
    }
}
