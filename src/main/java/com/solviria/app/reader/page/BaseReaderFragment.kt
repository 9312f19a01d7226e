/*
 * An abstract reader screen that inflates a shared layout in onCreate and binds it to the
 * activity-scoped ReaderViewModel, while each subclass supplies the navigator that shows the
 * content. onViewCreated connects the view model's flows and LiveData to the top menu, footer,
 * error bar, AI buttons, upload bar and confirmation dialogs, and it passes locator events to the
 * navigator. While the view is started, the footer time and battery icon refresh once a minute.
 * applyTextColor recolors the footer and stores the color, so later battery redraws keep using it.
 */
package com.solviria.app.reader.page

import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.log.ReaderLogger
import app.reader.databinding.BaseReaderFragmentBinding
import com.solviria.app.core.utils.NightModeHelper
import com.solviria.app.reader.R
import com.solviria.app.reader.widget.RemindConfirmDialog
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.BatteryUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.readium.r2.navigator.Navigator
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import androidx.core.content.res.ResourcesCompat
import java.util.Date
import kotlin.math.roundToInt

@OptIn(ExperimentalReadiumApi::class)
abstract class BaseReaderFragment : Fragment() {

    companion object {
        private const val LOG_TAG = "BaseReaderFragment"
    }

    /**
     * Created in onCreate, so every method here that reads it must run after onCreate.
     */
    lateinit var binding: BaseReaderFragmentBinding
    /**
     * activityViewModels returns the host activity's instance, so this fragment shares state with
     * everything else scoped to that activity.
     */
    val viewModel: ReaderViewModel by activityViewModels()

    /**
     * Last battery level, from 0 to 1, is cached so applyTextColor can redraw the icon without
     * reading the battery again; it stays 0 until the first updateBattery.
     */
    private var batteryFraction = 0f
    /**
     * 0 means no color has been applied yet, and updateBattery then falls back to
     * reader_color_text_2.
     */
    private var textColor = 0

    abstract val navigator: Navigator

    /**
     * 安全获取当前阅读位置：若 navigator 尚不可用，返回 null 而非崩溃。
     */
    fun currentLocatorOrNull(): Locator? = try {
        // Any Throwable raised while getting the navigator or its locator is caught here, not only
        // a null navigator.
        navigator.currentLocator.value
    } catch (e: Throwable) {
        ReaderLogger.warn(LOG_TAG, "currentLocatorOrNull: navigator unavailable yet")
        null
    }

    private fun updateTime() {
        // The format follows the device's 12- or 24-hour setting for this context.
        val timeFormat = DateFormat.getTimeFormat(requireContext())
        binding.tvFooterTime.text = timeFormat.format(Date())
    }

    private fun updateBattery() {
        batteryFraction = BatteryUtils.getBatteryFraction(requireContext())
        val color = if (textColor == 0) {
            ResourcesCompat.getColor(resources, R.color.reader_color_text_2, null)
        } else {
            textColor
        }
        binding.ivFooterBattery.setImageDrawable(
            BatteryUtils.createBatteryDrawable(resources, batteryFraction, color))
        // The fraction is turned into a whole percent, for example 0.457 → 45.7 → 46.
        binding.ivFooterBattery.contentDescription = getString(
            com.solviria.app.resource.R.string.str_a11y_battery_percent, (batteryFraction * 100).roundToInt())
    }

    /**
     * The color is stored first so the next minute's updateBattery keeps it; the icon is redrawn
     * from the cached fraction, which is 0 before any battery read.
     */
    protected fun applyTextColor(color: Int) {
        textColor = color
        binding.tvFooterTime.setTextColor(color)
        binding.ivFooterBattery.setImageDrawable(
            BatteryUtils.createBatteryDrawable(resources, batteryFraction, color))
        binding.ivFooterBattery.contentDescription = getString(
            com.solviria.app.resource.R.string.str_a11y_battery_percent, (batteryFraction * 100).roundToInt())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReaderLogger.debug(LOG_TAG, "onCreate")

        binding = BaseReaderFragmentBinding.inflate(layoutInflater)
        // The owner is the fragment, not viewLifecycleOwner, so these binding observers follow the
        // fragment's lifecycle.
        binding.setLifecycleOwner(this)
        binding.setViewModel(viewModel)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The top menu follows the view lifecycle instead, so it stops when the view is destroyed.
        binding.readerTopMenu.setLifecycleOwner(viewLifecycleOwner)

        // 监听 ViewModel 发出的跳转事件
        viewLifecycleOwner.lifecycleScope.launch {
            // This collector is tied to the view lifecycle's scope. It keeps receiving jumps while
            // the view is stopped, until the view is destroyed. Null locators are ignored.
            viewModel.locatorEvents.collect { locator ->
                locator?.let {
                    // Without animation the navigator jumps straight to the target position.
                    navigator.go(it, animated = false)
                }
            }
        }

        lifecycleScope.launch {
            // CREATED keeps the top menu updated even while the view is stopped, and collection
            // ends only when the view is destroyed.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.pageUiState.collect {
                    binding.readerTopMenu.setUiState(it)
                    ReaderLogger.debug(LOG_TAG, "readerTopMenuUiState: $it")
                }
            }
        }

        // 根据 ReaderPreference.showSubtitleFlow 控制 textSubtitle 的 visibility。
        lifecycleScope.launch {
            // INVISIBLE keeps the title's layout space when hidden, unlike the footer below, which
            // uses GONE.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ReaderPreference.getShowChapterTitleEnabledFlow().collect { show ->
                    binding.topChapterTv.visibility = if (show) View.VISIBLE else View.INVISIBLE
                }
            }
        }

        // 根据 ReaderPreference.showPageFooterFlow 控制 pageFooterStatusLayout 的 visibility。
        // false → GONE，true → VISIBLE。
        // repeatOnLifecycle(STARTED) 在低于 STARTED 时取消收集，重新 STARTED 后重新 collect。
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ReaderPreference.getTimeBatteryEnabledFlow().collect { show ->
                    binding.pageFooterStatusLayout.visibility = if (show) View.VISIBLE else View.GONE
                }
            }
        }

        // 每分钟刷新时间和电量
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each return to STARTED refreshes at once and restarts the 60-second wait, so the
                // timer is not aligned to clock minutes and the shown time can trail by up to a
                // minute.
                while (true) {
                    updateTime()
                    updateBattery()
                    delay(60_000L)
                }
            }
        }
        // This runs right away, before the STARTED loop has read the battery, so the first icon
        // uses the cached fraction.
        applyTextColor(ResourcesCompat.getColor(resources, R.color.reader_color_text_2, null))

        lifecycleScope.launch {
            // RESUMED means the convert button's visibility only changes while the screen is in
            // the foreground.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.pdfBottomRightConvertBtnUiState.collect {
                    binding.ivAiLayoutConvert.visibility = if (it) View.VISIBLE else View.GONE
                }
            }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.getLazyFlagState().collect {
                    ReaderLogger.debug(LOG_TAG, "receive aiConversationBtnUiState:$it")
                    if (it) {
                        binding.ivAiConversation.visibility = View.VISIBLE
                    } else {
                        binding.ivAiConversation.visibility = View.GONE
                    }
                }
            }
        }

        viewModel.pageStateLive.observe(viewLifecycleOwner) {
            ReaderLogger.debug(LOG_TAG, "errorBarUiState: ${it.isVisible}")
            if (it.isVisible) {
                // Showing again only from a hidden state stops repeated visible states from
                // replaying the slide-in animation.
                if (binding.errorBarLayout.visibility != View.VISIBLE) {
                    ReaderLogger.debug(LOG_TAG, "errorBarUiState: real show")
                    binding.errorBarLayout.visibility = View.VISIBLE
                    val anim = AnimationUtils.loadAnimation(context, R.anim.slide_down_fade_in)
                    binding.errorBarLayout.startAnimation(anim)
                }
            } else {
                binding.errorBarLayout.visibility = View.GONE
            }
        }

        viewModel.readerUiState.observe(viewLifecycleOwner) {
            // Only the visible case is handled: each visible state starts the endless rotation
            // again.
            if (it.isVisible) {
                binding.ivAiLayoutConvert.startAnimation(
                    AnimationUtils.loadAnimation(context, R.anim.rotate_forever))
            }
        }

        viewModel.bookUploadStatus.observe(viewLifecycleOwner) {
            binding.bookUploadBar.setState(it)
        }

        // Confirmations the view model asks for (PDF conversion, AI layout), as MyLibraryFragment shows them.
        viewModel.remindDialogEvent.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { state ->
                RemindConfirmDialog.newInstance(state.titleRes, state.contentRes, state.sureTxtRes, NightModeHelper.isDarkModeEnabled(requireContext()))
                    .apply {
                        // If onSureClick or onCancelClick is null, that button triggers no
                        // callback here; the confirm callback gets the dialog's checked flag.
                        setOnConfirmListener { checked -> state.onSureClick?.invoke(checked) }
                        setOnCancelListener { state.onCancelClick?.invoke() }
                    }.show(childFragmentManager, state.tag)
            }
        }
    }
}
