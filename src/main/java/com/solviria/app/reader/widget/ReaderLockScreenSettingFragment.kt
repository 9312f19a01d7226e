/*
 * Shows a fixed list of reader lock-screen timeout choices, marks the stored one, and writes a new
 * choice back through ReaderPreference. Once the view is created, the adapter is set up and a
 * coroutine reads the stored minutes to submit the first list. Each tap resubmits the list with
 * the new selection and saves it in the background. selectedMinutes decides which row is marked,
 * and the adapter holds the Resources used for row colors. On onNightModeChanged, Resources forced
 * to night or day replace that object, the back icon is reloaded from them, and every row is
 * rebound.
 */
package com.solviria.app.reader.widget

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.R
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.launch
import androidx.core.content.res.ResourcesCompat

class ReaderLockScreenSettingFragment : Fragment(), NightModeListener {

  companion object {
    fun newInstance(): ReaderLockScreenSettingFragment = ReaderLockScreenSettingFragment()
  }

  /**
   * One row of the list; selected is false in the options template and is set on a copy each time
   * the list is submitted.
   */
  private data class LockScreenTimeOption(
    val minutes: Int,
    @StringRes val labelRes: Int,
    val selected: Boolean = false
  )

  /**
   * Called by the back row's throttled click; when null, the click does nothing.
   */
  var backClickListener: (() -> Unit)? = null

  private lateinit var llBack: View
  private lateinit var ivBack: AppCompatImageView
  private lateinit var rvLockScreenTime: RecyclerView
  private lateinit var adapter: LockScreenTimeAdapter

  /**
   * Minutes of the marked row; -1 matches the follow-system option.
   */
  private var selectedMinutes = -1

  /**
   * Each minutes value is distinct, which the diff callback relies on for row identity; -1 and 0
   * use labels without a number, the rest fill the minutes into one shared format string.
   */
  private val options = listOf(
    LockScreenTimeOption(minutes = -1, labelRes = com.solviria.app.resource.R.string.str_reader_lock_screen_follow_system),
    LockScreenTimeOption(minutes = 0, labelRes = com.solviria.app.resource.R.string.str_reader_lock_screen_always_on),
    LockScreenTimeOption(minutes = 5, labelRes = com.solviria.app.resource.R.string.str_reader_lock_screen_minutes),
    LockScreenTimeOption(minutes = 10, labelRes = com.solviria.app.resource.R.string.str_reader_lock_screen_minutes),
    LockScreenTimeOption(minutes = 15, labelRes = com.solviria.app.resource.R.string.str_reader_lock_screen_minutes),
    LockScreenTimeOption(minutes = 30, labelRes = com.solviria.app.resource.R.string.str_reader_lock_screen_minutes),
    LockScreenTimeOption(minutes = 60, labelRes = com.solviria.app.resource.R.string.str_reader_lock_screen_minutes)
  )

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = inflater.inflate(R.layout.fragment_reader_lock_screen_setting, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initViews(view)
  }

  private fun initViews(view: View) {
    llBack = view.findViewById(R.id.ll_back)
    ivBack = view.findViewById(R.id.iv_back)
    rvLockScreenTime = view.findViewById(R.id.rv_lock_screen_time)

    llBack.throttleClick { backClickListener?.invoke() }

    // The adapter starts with the fragment's own resources, so rows take system colors until a
    // night-mode change replaces them.
    adapter = LockScreenTimeAdapter(resources, ::updateLockScreenTime)
    rvLockScreenTime.adapter = adapter
    // Only the RecyclerView's own node is dropped from accessibility; its rows keep their nodes,
    // and each row also loses its collection position in onCreateViewHolder.
    ViewCompat.setImportantForAccessibility(
      rvLockScreenTime,
      ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
    )

    loadLocalPreference()
  }

  private fun loadLocalPreference() {
    lifecycleScope.launch {
      // Until this load finishes, selectedMinutes stays -1, so the first list is only submitted
      // here with the stored value, in the colors of a mode forced meanwhile.
      selectedMinutes = ReaderPreference.getLockScreenTimeoutMinutes()
      submitOptions(adapter.resources)
    }
  }

  /**
   * Copies the current configuration and overrides only the night bits. For example, a uiMode of
   * 0x11 (normal type, night no) forced to night becomes 0x11 and ~0x30 = 0x01, then or 0x20 =
   * 0x21.
   */
  private fun createNightResources(isNight: Boolean): Resources {
    val nightConfig = Configuration(resources.configuration).apply {
      uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
        if (isNight) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
    }
    return requireContext().createConfigurationContext(nightConfig).resources
  }

  private fun submitOptions(modeResources: Resources) {
    // A reference comparison: diffing sees equal rows when only colors change, so a changed
    // Resources object needs its own full rebind.
    val resourcesChanged = adapter.resources !== modeResources
    adapter.resources = modeResources
    adapter.submitList(options.map { it.copy(selected = it.minutes == selectedMinutes) }) {
      // Runs after the diff is committed, so itemCount is the new list size and every row is
      // rebound with the new resources.
      if (resourcesChanged) adapter.notifyItemRangeChanged(0, adapter.itemCount)
    }
  }

  private fun updateLockScreenTime(option: LockScreenTimeOption) {
    // Tapping the marked row neither resubmits nor saves.
    if (selectedMinutes == option.minutes) return

    selectedMinutes = option.minutes
    // Submits with the adapter's current resources, so after a night-mode change a tap keeps the
    // colors of the forced mode.
    submitOptions(adapter.resources)
    // The list is already updated before this save runs, and the save runs in the fragment's
    // lifecycleScope.
    lifecycleScope.launch {
      ReaderPreference.saveLockScreenTimeoutMinutes(option.minutes)
    }
  }

  override fun onNightModeChanged(isNight: Boolean) {
    // Night mode can be reported while the fragment is detached or its view is gone, before
    // lateinit views or the context exist.
    if (!isAdded || view == null || context == null) return

    val modeResources = createNightResources(isNight)
    ivBack.setImageDrawable(
      ResourcesCompat.getDrawable(modeResources, R.drawable.reader_drawable_back, null)
    )
    submitOptions(modeResources)
  }

  private class LockScreenTimeAdapter(
    var resources: Resources,
    private val onOptionClick: (LockScreenTimeOption) -> Unit
  ) : ListAdapter<LockScreenTimeOption, OptionViewHolder>(OptionDiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
      val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.item_reader_lock_screen_time, parent, false)
      ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(
          host: View,
          info: AccessibilityNodeInfoCompat
        ) {
          super.onInitializeAccessibilityNodeInfo(host, info)
          // Clearing the collection item info leaves each row without a list position for
          // accessibility services.
          info.setCollectionItemInfo(null)
        }
      })
      return OptionViewHolder(
        itemView = view,
        tvLockScreenTimeOption = view.findViewById(R.id.tv_lock_screen_time_option),
        ivSelected = view.findViewById(R.id.iv_selected),
        divider = view.findViewById(R.id.divider),
        onOptionClick = onOptionClick
      )
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
      // Only the final row hides its divider; the list has a fixed size, so the last position is
      // always the 60-minute option.
      holder.bind(getItem(position), resources, position == itemCount - 1)
    }
  }

  private class OptionViewHolder(
    itemView: View,
    private val tvLockScreenTimeOption: AppCompatTextView,
    private val ivSelected: AppCompatImageView,
    private val divider: View,
    private val onOptionClick: (LockScreenTimeOption) -> Unit
  ) : RecyclerView.ViewHolder(itemView) {

    private fun resolveBackgroundColor(option: LockScreenTimeOption, modeResources: Resources): Int {
      val colorRes = if (option.selected) {
        R.color.reader_color_lock_screen_selected
      } else {
        com.solviria.app.core.R.color.core_color_transparent
      }
      return ResourcesCompat.getColor(modeResources, colorRes, null)
    }

    private fun resolveTextColor(option: LockScreenTimeOption, modeResources: Resources): Int {
      val colorRes = if (option.selected) {
        R.color.reader_color_primary_text_selected
      } else {
        R.color.reader_color_text_1
      }
      return ResourcesCompat.getColor(modeResources, colorRes, null)
    }

    /**
     * Only options above zero get a format argument, since -1 and 0 use labels that take none.
     */
    private fun formatLabel(option: LockScreenTimeOption): String {
      return if (option.minutes == -1 || option.minutes == 0) {
        itemView.context.getString(option.labelRes)
      } else {
        itemView.context.getString(option.labelRes, option.minutes)
      }
    }

    fun bind(option: LockScreenTimeOption, modeResources: Resources, isLast: Boolean) {
      tvLockScreenTimeOption.text = formatLabel(option)
      tvLockScreenTimeOption.setTextColor(resolveTextColor(option, modeResources))
      ivSelected.visibility = if (option.selected) View.VISIBLE else View.GONE
      divider.visibility = if (!isLast) View.VISIBLE else View.GONE
      itemView.setBackgroundColor(resolveBackgroundColor(option, modeResources))
      itemView.isSelected = option.selected
      // The listener captures the option as bound and is replaced on every bind, so the fragment
      // receives the row's current snapshot.
      itemView.throttleClick { onOptionClick(option) }
    }
  }

  private object OptionDiffCallback : DiffUtil.ItemCallback<LockScreenTimeOption>() {
    override fun areItemsTheSame(
      oldItem: LockScreenTimeOption,
      newItem: LockScreenTimeOption
    ): Boolean = oldItem.minutes == newItem.minutes

    override fun areContentsTheSame(
      oldItem: LockScreenTimeOption,
      newItem: LockScreenTimeOption
    ): Boolean = oldItem == newItem
  }
}
