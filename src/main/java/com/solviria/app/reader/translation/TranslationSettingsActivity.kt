/*
 * Screen for editing a translation config either for one book or globally, depending on a scope
 * extra. The config is loaded asynchronously from ReaderPreference into the config field and
 * rendered by updateViews; each edit goes through saveConfig, which persists it and then refreshes
 * both. Target languages picked in LanguageSelectActivity are normalized and, for a book, checked
 * against the source language.
 */
package com.solviria.app.reader.translation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.extensions.setNightMode
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.page.language.LanguageSelectActivity
import com.solviria.app.reader.preference.ReaderPreference
import app.reader.databinding.DualLayoutBinding
import kotlinx.coroutines.launch
import navigation.ActivityLaunchOptions

/**
 * 翻译设置页面
 */
class TranslationSettingsActivity :
    BaseActivity<DualLayoutBinding>(com.solviria.app.reader.R.layout.activity_translation_settings) {

    /**
     * Any scope value other than "book", including a missing one, is treated as global.
     */
    companion object {
        private const val EXTRA_BOOK_ID = "translation_book_id"
        private const val EXTRA_SOURCE_LANGUAGE = "translation_source_language"
        private const val EXTRA_SCOPE = "translation_scope"
        private const val EXTRA_READER_NIGHT_MODE = "translation_reader_night_mode"

        private const val SCOPE_BOOK = "book"
        private const val SCOPE_GLOBAL = "global"

        /**
         * Builds a book-scoped launch carrying the book id, its optional source language and the
         * reader's night flag, which isPreCheckPassed applies.
         */
        fun createIntent(context: Context, bookId: String, sourceLanguage: String?, isNight: Boolean): Intent {
            return Intent(context, TranslationSettingsActivity::class.java).apply {
                putExtra(EXTRA_SCOPE, SCOPE_BOOK)
                putExtra(EXTRA_BOOK_ID, bookId)
                putExtra(EXTRA_SOURCE_LANGUAGE, sourceLanguage)
                putExtra(EXTRA_READER_NIGHT_MODE, isNight)
            }
        }

        /**
         * Global launches carry only the scope, so bookId reads as empty and night mode is not
         * forced.
         */
        fun createGlobalLaunchOptions(): ActivityLaunchOptions {
            return ActivityLaunchOptions(
                TranslationSettingsActivity::class.java,
                Bundle().apply {
                    putString(EXTRA_SCOPE, SCOPE_GLOBAL)
                })
        }
    }

    private val bookId: String get() = intent.getStringExtra(EXTRA_BOOK_ID) ?: ""
    private val sourceLanguage: String? get() = intent.getStringExtra(EXTRA_SOURCE_LANGUAGE)
    private val isBookScope: Boolean get() = intent.getStringExtra(EXTRA_SCOPE) == SCOPE_BOOK
    private val isNightMode: Boolean get() = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES

    /**
     * Null until the first load finishes; updateViews and the click handlers return early while it
     * is null.
     */
    private var config: TranslationConfig? = null

    /**
     * Only book scope forces the reader's night setting, defaulting to day when the extra is
     * missing; global scope leaves night mode untouched.
     */
    override fun isPreCheckPassed(): Boolean {
        if (intent.getStringExtra(EXTRA_SCOPE) == SCOPE_BOOK) {
            setNightMode(intent.getBooleanExtra(EXTRA_READER_NIGHT_MODE, false))
        }
        return true
    }

    override fun getStatusBarColor(): Int = resources.getColor(com.solviria.app.core.R.color.core_color_page_bg2)
    override fun getNavBarColor(): Int = resources.getColor(com.solviria.app.core.R.color.core_color_page_bg2)

    /**
     * Loads again only while no config has arrived, e.g. when the first load has not completed
     * yet.
     */
    override fun onResume() {
        super.onResume()
        if (config == null) loadConfig()
    }

    override fun initViewModel() {
        loadConfig()
    }

    override fun initViews() {
        titleBar.setBackgroundColor(resources.getColor(com.solviria.app.core.R.color.core_color_page_bg2))
        titleBar.setTitleText(com.solviria.app.resource.R.string.str_translation_settings)

        binding.secondLayout.throttleClick { onDisplayModeClick(it) }
        binding.firstLayout.throttleClick { onTargetLanguageClick(it) }
    }

    /**
     * Book scope asks for the effective config given the book id and source language; either way
     * the views refresh once the suspend call returns.
     */
    private fun loadConfig() {
        lifecycleScope.launch {
            config = if (isBookScope) {
                ReaderPreference.getEffectiveBookTranslationConfig(bookId, sourceLanguage, this@TranslationSettingsActivity)
            } else {
                ReaderPreference.getGlobalTranslationConfig(this@TranslationSettingsActivity)
            }
            updateViews()
        }
    }

    private fun updateViews() {
        val currentConfig = config ?: return
        
        // Display Mode
        binding.secondText.setText(
            if (currentConfig.displayMode == TranslationDisplayMode.BILINGUAL) 
                com.solviria.app.resource.R.string.str_translation_bilingual 
            else 
                com.solviria.app.resource.R.string.str_translation_only
        )

        // Target Language
        binding.firstText.text = getLanguageDisplayName(currentConfig.targetLanguage)
    }

    /**
     * Names the language in itself and uppercases a lowercase first letter, e.g. "fr" gives
     * "français" and then "Français".
     */
    private fun getLanguageDisplayName(language: String): String {
        val locale = java.util.Locale(language)
        var displayName = locale.getDisplayName(locale)
        if (displayName.isNotEmpty()) {
            val firstChar = displayName[0]
            displayName = (if (firstChar.isLowerCase()) firstChar.titlecase(locale) else firstChar.toString()) + displayName.substring(1)
        }
        return displayName
    }

    /**
     * The field and views change only after the suspend save returns, so the screen shows what was
     * persisted.
     */
    private fun saveConfig(newConfig: TranslationConfig) {
        lifecycleScope.launch {
            if (isBookScope) {
                ReaderPreference.saveBookTranslationConfig(bookId, newConfig, this@TranslationSettingsActivity)
            } else {
                ReaderPreference.saveGlobalTranslationConfig(newConfig, this@TranslationSettingsActivity)
            }
            config = newConfig
            updateViews()
        }
    }

    private fun onDisplayModeClick(v: View) {
        val currentConfig = config ?: return
        TranslationModeDialog.show(this, currentConfig.displayMode) { newMode ->
            saveConfig(currentConfig.copy(displayMode = newMode))
        }
    }

    /**
     * Registered as a field so it exists before the activity starts; a cancelled pick or a result
     * without a Locale is ignored.
     */
    private val languageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val locale = result.data?.getSerializableExtra("key_selected_result") as? java.util.Locale ?: return@registerForActivityResult
        // 目标语言选择后直接保存
        applyTargetLanguage(locale.language)
    }

    private fun applyTargetLanguage(language: String) {
        val currentConfig = config ?: return
        val normalizedLanguage = LanguageCodes.normalizeLanguageTag(language) ?: return

        // Only book scope rejects a target equal to the source, e.g. source "en-US" and pick "en"
        // both normalize to "en", so a toast shows instead of saving.
        if (isBookScope && normalizedLanguage == LanguageCodes.normalizeLanguageTag(currentConfig.sourceLanguage)) {
            ToastUtils.showShort(com.solviria.app.resource.R.string.str_translation_same_language_error)
            return
        }

        // The saved target is always the normalized code, and rememberedLanguagePair is reset to
        // null along with it.
        saveConfig(currentConfig.copy(targetLanguage = normalizedLanguage, rememberedLanguagePair = null))
    }

    /**
     * Opens the picker preselected with the current target, in the current night mode; the result
     * comes back through languageLauncher.
     */
    private fun onTargetLanguageClick(v: View) {
        val currentConfig = config ?: return
        val intent = LanguageSelectActivity.createIntent(
            this,
            java.util.Locale(currentConfig.targetLanguage),
            isNightMode,
            com.solviria.app.resource.R.string.str_translation_target_language
        )
        languageLauncher.launch(intent)
    }
}
