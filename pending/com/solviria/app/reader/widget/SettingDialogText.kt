package com.solviria.app.reader.widget

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.reader.Reader
import com.solviria.app.reader.R
import com.solviria.app.reader.R.id as ViewIds
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.model.CustomBackgroundBaseColorSource
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor
import com.solviria.app.core.R as CoreR
import app.reader.databinding.DialogSettingsEpubBinding
import com.solviria.app.widget.ImagePickerHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesEditor
import org.readium.r2.navigator.preferences.Axis
import org.readium.r2.navigator.preferences.TextAlign
import app.model.ReaderTheme

class SettingDialogText : BaseDialog(), NightModeListener {

    companion object {
        fun newInstance(): SettingDialogText {
            return SettingDialogText()
        }
    }

    private val readerViewModel: ReaderViewModel by activityViewModels()

    /**
     * Lazy and nullable: the view model may not offer preferences, and callers must handle null.
     */
    internal val userPreferencesViewModel: UserPreferencesViewModel<*, *>? by lazy {
        readerViewModel.getUserPreferencesViewModel()
    }

    private lateinit var binding: DialogSettingsEpubBinding

    private var currentFragment: Fragment? = null

    private lateinit var customBackgroundImagePickerHelper: ImagePickerHelper

    private var onCloseClick: (() -> Unit)? = null

    private var onDismissCallback: (() -> Unit)? = null

    private var forceNightMode: Boolean = false

    private var onLineSpacingIndexChanged: ((Int) -> Unit)? = null

    private var onPageModeChanged: ((Boolean) -> Unit)? = null

    private var onTapToTurnChanged: ((Boolean) -> Unit)? = null

    private var onKeepScreenOnChanged: ((Boolean) -> Unit)? = null

    /**
     * Each setter keeps only the latest block, replacing any earlier one.
     */
    fun setOnPageModeChanged(block: (Boolean) -> Unit) {
        onPageModeChanged = block
    }

    fun setOnTapToTurnChanged(block: (Boolean) -> Unit) {
        onTapToTurnChanged = block
    }

    fun setOnKeepScreenOnChanged(block: (Boolean) -> Unit) {
        onKeepScreenOnChanged = block
    }

    fun setOnCloseClick(block: (() -> Unit)?) {
        onCloseClick = block
    }

    fun setOnDismissCallback(block: (() -> Unit)?) {
        onDismissCallback = block
    }

    fun setOnLineSpacingIndexChanged(block: ((Int) -> Unit)?) {
        onLineSpacingIndexChanged = block
    }

    override fun getLayoutId(): Int = R.layout.dialog_settings_epub

    override fun getGestureDismissData(): app.gesture.GestureDismissData =
        app.gesture.GestureDismissData(true, R.id.ll_content)

    /** Binds the sheet and opens the main appearance panel; sub-panels stack on top of it. */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        binding = androidx.databinding.DataBindingUtil.bind(view)!!
        binding.flytCancel.setOnClickListener { closeSheet() }
        binding.ivClose.setOnClickListener { closeSheet() }
        binding.spaceView.setOnClickListener { closeSheet() }
        if (childFragmentManager.findFragmentById(binding.fragmentContainer.id) == null) showMainPanel()
        viewLifecycleOwner.lifecycleScope.launch { observeUserPreferences() }
    }

    /** Keeps the resolved day/night state and passes it on to the panel on screen. */
    override fun onNightModeChanged(isNight: Boolean) {
        nightMode = isNight
        (currentFragment as? NightModeListener)?.onNightModeChanged(isNight)
    }

    private fun closeSheet() {
        onCloseClick?.invoke()
        dismiss()
    }

    private fun showMainPanel() {
        val main = SettingsMainFragment.createFragment().apply {
            setOnMoreLineSpacingClick { showPanel(SpacingSettingFragment.newInstance()) }
            setOnFontSettingClick { showPanel(FontColorFragment.newInstance()) }
            setOnGestureSettingClick { showPanel(GestureSelectionFragment()) }
            setOnMoreSettingsClick { showPanel(ReaderMoreSettingsFragment.newInstance()) }
            setOnCustomColorClick { showPanel(CustomBackgroundColorFragment.create()) }
            setOnCustomBackgroundClick { source ->
                baseColorSource = source
                isCustomBackgroundSelected = true
                showPanel(CustomBackgroundImageFragment())
            }
            setOnLineSpacingChanged { index -> onLineSpacingIndexChanged?.invoke(index) }
            setOnPageTurnModeChanged { mode -> onPageModeChanged?.invoke(mode == "scroll") }
        }
        childFragmentManager.beginTransaction().replace(binding.fragmentContainer.id, main).commit()
        currentFragment = main
    }

    /** Opens a sub-panel over the main one; back returns to the main panel. */
    private fun showPanel(panel: Fragment) {
        childFragmentManager.beginTransaction()
            .replace(binding.fragmentContainer.id, panel)
            .addToBackStack(null)
            .commit()
        currentFragment = panel
    }

    override fun onStop() {
        super.onStop()
        lifecycleScope.launch { onStopRecordAnalytics() }
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        onDismissCallback?.invoke()
    }


    /**
     * Starts on the plain background color option until another background is chosen.
     */
    private var selectedBackgroundId: Int = R.id.background_color


    private var baseColorSource: CustomBackgroundBaseColorSource =
        CustomBackgroundBaseColorSource.CUSTOM

    /**
     * Null means no night mode has been resolved yet, which is different from an explicit false.
     */
    private var nightMode: Boolean? = null

    private var isCustomBackgroundSelected: Boolean = false

    private var customBackgroundColor: Int? = null


    /**
     * DARK always means night and every named light tint always means day. Only CUSTOM depends on
     * a color value.
     */
    private suspend fun resolveNightModeForBaseColorSource(source: CustomBackgroundBaseColorSource): Boolean {
        return when (source) {
            CustomBackgroundBaseColorSource.DARK -> true
            CustomBackgroundBaseColorSource.LIGHT,
            CustomBackgroundBaseColorSource.YELLOW,
            CustomBackgroundBaseColorSource.GREEN,
            CustomBackgroundBaseColorSource.BLUE -> false
            // For a custom base, darkness is worked out from the color itself: the picked color
            // first, then the first saved custom color, then the general background color. A null
            // from one source falls through to the next.
            CustomBackgroundBaseColorSource.CUSTOM -> {
                val color = customBackgroundColor
                    ?: ReaderPreference.getRecentCustomBackgroundColors().firstOrNull()
                    ?: ReaderPreference.getCustomBackgroundColor(nightMode ?: false)
                CustomBackgroundImageProcessor.isDarkColor(color)
            }
        }
    }

    /**
     * Builds a Resources that resolves night or day qualifiers independently of the system
     * setting, so the dialog can show either palette on demand.
     */
    private fun createNightResources(isNight: Boolean): Resources {
        val context = requireContext()
        // Copies the current configuration so that changing uiMode leaves the fragment's own
        // resources untouched.
        val configuration = Configuration(resources.configuration)
        val uiModeMask = Configuration.UI_MODE_NIGHT_MASK
        val uiModeValue = if (isNight) {
            Configuration.UI_MODE_NIGHT_YES
        } else {
            Configuration.UI_MODE_NIGHT_NO
        }
        // Clears only the night bits of uiMode and sets the chosen value, so other uiMode bits
        // such as the device type stay as they were. Without the mask, OR-ing onto an existing
        // NIGHT_YES would leave it dark.
        configuration.uiMode = (configuration.uiMode and uiModeMask.inv()) or uiModeValue
        return context.createConfigurationContext(configuration).resources
    }

    private var onSingleColorChanged_unused: Nothing? = null

    internal fun setNightModeOptional(isNight: Boolean?) {
        nightMode = isNight
    }

    internal fun applyNightAppearance(isNight: Boolean) = onNightModeChanged(isNight)

    /** A new preferences state is shown by the main panel when it is on screen. */
    internal fun updateUi(preferences: org.readium.r2.navigator.preferences.Configurable.Preferences<*>) {
        (currentFragment as? SettingsMainFragment)?.onPreferenceEditorChanged(userPreferencesViewModel?.editor?.value)
    }

    /** Reports the settings the reader ends up with: font size, theme and page mode. */
    internal fun recordAnalytics() {
        val editor = userPreferencesViewModel?.editor?.value
        var fontSize = ""
        var scroll = ""
        if (editor is org.readium.r2.navigator.epub.EpubPreferencesEditor) {
            fontSize = editor.fontSize.value?.toString().orEmpty()
            scroll = if (editor.scroll.value == true) "scroll" else "slide"
        } else if (editor is PdfiumPreferencesEditor) {
            scroll = if (editor.scrollAxis.value == Axis.VERTICAL) "scroll" else "slide"
        }
        val theme = if (nightMode == true) "night" else "day"
        Reader.emitAnalytics(
            app.event.ResultEvent(
                "Reader_Result_ApplyStyleSettings",
                mapOf("font_size" to fontSize, "theme" to theme, "page_mode" to scroll)
            )
        )
    }
}
