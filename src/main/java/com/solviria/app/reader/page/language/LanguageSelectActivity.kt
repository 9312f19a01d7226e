/*
 * Shows a list of languages and returns the one the user taps, in one of two modes picked by an
 * intent extra: a plain list, or a book-language list filtered by a search box. The companion's
 * builders write the extras, which set night mode, colours, the title, the starting language and
 * the mode. initViews creates exactly one of the two adapters. initVMData asks the view model to
 * load data and, while the activity is started, pushes each emitted list into whichever adapter
 * exists. A tap puts the chosen Locale in the result under KEY_SELECTED_RESULT and finishes the
 * activity.
 */
package com.solviria.app.reader.page.language

import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.event.ClickEvent
import app.event.ShowEvent
import app.log.ReaderLogger
import com.solviria.app.core.extensions.setNightMode
import com.solviria.app.reader.BR
import com.solviria.app.reader.Reader
import com.solviria.app.reader.R
import com.solviria.app.reader.base.ReaderBaseVMActivity
import app.reader.databinding.LanguageSelectBinding
import com.solviria.app.reader.widget.voice.SearchableLanguageAdapter
import java.util.Locale
import kotlinx.coroutines.launch

class LanguageSelectActivity :
    ReaderBaseVMActivity<LanguageSelectBinding, LanguageSelectViewModel>(R.layout.language_select_activity) {

    /** 普通模式 adapter（非书籍语言选择） */
    private var languageAdapter: LanguageAdapter? = null

    /** 书籍语言选择模式 adapter（带搜索过滤） */
    private var bookLanguageAdapter: SearchableLanguageAdapter? = null

    /**
     * The night extra picks a dark or a white colour resource, shared by the title bar and the
     * navigation bar so the two match.
     */
    private fun getBackgroundColorRes(): Int {
        return if (intent.getBooleanExtra(KEY_IS_NIGHT, false)) {
            com.solviria.app.core.R.color.core_color_27272A
        } else {
            com.solviria.app.core.R.color.core_color_white
        }
    }

    /**
     * Applies night mode from the extra and always returns true, so this check never blocks
     * startup.
     */
    override fun isPreCheckPassed(): Boolean {
        setNightMode(intent.getBooleanExtra(KEY_IS_NIGHT, false))
        return true
    }

    override fun getBindingVariableId() = BR.model

    override fun initVMData() {
        // initData runs in its own coroutine, apart from the collector below, and gets the
        // book-language flag read from the extra.
        lifecycleScope.launch {
            viewModel.initData(this@LanguageSelectActivity, intent.getBooleanExtra(KEY_BOOK_LANGUAGE, false))
        }
        /** 观察数据更新 */
        lifecycleScope.launch {
            // Collection restarts each time the activity reaches STARTED and is cancelled when it
            // stops, so lists are applied only while it is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.availableLangList.collect { languageList ->
                    if (bookLanguageAdapter != null) {
                        bookLanguageAdapter?.setLanguages(languageList)
                    } else {
                        ReaderLogger.debug(logTag, "availableList:${languageList.size}")
                        languageAdapter?.setLanguages(languageList)
                        // The preselected locale is set again on every emission, then the list
                        // scrolls to that position; 0 is used when the plain adapter is null.
                        intent.getSerializableExtra(KEY_COUNTRY)?.let {
                            languageAdapter?.setSelectedLanguage(it as Locale)
                        }
                        binding.recyclerView.scrollToPosition(languageAdapter?.getSafeSelectedPosition() ?: 0)
                    }
                }
            }
        }
    }

    override fun getNavBarColor(): Int {
        return resources.getColor(getBackgroundColorRes())
    }

    override fun onResume() {
        super.onResume()
        // Fires on every resume, so coming back from the background also counts as a show.
        Reader.emitAnalytics(ShowEvent("Voice_Show_LanguagePage"))
    }

    override fun initViews() {
        titleBar.setTitleBarBackground(getBackgroundColorRes())
        // If the caller passed no title, the default reader-language string is used.
        titleBar.setTitleText(
            intent.getIntExtra(KEY_TITLE_RES_ID, com.solviria.app.resource.R.string.str_reader_language)
        )
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        // The mode is fixed here from the extra, and only one adapter field is assigned; the
        // collector's branch depends on which one that is.
        if (intent.getBooleanExtra(KEY_BOOK_LANGUAGE, false)) {
            // 书籍语言选择模式 - 带搜索功能
            val currentLanguage = intent.getSerializableExtra(KEY_COUNTRY) as? Locale
            bookLanguageAdapter = SearchableLanguageAdapter(
                initialLanguage = currentLanguage,
                getDisplayName = { lang ->
                    BookLanguageHelper.getDisplayName(this, BookLanguageHelper.localeToTag(lang))
                },
                isDarkMode = intent.getBooleanExtra(KEY_IS_NIGHT, false),
                onClick = { selectedLanguage ->
                    setResult(RESULT_OK, Intent().putExtra(KEY_SELECTED_RESULT, selectedLanguage))
                    finish()
                }
            )
            binding.recyclerView.adapter = bookLanguageAdapter

            // 设置搜索监听
            binding.searchEditText.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // The whole current text is filtered after each edit; a null Editable filters with
                // an empty string.
                override fun afterTextChanged(s: android.text.Editable?) {
                    bookLanguageAdapter?.filter(s?.toString() ?: "")
                }
            })
        } else {
            // 普通语言选择模式
            languageAdapter = LanguageAdapter().apply {
                setListener(object : LanguageAdapter.OnLanguageSelectedListener {
                    override fun onLanguageSelected(languageCode: Locale) {
                        // Only the language part is logged; for example, Locale("fr", "FR") sends
                        // "fr", while the full Locale is still returned below.
                        Reader.emitAnalytics(
                            ClickEvent(
                                "Voice_Click_SelectLanguage",
                                mapOf("selected_language" to languageCode.language)
                            )
                        )
                        // 处理选中事件
                        val intent = Intent()
                        intent.putExtra(KEY_SELECTED_RESULT, languageCode)
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                })
            }
            binding.recyclerView.adapter = languageAdapter
        }
        // Both modes get this delegate in place of the RecyclerView's default one.
        ViewCompat.setAccessibilityDelegate(
            binding.recyclerView,
            LanguageSelectAccessibilityDelegate(binding.recyclerView)
        )
    }

    companion object {
        private const val KEY_IS_NIGHT = "key_is_night"
        private const val KEY_BOOK_LANGUAGE = "key_book_language"
        private const val KEY_SELECTED_RESULT = "key_selected_result"
        private const val KEY_COUNTRY = "key_country"
        private const val KEY_TITLE_RES_ID = "key_title_res_id"

        /**
         * A null countryCode means no language is preselected in either mode.
         */
        fun createIntent(
            context: Context, countryCode: Locale?,
            isNight: Boolean,
            @StringRes titleResId: Int = com.solviria.app.resource.R.string.str_reader_language
        ): Intent {
            return Intent(context, LanguageSelectActivity::class.java).apply {
                putExtra(KEY_COUNTRY, countryCode)
                putExtra(KEY_IS_NIGHT, isNight)
                putExtra(KEY_TITLE_RES_ID, titleResId)
            }
        }

        /** 创建书籍语言选择 Intent */
        fun createBookLanguageIntent(
            context: Context, locale: Locale, isNight: Boolean
        ): Intent {
            // Reuses createIntent, so book mode keeps the default title and only adds the mode
            // flag.
            return createIntent(
                context, locale, isNight
            ).putExtra(KEY_BOOK_LANGUAGE, true)
        }
    }
}
