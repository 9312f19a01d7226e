/*
 * Shows the multi-role dialogue configuration page for one book and returns the saved plan to its
 * caller. createIntent writes the inputs as extras (enums by their names), Config.from reads them
 * back, and isPreCheckPassed closes the page when the book id or mode is missing. setupListeners
 * hands the parsed args to the view model, render switches between the parsing, loading, retry and
 * editable views as its state changes, and the adapter and voice chooser send each edit back to
 * the view model. A save event ends the page with a result that parseResult reads back.
 */
package com.solviria.app.reader.page.multirole

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import app.log.ReaderLogger
import app.reader.databinding.LottieListBinding
import app.titlebar.ActionBtnBinder
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.extensions.setNightMode
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionBtnType
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionDirection
import com.solviria.app.reader.BR
import com.solviria.app.reader.R
import com.solviria.app.reader.base.ReaderBaseVMActivity
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.tts.multirole.CalveViaEvent
import com.solviria.app.resource.R as ResR

/**
 * The multi-role dialogue configuration page: waits while the book's roles are parsed, then lists
 * the role groups so a voice can be picked per role, and saves the plan. The saved plan's type and
 * id come back as the activity result (read with [parseResult]).
 */
class MultiRoleDialogueConfigActivity :
    ReaderBaseVMActivity<LottieListBinding, MultiRoleDialogueConfigViewModel>(R.layout.activity_multi_role_dialogue_config) {

    /** The plan the page returns to its caller after a save. */
    data class MultiRoleVoiceSelection(val planType: MultiRolePlanType, val planId: String)

    /** What the page was opened with. */
    data class Config(val args: MultiRoleDialogueConfigArgs, val bookTitle: String, val isDarkMode: Boolean) {
        /**
         * Turns the extras written by createIntent back into a Config. Enum extras are restored
         * with valueOf, which throws when the stored name matches no constant.
         */
        companion object {
            fun from(intent: Intent): Config? {
                val bookId = intent.getStringExtra(KEY_BOOK_ID) ?: return null
                // A missing book id or mode gives null, but a missing language, position or title
                // only becomes an empty string, and missing plan fields stay null.
                val mode = intent.getStringExtra(KEY_MODE)?.let { CalveViaEvent.ConfigMode.valueOf(it) } ?: return null
                return Config(
                    args = MultiRoleDialogueConfigArgs(
                        bookId = bookId,
                        language = intent.getStringExtra(KEY_LANGUAGE).orEmpty(),
                        position = intent.getStringExtra(KEY_POSITION).orEmpty(),
                        planType = intent.getStringExtra(KEY_PLAN_TYPE)?.let { MultiRolePlanType.valueOf(it) },
                        planId = intent.getStringExtra(KEY_PLAN_ID),
                        planName = intent.getStringExtra(KEY_PLAN_NAME),
                        mode = mode,
                    ),
                    bookTitle = intent.getStringExtra(KEY_BOOK_TITLE).orEmpty(),
                    isDarkMode = intent.getBooleanExtra(KEY_IS_DARK_MODE, false),
                )
            }
        }
    }

    /**
     * Filled in isPreCheckPassed and left null when the extras are incomplete, so later uses go
     * through safe calls.
     */
    private var config: Config? = null

    /**
     * Lazy, so it is built on first use in initViews, when the view model is available. Name,
     * group toggle and voice choice go to the view model, while the audition callback only logs.
     */
    private val configAdapter by lazy {
        MultiRoleConfigAdapter(
            onVoiceNameChanged = { name -> viewModel.setPlanName(name) },
            onToggleRoleGroup = { groupId -> viewModel.toggleRoleGroup(groupId) },
            onVoiceSelectorClick = { role -> showVoiceChooser(role) },
            onAuditionClick = { role -> ReaderLogger.debug(TAG, "audition clicked: roleId=${role.id}") },
        )
    }

    /**
     * Returning false after finish() reports to the base class that the page cannot run.
     */
    override fun isPreCheckPassed(): Boolean {
        config = Config.from(intent)
        // Without a book id and mode there is nothing to configure.
        if (config == null) {
            ReaderLogger.warn(TAG, "missing config extras, finishing")
            finish()
            return false
        }
        // Applies the caller's theme; a missing flag counts as light mode.
        setNightMode(config?.isDarkMode == true)
        return true
    }

    override fun getBindingVariableId() = BR._all

    override fun initViews() {
        binding.rvConfigContent.layoutManager = LinearLayoutManager(this)
        binding.rvConfigContent.adapter = configAdapter
        titleBar.getTitleTextView()?.text = config?.bookTitle
        titleBar.addAction(ActionDirection.RIGHT, object : ActionBtnBinder(this) {
            override fun getType(): ActionBtnType = ActionBtnType.TEXT

            override fun onBindView(view: View) {
                view.findViewById<TextView>(com.solviria.app.core.R.id.actionBtnTv)?.setText(ResR.string.str_save)
            }

            // Saving only asks the view model. The page closes later, when saveEvent delivers the
            // saved plan.
            override fun handleClick(view: View) = viewModel.onSaveClick()
        })
    }

    override fun setupListeners() {
        binding.btnRetry.setOnClickListener { viewModel.onRetryClick() }
        viewModel.uiState.observe(this) { state -> render(state) }
        viewModel.sections.observe(this) { items -> configAdapter.submitList(items) }
        // The result is set and the page closed only when getContentIfNotHandled yields a value,
        // so a null yields nothing.
        viewModel.saveEvent.observe(this) { event ->
            event.getContentIfNotHandled()?.let { result ->
                setResult(Activity.RESULT_OK, resultIntent(MultiRoleVoiceSelection(result.planType, result.planId)))
                finish()
            }
        }
        // Starts loading only after the three observers are registered, and does nothing when
        // config is null.
        config?.let { viewModel.startConfigPage(it.args) }
    }

    /**
     * Parsing, LoadingDetail, RetryRequired and Editable each show only their own view; any other
     * state hides all four. Error also shows its message and closes the page. For example, Parsing
     * with progressPercent 42 sets the bar to 42 and the label to "42%".
     */
    private fun render(state: CalveViaState) {
        binding.parseProgressContent.isVisible = state is CalveViaState.Parsing
        binding.loadingDetailContent.isVisible = state is CalveViaState.LoadingDetail
        binding.retryRequiredContent.isVisible = state is CalveViaState.RetryRequired
        binding.rvConfigContent.isVisible = state is CalveViaState.Editable
        when (state) {
            is CalveViaState.Parsing -> {
                binding.pbParseProgress.progress = state.progressPercent
                binding.tvParseProgress.text = "${state.progressPercent}%"
                binding.tvParseDesc.text = state.remainingTimeText
            }
            is CalveViaState.Error -> {
                ToastUtils.showShort(state.message)
                finish()
            }
            else -> Unit
        }
    }

    /** Lists the voices the page offers (favourites, recent, clones, then public) and binds the chosen one to the role. */
    private fun showVoiceChooser(role: MultiRoleConfigRoleUiState) {
        // The four lists are read right after this call, so the chooser shows whatever they hold
        // at that moment.
        viewModel.ensureVoiceSelectorDataReady()
        // distinctBy keeps the first voice with each voiceId. A voice that is both a favourite and
        // public is listed once, in the favourites' place.
        val voices = (viewModel.favoriteVoices.value + viewModel.recentVoices.value +
            viewModel.cloneVoices.value + viewModel.publicVoices.value).distinctBy { it.voiceId }
        if (voices.isEmpty()) {
            ToastUtils.showShort(ResR.string.str_multi_role_no_preview)
            return
        }
        // The item labels are built from the same voices list, so the tapped index which picks the
        // matching voice.
        AlertDialog.Builder(this)
            .setTitle(role.name)
            .setItems(voices.map { it.voiceName }.toTypedArray()) { _, which ->
                viewModel.selectVoice(role.id, voices[which])
            }
            .setNegativeButton(ResR.string.str_cancel, null)
            .show()
    }

    companion object {
        private const val TAG = "MultiRoleDialogueConfigActivity"
        private const val KEY_BOOK_ID = "key_book_id"
        private const val KEY_BOOK_TITLE = "key_book_title"
        private const val KEY_LANGUAGE = "key_language"
        private const val KEY_POSITION = "key_position"
        private const val KEY_PLAN_TYPE = "key_plan_type"
        private const val KEY_PLAN_ID = "key_plan_id"
        private const val KEY_PLAN_NAME = "key_plan_name"
        private const val KEY_MODE = "key_mode"
        private const val KEY_IS_DARK_MODE = "key_is_dark_mode"
        private const val KEY_RESULT_PLAN_TYPE = "key_result_plan_type"
        private const val KEY_RESULT_PLAN_ID = "key_result_plan_id"

        /**
         * Nullable plan fields are stored as null extras, which Config.from reads back as null.
         */
        fun createIntent(
            context: Context,
            bookId: String,
            bookTitle: String,
            language: String,
            bookPosition: String,
            planType: MultiRolePlanType?,
            planId: String?,
            planName: String?,
            mode: CalveViaEvent.ConfigMode,
            isDarkMode: Boolean,
        ): Intent = Intent(context, MultiRoleDialogueConfigActivity::class.java).apply {
            putExtra(KEY_BOOK_ID, bookId)
            putExtra(KEY_BOOK_TITLE, bookTitle)
            putExtra(KEY_LANGUAGE, language)
            putExtra(KEY_POSITION, bookPosition)
            putExtra(KEY_PLAN_TYPE, planType?.name)
            putExtra(KEY_PLAN_ID, planId)
            putExtra(KEY_PLAN_NAME, planName)
            putExtra(KEY_MODE, mode.name)
            putExtra(KEY_IS_DARK_MODE, isDarkMode)
        }

        fun resultIntent(selection: MultiRoleVoiceSelection): Intent = Intent().apply {
            putExtra(KEY_RESULT_PLAN_TYPE, selection.planType.name)
            putExtra(KEY_RESULT_PLAN_ID, selection.planId)
        }

        /** The saved plan from the page's result, or null when the result carries none. */
        fun parseResult(data: Intent?): MultiRoleVoiceSelection? {
            // A null intent or either missing extra gives null, so a page closed without saving
            // yields no selection.
            val planType = data?.getStringExtra(KEY_RESULT_PLAN_TYPE)?.let { MultiRolePlanType.valueOf(it) } ?: return null
            val planId = data.getStringExtra(KEY_RESULT_PLAN_ID) ?: return null
            return MultiRoleVoiceSelection(planType, planId)
        }
    }
}
