/*
 * Lets the user choose follow-system, light or dark mode. The observed nightMode value drives
 * updateNightModeUi, which sets the follow switch, the radio group and the visibility of the
 * manual row. User changes to the switch and radio group are sent to the view model.
 * checkByProgram separates the two directions: it is raised while controls are set from state, so
 * the listeners drop the change events those calls fire. It starts true, so input is ignored until
 * the first state of 0, 1 or 2 is rendered.
 */
package com.solviria.app.page.config

import android.view.View
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import app.binding3.NightModeBinding
import app.log.ReaderLogger
import app.image.source.NavigationUiState

class NightModeActivity : BaseVMActivity<NightModeBinding, NightModeViewModel>(R.layout.activity_night_mode) {

    override fun getBindingVariableId(): Int = 42

    // Set while the UI is updated from state, so the listeners ignore those changes
    private var checkByProgram = true

    override fun setupListeners() {
        viewModel.nightMode.observe(this) { updateNightModeUi(it) }
    }

    override fun getStatusBarColor(): Int = resources.getColor(com.solviria.app.core.R.color.core_color_page_bg)

    override fun initViews() {
        titleBar.setTitleText(2131822064)
        // This listener fires for user taps and also for check() and clearCheck() calls made in
        // updateNightModeUi.
        binding.modeGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkByProgram) {
                ReaderLogger.debug(logTag, "initView:change by program!")
                return@setOnCheckedChangeListener
            }
            // Any other id does nothing, including the -1 a RadioGroup reports after clearCheck.
            when (checkedId) {
                R.id.rb_setting_light -> {
                    ReaderLogger.debug(logTag, "initView:rb_setting_light click!")
                    viewModel.changeToNightNo()
                }

                R.id.rb_setting_night -> {
                    ReaderLogger.debug(logTag, "initView:rb_setting_night click!")
                    viewModel.changeToNightYes()
                }
            }
        }
        binding.toggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            ReaderLogger.debug(logTag, "initView:follow system click! checkByProgram=$checkByProgram")
            if (checkByProgram) {
                return@setOnCheckedChangeListener
            }
            // The new checked value is passed on as is.
            viewModel.changeFollowSwitch(isChecked)
        }
    }

    // 0: follow system, 1: light, 2: dark
    private fun updateNightModeUi(state: Int?) {
        when (state) {
            0 -> {
                // The flag must be raised before any control changes and lowered only after all of
                // them. Otherwise the listeners would send this render back to the view model as a
                // user choice.
                checkByProgram = true
                // No manual button stays selected while following the system, and the manual row
                // is hidden.
                binding.modeGroup.clearCheck()
                binding.toggleSwitch.isChecked = true
                binding.manualRow.visibility = View.GONE
                checkByProgram = false
            }

            // Dark mode shows the manual row with the night button checked and the follow switch
            // off.
            2 -> {
                checkByProgram = true
                binding.toggleSwitch.isChecked = false
                binding.manualRow.visibility = View.VISIBLE
                binding.modeGroup.check(R.id.rb_setting_night)
                checkByProgram = false
            }

            // Light mode mirrors the dark branch, but checks the light button.
            1 -> {
                checkByProgram = true
                binding.toggleSwitch.isChecked = false
                binding.manualRow.visibility = View.VISIBLE
                binding.modeGroup.check(R.id.rb_setting_light)
                checkByProgram = false
            }
        }
    }

    companion object {
        /**
         * ConfigViewModel.openNightModeSettings navigates to this page through this page info.
         */
        fun getPageInfo(): NavigationUiState =
            NavigationUiState(NightModeActivity::class.java)
    }
}
