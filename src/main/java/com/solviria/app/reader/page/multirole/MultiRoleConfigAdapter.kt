/*
 * Renders the multi-role configuration screen as a ListAdapter that shows name items in an
 * editable text holder and group items in a holder containing a nested RoleAdapter. Data comes in
 * through submitList, and user edits and clicks leave through the four constructor callbacks.
 * Audition playback state is stored in adapter fields and pushed to group holders in two ways:
 * through payload-only rebinds from updatePlaybackState, and again after every full bind, so
 * recycled holders pick up the latest state. Accessibility delegates on the name field, group
 * labels and the more-roles button call scrollContentOnFocus, so a focused view is scrolled clear
 * of the list bottom.
 */
package com.solviria.app.reader.page.multirole

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import com.solviria.app.resource.R as ResR

// ===================== 多角色配置 Adapter =====================

/**
 * 多角色配置页面 RecyclerView 适配器。
 *
 * 支持两种 ViewType：
 * - VOICE_NAME（配置名称）：输入框
 * - VOICE_GROUP（角色分组）：标题、描述、角色列表与"更多角色"按钮
 */
internal class MultiRoleConfigAdapter(
    private val onVoiceNameChanged: (String) -> Unit,
    private val onToggleRoleGroup: (roleGroupId: String) -> Unit,
    private val onVoiceSelectorClick: (MultiRoleConfigRoleUiState) -> Unit,
    private val onAuditionClick: (MultiRoleConfigRoleUiState) -> Unit
) : androidx.recyclerview.widget.ListAdapter<MultiRoleConfigItem, RecyclerView.ViewHolder>(RoleItemDiffCallback) {

    /**
     * Items count as the same only when they are fully equal. Contents are compared by kind: name
     * items always count as unchanged, and group items are compared by id.
     */
    private object RoleItemDiffCallback : DiffUtil.ItemCallback<MultiRoleConfigItem>() {
        override fun areItemsTheSame(oldItem: MultiRoleConfigItem, newItem: MultiRoleConfigItem): Boolean = oldItem == newItem

        override fun areContentsTheSame(oldItem: MultiRoleConfigItem, newItem: MultiRoleConfigItem): Boolean = when {
            oldItem is MultiRoleConfigItem.VoiceName && newItem is MultiRoleConfigItem.VoiceName -> true
            oldItem is MultiRoleConfigItem.VoiceGroup && newItem is MultiRoleConfigItem.VoiceGroup -> oldItem.id == newItem.id
            else -> false
        }
    }

    private object ViewType {
        const val VOICE_NAME = 1
        const val VOICE_GROUP = 2
    }

    /**
     * The when covers both item subclasses, so every position maps to one of the two ViewType
     * constants.
     */
    override fun getItemViewType(position: Int) = when (getItem(position)) {
        is MultiRoleConfigItem.VoiceName -> ViewType.VOICE_NAME
        is MultiRoleConfigItem.VoiceGroup -> ViewType.VOICE_GROUP
    }

    /**
     * The casts depend on onCreateViewHolder having built the matching holder for the view type
     * returned by getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is MultiRoleConfigItem.VoiceName -> (holder as NameViewHolder).bind(item)
            is MultiRoleConfigItem.VoiceGroup -> (holder as VoiceGroupViewHolder).bind(item)
        }
    }

    /**
     * Any view type other than the two constants throws IllegalStateException through error().
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            ViewType.VOICE_NAME ->
                NameViewHolder(inflater.inflate(R.layout.item_multi_role_config_name, parent, false), onVoiceNameChanged)
            ViewType.VOICE_GROUP -> VoiceGroupViewHolder(
                inflater.inflate(R.layout.item_multi_role_config_voice_group, parent, false),
                onToggleRoleGroup, onVoiceSelectorClick, onAuditionClick
            )
            else -> error("Unsupported multi role config view type: $viewType")
        }
    }

    /** 试听播放状态局部刷新的 payload 标记 */
    private object PlaybackStatePayload

    /** 试听播放状态，只推送给角色分组项，名称项不响应。 */
    private var previewRoleId: String? = null
    private var previewLoading: Boolean = false
    private var previewPlaying: Boolean = false
    /**
     * These four values are passed unchanged to RoleAdapter.updatePreview. The frame number is
     * only forwarded here.
     */
    private var previewIconFrame: Int = 0

    /**
     * Stores the state first, then marks every group position as changed with the marker payload.
     * For a list of [name, group, group], positions 1 and 2 are notified and position 0 is not.
     */
    fun updatePlaybackState(roleId: String?, isLoading: Boolean, isPlaying: Boolean, iconFrame: Int) {
        previewRoleId = roleId
        previewLoading = isLoading
        previewPlaying = isPlaying
        previewIconFrame = iconFrame
        for (i in 0 until itemCount) {
            if (getItem(i) is MultiRoleConfigItem.VoiceGroup) {
                notifyItemChanged(i, PlaybackStatePayload)
            }
        }
    }

    /**
     * A marker payload, matched by identity, refreshes only the playback state and skips the full
     * bind. Any other case goes through super, which calls the two-argument bind, and then
     * reapplies the stored playback state so a freshly bound group holder does not show stale
     * preview state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.any { it === PlaybackStatePayload } && holder is VoiceGroupViewHolder) {
            holder.updatePlaybackState(previewRoleId, previewLoading, previewPlaying, previewIconFrame)
            return
        }
        super.onBindViewHolder(holder, position, payloads)
        if (holder is VoiceGroupViewHolder) {
            holder.updatePlaybackState(previewRoleId, previewLoading, previewPlaying, previewIconFrame)
        }
    }

    /** 配置名称编辑框 ViewHolder（仅在文本不同时重新设置，避免光标跳转） */
    private class NameViewHolder(
        itemView: View,
        private val onVoiceNameChanged: (String) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val nameEdit: AppCompatEditText = itemView.findViewById(R.id.etConfigName)
        /**
         * Forwards every text change right away. A null sequence is forwarded as an empty string.
         */
        private val nameWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onVoiceNameChanged.invoke(s?.toString().orEmpty())
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        }

        init {
            // Reports the field as an EditText with a text-field role. Its description joins the
            // trimmed text and the title and drops blank parts: empty text gives just the title,
            // and "Story" gives "Story, " followed by the title.
            ViewCompat.setAccessibilityDelegate(nameEdit, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    val value = (host as EditText).text?.toString()?.trim().orEmpty()
                    info.className = EditText::class.java.name
                    info.roleDescription = host.context.getString(R.string.str_a11y_text_field)
                    info.contentDescription = listOf(
                        value,
                        host.context.getString(ResR.string.str_multi_role_config_name_title)
                    ).filter { it.isNotBlank() }.joinToString(", ")
                }

                // When accessibility focus lands on the field, scrollContentOnFocus runs after the
                // usual event dispatch.
                override fun sendAccessibilityEvent(host: View, eventType: Int) {
                    super.sendAccessibilityEvent(host, eventType)
                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        scrollContentOnFocus(host)
                    }
                }
            })
        }

        fun bind(item: MultiRoleConfigItem.VoiceName) {
            // The watcher is detached during the programmatic setText so that rebinding does not
            // call onVoiceNameChanged. It is re-attached afterwards.
            nameEdit.removeTextChangedListener(nameWatcher)
            // Text is replaced only when it differs, and the cursor is then put at the end.
            // Identical text leaves the selection untouched.
            if (nameEdit.text?.toString() != item.name) {
                nameEdit.setText(item.name)
                nameEdit.setSelection(nameEdit.text?.length ?: 0)
            }
            nameEdit.addTextChangedListener(nameWatcher)
        }
    }

    /** 角色分组 ViewHolder：标题 + 描述 + 角色列表 + "更多角色" 按钮 */
    private class VoiceGroupViewHolder(
        itemView: View,
        private val onToggleRoleGroup: (String) -> Unit,
        onVoiceSelectorClick: (MultiRoleConfigRoleUiState) -> Unit,
        onAuditionClick: (MultiRoleConfigRoleUiState) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.tvGroupTitle)
        private val descView: TextView = itemView.findViewById(R.id.tvGroupDesc)
        private val roleList: RecyclerView = itemView.findViewById(R.id.rvRoleList)
        private val moreRolesLayout: View = itemView.findViewById(R.id.layoutMoreRoles)
        private val moreRolesText: TextView = itemView.findViewById(R.id.tvMoreRoles)
        private val moreRolesIcon: ImageView = itemView.findViewById(R.id.ivMoreRoles)
        private val roleAdapter = RoleAdapter(onVoiceSelectorClick, onAuditionClick)

        init {
            // The nested list uses a vertical LinearLayoutManager with no item animator, so role
            // updates and preview refreshes appear without animation.
            roleList.layoutManager = LinearLayoutManager(itemView.context)
            roleList.adapter = roleAdapter
            roleList.setHasFixedSize(false)
            roleList.itemAnimator = null

            // The title and description only add scroll-on-focus behaviour to the default
            // accessibility handling.
            listOf(titleView, descView).forEach { label ->
                ViewCompat.setAccessibilityDelegate(label, object : AccessibilityDelegateCompat() {
                    override fun sendAccessibilityEvent(host: View, eventType: Int) {
                        super.sendAccessibilityEvent(host, eventType)
                        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                            scrollContentOnFocus(host)
                        }
                    }
                })
            }
            // The more-roles container is announced as a Button and also scrolls into view when
            // focused.
            ViewCompat.setAccessibilityDelegate(moreRolesLayout, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = Button::class.java.name
                }

                override fun sendAccessibilityEvent(host: View, eventType: Int) {
                    super.sendAccessibilityEvent(host, eventType)
                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        scrollContentOnFocus(host)
                    }
                }
            })
        }

        fun bind(item: MultiRoleConfigItem.VoiceGroup) {
            titleView.setText(item.titleRes)

            // A null descRes hides the description completely instead of leaving stale text
            // behind.
            item.descRes?.let {
                descView.isVisible = true
                descView.setText(it)
            } ?: run { descView.isGone = true }

            moreRolesLayout.isVisible = item.showMoreRoles
            moreRolesText.setText(
                if (item.moreRolesExpanded) ResR.string.str_multi_role_config_collapse_roles
                else ResR.string.str_multi_role_config_more_roles
            )
            // The icon is rotated to 270 degrees when the group is expanded and 90 degrees when it
            // is collapsed.
            moreRolesIcon.rotation = if (item.moreRolesExpanded) 270f else 90f
            // When collapsed, the spoken description matches the visible more-roles text. When
            // expanded, it uses the reader module's collapse string rather than the visible
            // collapse text.
            moreRolesLayout.contentDescription = itemView.context.getString(
                if (item.moreRolesExpanded) R.string.str_a11y_collapse_roles
                else ResR.string.str_multi_role_config_more_roles
            )
            // The listener is replaced on each bind and captures the current item's id, so a
            // recycled holder reports the group it now shows.
            moreRolesLayout.setOnClickListener { onToggleRoleGroup.invoke(item.id) }

            // The role list is handed to the nested RoleAdapter, which renders the group's roles.
            roleAdapter.submitList(item.roles)
        }

        fun updatePlaybackState(roleId: String?, isLoading: Boolean, isPlaying: Boolean, iconFrame: Int) {
            // Playback state is not kept in the holder. Each call goes straight to the nested
            // adapter.
            roleAdapter.updatePreview(roleId, isLoading, isPlaying, iconFrame)
        }
    }
}
