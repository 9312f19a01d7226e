/*
 * Shows the config page and turns its state into text. The title text tracks the view model's
 * night-mode LiveData. On each resume, the activity reads the global translation config and writes
 * a "language · mode" summary. The activity keeps no state of its own. Night-mode values come from
 * ConfigViewModel, and translation settings come straight from ReaderPreference.
 */
package com.solviria.app.page.config

import androidx.lifecycle.lifecycleScope
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.translation.TranslationDisplayMode
import app.binding3.BaseConfigBinding
import java.util.Locale
import kotlinx.coroutines.launch
import app.image.source.NavigationUiState

class ConfigActivity : BaseVMActivity<BaseConfigBinding, ConfigViewModel>(R.layout.activity_config) {

    override fun getBindingVariableId(): Int = 22

    override fun setupListeners() {
        // The view model's value starts at 0, so the follow-system text shows until the repository
        // emits a real mode.
        viewModel.nightModeStateLiveData.observe(this) { updateDarkModeText(it) }
    }

    override fun getStatusBarColor(): Int = resources.getColor(com.solviria.app.core.R.color.core_color_page_bg2)

    override fun onResume() {
        super.onResume()
        // This runs again on every resume, so the summary picks up changes made on another page
        // while this one was paused. The lifecycleScope cancels the read if the activity is
        // destroyed.
        lifecycleScope.launch {
            val config = ReaderPreference.getGlobalTranslationConfig(this@ConfigActivity)
            val targetName = language(config.targetLanguage)
            // Any display mode other than BILINGUAL falls through to the second string.
            val modeName = getString(
                if (config.displayMode == TranslationDisplayMode.BILINGUAL) 2131822132
                else 2131822137
            )
            binding.summary.text = "$targetName · $modeName"
        }
    }

    // Display name of the language in its own locale, with the first letter capitalized
    private fun language(code: String): String {
        // The code is used as the language part of the locale, so "fr" gives "français", which the
        // next step turns into "Français".
        val locale = Locale(code)
        return locale.getDisplayName(locale).replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(locale) else it.toString()
        }
    }

    override fun initViews() {
        titleBar.setBackgroundColor(resources.getColor(com.solviria.app.core.R.color.core_color_page_bg2))
        titleBar.setTitleText(2131822064)
    }

    // 0: follow system, 1: light, 2: dark
    private fun updateDarkModeText(state: Int?) {
        // A null state or any value outside 0 to 2 leaves the current text unchanged.
        when (state) {
            0 -> binding.title.text = getString(com.solviria.app.resource.R.string.str_dark_mode_follow_system)

            1 -> binding.title.text = getString(com.solviria.app.resource.R.string.str_dark_mode_close)
            2 -> binding.title.text = getString(com.solviria.app.resource.R.string.str_dark_mode_open)
        }
    }

    companion object {
        fun getPageInfo(): NavigationUiState =
            NavigationUiState(ConfigActivity::class.java)
    }
}
