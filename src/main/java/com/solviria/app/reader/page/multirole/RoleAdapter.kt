/*
 * Shows a list of role rows built from MultiRoleConfigRoleUiState, each with name, gender icon,
 * description, the chosen voice's avatar and name, and an audition button. The adapter keeps one
 * shared preview state: target role id, loading, playing and icon frame. updatePreview compares
 * the new state with the previous one and sends a PreviewPayload only to the rows affected; the
 * payload bind path redraws just the audition button, while a full bind redraws the whole row.
 * Voice selector and audition clicks go through throttleClick to the constructor callbacks.
 * Accessibility delegates report both buttons as Button, drop list-position info from rows, and
 * call scrollContentOnFocus when a row or button gains focus.
 */
package com.solviria.app.reader.page.multirole

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.image.source.ImageResource
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.GlideImageLoader
import com.solviria.app.reader.R
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleItemType

/**
 * Rows are diffed by RoleDiffCallback. Preview state lives outside the list items, so a change in
 * it never causes a diff and reaches rows only through payloads from updatePreview.
 */
internal class RoleAdapter(
    private val onVoiceSelectorClick: (MultiRoleConfigRoleUiState) -> Unit,
    private val onAuditionClick: (MultiRoleConfigRoleUiState) -> Unit,
) : ListAdapter<MultiRoleConfigRoleUiState, RoleAdapter.RoleViewHolder>(RoleDiffCallback) {

    private companion object

    /**
     * Id of the one row whose audition button may show loading or playing; null means no row does.
     * Every row receives iconFrame, but only the matching row uses isLoading and isPlaying.
     */
    private var currentRoleId: String? = null
    private var isLoading: Boolean = false
    private var isPlaying: Boolean = false
    private var iconFrame: Int = 0

    /**
     * Call on each preview change or animation tick. Example: role A is playing at frame 2, then
     * updatePreview("B", true, false, 0) is called; A gets payload (false, false, 0) and returns
     * to the idle icon, and B gets (true, false, 0) and shows the spinner. For the same role going
     * from frame 2 to 3, only B's row is notified.
     */
    fun updatePreview(
        roleId: String?,
        isLoading: Boolean,
        isPlaying: Boolean,
        iconFrame: Int,
    ) {
        // The old values are kept before the fields are overwritten, because the comparisons below
        // need them, and the fields must already hold the new state when the notified rows rebind.
        val previousRoleId = currentRoleId
        val previousIsLoading = this.isLoading
        val previousIsPlaying = this.isPlaying
        val previousIconFrame = this.iconFrame
        currentRoleId = roleId
        this.isLoading = isLoading
        this.isPlaying = isPlaying
        this.iconFrame = iconFrame

        // 角色发生切换时：旧角色清除动画状态、新角色应用目标状态。
        if (previousRoleId != roleId) {
            // The old row is notified after currentRoleId has changed, so it resolves to idle in
            // the payload bind no matter which flags the payload carries.
            notifyRolePayload(previousRoleId, PreviewPayload(isLoading = false, isPlaying = false, iconFrame = 0))
            notifyRolePayload(roleId, PreviewPayload(isLoading = isLoading, isPlaying = isPlaying, iconFrame = iconFrame))
            return
        }

        // 同一角色仅在状态或帧号变化时刷新对应条目。
        if (previousIsLoading != isLoading || previousIsPlaying != isPlaying || previousIconFrame != iconFrame) {
            notifyRolePayload(roleId, PreviewPayload(isLoading = isLoading, isPlaying = isPlaying, iconFrame = iconFrame))
        }
    }

    /**
     * 通过 payload 刷新指定角色。
     */
    private fun notifyRolePayload(roleId: String?, payload: PreviewPayload) {
        // A null or blank id, such as when no role was previously targeted, sends nothing.
        if (roleId.isNullOrBlank()) {
            return
        }
        // Linear search of the current list; an id that is not in the list, for example a removed
        // row, sends nothing.
        val index = currentList.indexOfFirst { state ->
            state.id == roleId
        }
        if (index >= 0) {
            notifyItemChanged(index, payload)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_multi_role_config_role, parent, false)
        return RoleViewHolder(view, onVoiceSelectorClick, onAuditionClick)
    }

    override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
        val item = getItem(position)
        // The last row has no divider. With 5 rows, positions 0 to 3 show it and position 4 does
        // not; bind uses INVISIBLE, so the divider still takes up space.
        val showDivider = position < itemCount - 1
        // Loading and playing apply only to the target row; every other row gets false and shows
        // the idle icon.
        val isTarget = getItem(position).id == currentRoleId
        // 绑定基础内容，并同步试听状态。
        holder.bind(item, showDivider, isTarget && isLoading, isTarget && isPlaying, iconFrame)
    }

    override fun onBindViewHolder(holder: RoleViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the last payload is read, so when several frames are coalesced the older ones are
        // dropped; the row then shows the latest frame.
        val payload = payloads.lastOrNull() as? PreviewPayload
        // An empty payload list, or a last payload of another type, falls back through super to
        // the full bind.
        if (payload != null) {
            // 仅刷新试听按钮状态。
            holder.updateAudition(
                getItem(position).id == currentRoleId && payload.isLoading,
                getItem(position).id == currentRoleId && payload.isPlaying,
                payload.iconFrame
            )
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * Delegates are set again on every attach, posted to run after the attach pass, in addition to
     * the ones set in the holder's init.
     */
    override fun onViewAttachedToWindow(holder: RoleViewHolder) {
        super.onViewAttachedToWindow(holder)
        // 附加到窗口后重新设置无障碍委托。
        holder.itemView.post {
            holder.setupAccessibility()
        }
    }

    /**
     * 试听按钮局部刷新所用的状态数据。
     */
    private data class PreviewPayload(
        val isLoading: Boolean,
        val isPlaying: Boolean,
        val iconFrame: Int
    )

    /**
     * Items match by id and are compared with equals, so any changed field rebinds the whole row
     * and clears payload-only state to whatever the adapter fields hold.
     */
    private object RoleDiffCallback : DiffUtil.ItemCallback<MultiRoleConfigRoleUiState>() {
        override fun areItemsTheSame(
            oldItem: MultiRoleConfigRoleUiState,
            newItem: MultiRoleConfigRoleUiState,
        ): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(
            oldItem: MultiRoleConfigRoleUiState,
            newItem: MultiRoleConfigRoleUiState,
        ): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * Views are looked up once per holder. bind registers the click handlers again on each call
     * with the current item, so the callbacks receive the item bound last.
     */
    class RoleViewHolder(
        itemView: View,
        private val onVoiceSelectorClick: (MultiRoleConfigRoleUiState) -> Unit,
        private val onAuditionClick: (MultiRoleConfigRoleUiState) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private val roleNameView: TextView = itemView.findViewById(R.id.tvRoleName)
        private val genderIcon: ImageView = itemView.findViewById(R.id.ivRoleGender)
        private val descView: TextView = itemView.findViewById(R.id.tvRoleDesc)
        private val voiceSelectorLayout: FrameLayout = itemView.findViewById(R.id.flVoiceSelector)
        private val voiceAvatar: ImageView = itemView.findViewById(R.id.ivVoiceAvatar)
        private val voiceNameView: TextView = itemView.findViewById(R.id.tvVoiceName)
        private val auditionLayout: FrameLayout = itemView.findViewById(R.id.flAudition)
        private val auditionIcon: ImageView = itemView.findViewById(R.id.ivAudition)
        private val auditionLoading: CircularProgressIndicator = itemView.findViewById(R.id.loadingAudition)
        private val divider: View = itemView.findViewById(R.id.viewRoleDivider)

        init {
            setupAccessibility()
        }

        fun bind(
            item: MultiRoleConfigRoleUiState,
            showDivider: Boolean,
            isPreviewLoading: Boolean,
            isPreviewPlaying: Boolean,
            previewIconFrame: Int,
        ) {
            val context = itemView.context
            roleNameView.text = item.name
            itemView.contentDescription = buildContentDescription(item)
            // A resource id of 0 means there is no gender icon, and the view is removed from
            // layout.
            genderIcon.visibility = if (item.genderIconRes != 0) View.VISIBLE else View.GONE
            if (item.genderIconRes != 0) {
                genderIcon.setImageResource(item.genderIconRes)
            }
            // A null or blank description hides the view.
            val desc = item.desc?.takeIf { it.isNotBlank() }
            if (desc != null) {
                descView.visibility = View.VISIBLE
                descView.text = desc
            } else {
                descView.visibility = View.GONE
            }

            // The avatar falls back from the selected voice to the default voice, and a blank URL
            // counts as absent. If neither is present, the placeholder drawable is set directly
            // without a load.
            val avatarPath = item.selectedVoiceAvatarUrl?.takeIf { it.isNotBlank() }
                ?: item.defaultVoiceAvatarUrl?.takeIf { it.isNotBlank() }
            if (avatarPath != null) {
                GlideImageLoader.loadImage(
                    context = context,
                    imageResource = ImageResource.DrawablePath(avatarPath),
                    imageView = voiceAvatar,
                    placeholder = ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_placeholder),
                )
            } else {
                voiceAvatar.setImageResource(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
            }

            // The selected voice name is used only when hasSelectedVoice is true and the name is
            // non-null; otherwise the default name is shown.
            val displayVoiceName = if (item.hasSelectedVoice) {
                item.selectedVoiceName ?: item.defaultVoiceName
            } else {
                item.defaultVoiceName
            }
            voiceNameView.text = displayVoiceName
            voiceSelectorLayout.contentDescription =
                context.getString(R.string.str_a11y_multi_role_voice_selector, item.name, displayVoiceName)

            voiceSelectorLayout.throttleClick { onVoiceSelectorClick(item) }
            auditionLayout.throttleClick { onAuditionClick(item) }
            auditionLayout.contentDescription =
                context.getString(R.string.str_a11y_audition_role_voice, item.name)
            // Uses the same icon logic as the payload update, so full and partial binds draw the
            // button the same way.
            updateAuditionIcon(isPreviewLoading, isPreviewPlaying, previewIconFrame)

            divider.visibility = if (showDivider) View.VISIBLE else View.INVISIBLE
        }

        /**
         * Rows that are not characters are described by name only. A character with the male icon
         * and a description yields name, male label and description joined by ", "; blank parts
         * are dropped, including the label for an unrecognised gender icon.
         */
        private fun buildContentDescription(item: MultiRoleConfigRoleUiState): String {
            if (item.itemType != MultiRoleRoleItemType.CHARACTER) {
                return item.name
            }
            val genderLabel = when (item.genderIconRes) {
                R.drawable.ic_multi_role_male ->
                    itemView.context.getString(com.solviria.app.resource.R.string.str_reader_male)
                R.drawable.ic_multi_role_female ->
                    itemView.context.getString(com.solviria.app.resource.R.string.str_reader_female)
                else -> ""
            }
            return listOf(item.name, genderLabel, item.desc.orEmpty())
                .filter { it.isNotBlank() }
                .joinToString(", ")
        }

        /**
         * 刷新试听按钮状态，支持加载、播放与暂停三种 UI 表达。
         */
        private fun updateAuditionIcon(
            isPreviewLoading: Boolean,
            isPreviewPlaying: Boolean,
            previewIconFrame: Int
        ) {
            // The spinner and icon are never visible together; while loading, the icon stays
            // hidden and its image is not changed.
            auditionLoading.isVisible = isPreviewLoading
            auditionIcon.isVisible = !isPreviewLoading
            if (isPreviewLoading) {
                return
            }

            // Idle always shows playing_3. While playing, frames cycle through 1, 2, 3 by
            // iconFrame mod 3, which keeps negative values in 0..2: frame 4 gives 1 and playing_2,
            // and frame -1 gives 2 and playing_3.
            val iconResId = if (!isPreviewPlaying) {
                R.drawable.ic_multi_role_audition_playing_3
            } else {
                when (previewIconFrame.mod(3)) {
                    0 -> R.drawable.ic_multi_role_audition_playing_1
                    1 -> R.drawable.ic_multi_role_audition_playing_2
                    else -> R.drawable.ic_multi_role_audition_playing_3
                }
            }
            auditionIcon.setImageResource(iconResId)
        }

        /**
         * Lets accessibility services announce the FrameLayout as a button and hands its focus
         * events to scrollContentOnFocus.
         */
        private fun setButtonAccessibility(button: View) {
            ViewCompat.setAccessibilityDelegate(
                button,
                ButtonAccessibilityDelegate()
            )
        }

        /**
         * Runs from init and again after each attach; each call replaces the earlier delegates on
         * the row and on both buttons.
         */
        fun setupAccessibility() {
            ViewCompat.setAccessibilityDelegate(
                itemView,
                ItemAccessibilityDelegate()
            )

            // 设置按钮无障碍委托
            setButtonAccessibility(voiceSelectorLayout)
            setButtonAccessibility(auditionLayout)
        }

        /**
         * Entry point for payload binds; it touches only the audition button, leaving text, avatar
         * and divider as they were.
         */
        fun updateAudition(isPreviewLoading: Boolean, isPreviewPlaying: Boolean, previewIconFrame: Int) {
            updateAuditionIcon(isPreviewLoading, isPreviewPlaying, previewIconFrame)
        }

        private class ItemAccessibilityDelegate : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // 清除列表项集合信息，屏幕阅读器不再播报条目在列表中的位置。
                info.setCollectionItemInfo(null)
            }

            /**
             * The normal dispatch runs first; only accessibility-focus events on the row are then
             * passed to scrollContentOnFocus.
             */
            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                super.sendAccessibilityEvent(host, eventType)
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    scrollContentOnFocus(host)
                }
            }
        }

        private class ButtonAccessibilityDelegate : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Reporting the Button class name makes screen readers treat this layout as a
                // button.
                info.className = Button::class.java.name
            }

            override fun sendAccessibilityEvent(
                host: View,
                eventType: Int
            ) {
                super.sendAccessibilityEvent(host, eventType)
                // Same focus handling as the row delegate, so moving focus onto either button also
                // reaches scrollContentOnFocus.
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    scrollContentOnFocus(host)
                }
            }
        }

    }
}
