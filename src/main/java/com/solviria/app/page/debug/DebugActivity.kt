/*
 * Builds a developer settings screen with three radio groups: environment, reading engine and TTS
 * server. Each group gets one button per option at runtime, and the option is kept in the button's
 * tag. initViews creates the groups and wires their selection callbacks to the view model, or, for
 * the engine, to DevEngineOverride. setupListeners observes view-model LiveData and writes values
 * back into the buttons, which are matched by tag, and into the custom host and port fields. Every
 * TTS config update also shows or hides the custom form and rebuilds the endpoint status list from
 * ReaderTtsEndpointHelper.
 */
package com.solviria.app.page.debug

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import com.solviria.app.R
import app.binding3.DebugBindingBase
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.env.Environment
import com.solviria.app.core.utils.DeviceUtils
import com.solviria.app.page.raldevan.RaldeVanTocActivity
import com.solviria.app.reader.engine.EngineId
import com.solviria.app.reader.tts.ReaderTtsEndpointHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.image.source.NavigationUiState
import app.engine.dev.DevEngineOverride
import app.log.ReaderLogger

class DebugActivity : BaseVMActivity<DebugBindingBase, DebugViewModel>(R.layout.activity_debug) {

    companion object {
        /**
         * Wraps this activity's class in a NavigationUiState for callers that navigate by route.
         */
        fun route() = NavigationUiState(DebugActivity::class.java)
    }

    override fun getBindingVariableId(): Int = 26

    override fun isTransparentStatusBar() = true

    /**
     * Each observer only pushes state into views. Radio updates work by comparing button tags, so
     * they take effect only once the matching groups have been filled.
     */
    override fun setupListeners() {
        // 监听环境变化
        viewModel.environmentLiveData.observe(this) { env ->
            updateEnvSelection(env)
        }

        // 监听 TTS 服务配置变化
        viewModel.ttsServerConfigLiveData.observe(this) { config ->
            updateTtsServerSelection(config)
        }

        // 监听自定义 host 变化
        viewModel.customHostLiveData.observe(this) { host ->
            updateHostField(host)
        }

        // 监听自定义 port 变化
        viewModel.customPortLiveData.observe(this) { port ->
            updatePortField(port)
        }
    }

    override fun initViews() {
        titleBar.setTitleText(com.solviria.app.resource.R.string.debug__debug_page)
        // Shows the device's Android ID in the title text.
        binding.titleView.text = getString(
            com.solviria.app.resource.R.string.debug__android_id_value,
            DeviceUtils.getAndroidId(this)
        )

        // 初始化环境选择
        bindEnvironmentRadios(
            radioGroup = binding.envRadioGroup,
            textSize = 14f,
            textColor = getColor(com.solviria.app.core.R.color.core_color_text_1),
            selectedTextColor = getColor(com.solviria.app.core.R.color.core_color_text_primary)
        ) { environment ->
            ReaderLogger.debug(logTag, "onEnvironmentSelected: env=$environment")
            // Fires from the group's listener, so it runs on taps and also whenever
            // updateEnvSelection checks a button that was not already checked.
            viewModel.changeEnvironment(environment)
        }

        // 初始化引擎选择
        initEngineOptions()

        // 初始化 TTS 服务配置选择
        bindTtsServerRadios(
            radioGroup = binding.ttsServerRadioGroup,
            customLayout = binding.ttsCustomLayout
        ) { config ->
            ReaderLogger.debug(logTag, "onTtsServerConfigSelected: config=$config")
            // Reported from each button's own checked callback, so it runs on taps and also when
            // updateTtsServerSelection newly checks a button.
            viewModel.setTtsServerConfig(config)
        }

        // TTS 服务-自定义确认按钮
        binding.confirmButton.setOnClickListener {
            // Missing field text becomes an empty string, and the port is passed as raw text for
            // the view model to handle.
            viewModel.saveTtsCustomEndpoint(
                host = binding.secondInputField.text?.toString().orEmpty(),
                port = binding.thirdInputField.text?.toString().orEmpty(),
            )
        }

        // HTML 书籍：点击后进入目录页
        binding.actionButton.setOnClickListener {
            openRaldeVanToc()
        }

        // 离线 TTS 配置页
        binding.saveButton.setOnClickListener {
            startActivity(Intent(this, OfflineTtsConfigActivity::class.java))
        }
    }

    /**
     * A null engineId marks the default option, which stands for no override.
     */
    internal class Option(
        val label: String,
        val engineId: EngineId?,
    ) {
        /**
         * Hand-written value equality over both fields, matching what a data class would generate.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Option) return false
            if (label != other.label) return false
            if (engineId != other.engineId) return false
            return true
        }

        override fun hashCode(): Int {
            var result = label.hashCode()
            // A null engineId contributes 0, so the standard 31-multiplier combination stays
            // consistent with equals.
            result = 31 * result + (engineId?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Option(label=$label, engineId=$engineId)"
        }
    }

    /**
     * Unlike the other groups, this one reads and writes the persisted override directly instead
     * of going through the view model. Initial checks are set before the group listener is
     * attached, so building the buttons does not rewrite the override.
     */
    private fun initEngineOptions() {
        val context = this
        val radioGroup = binding.engineRadioGroup
        val normalColor = context.getColor(com.solviria.app.core.R.color.core_color_text_1)
        val selectedColor = context.getColor(com.solviria.app.core.R.color.core_color_text_primary)
        val currentOverride = DevEngineOverride.getOverride(context)

        // Clearing first means a repeat call rebuilds the three buttons rather than appending
        // duplicates.
        radioGroup.removeAllViews()
        val options = arrayOf(
            Option(getString(com.solviria.app.resource.R.string.debug__engine_default), null),
            Option("NATIVE", EngineId.NATIVE),
            Option("READIUM", EngineId.READIUM),
        )
        for (option in options) {
            val rb = RadioButton(radioGroup.context).apply {
                text = option.label
                id = View.generateViewId()
                tag = option.engineId
                textSize = 14f
                setTextColor(normalColor)
            }
            // A null currentOverride matches the default option. An override of READIUM checks
            // only the READIUM button.
            rb.isChecked = option.engineId == currentOverride
            val lp = RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT
            )
            // Converts 8dp to pixels, truncated by toInt. At density 2.5 this gives 20 px on every
            // side.
            val margin = (8 * rb.resources.displayMetrics.density).toInt()
            lp.setMargins(margin, margin, margin, margin)
            rb.layoutParams = lp
            // Colour follows each button's own check state, so the button RadioGroup unchecks is
            // repainted as well.
            rb.setOnCheckedChangeListener { _, isChecked ->
                rb.setTextColor(if (isChecked) selectedColor else normalColor)
            }
            radioGroup.addView(rb)
        }

        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            val selectedRb = group.findViewById<RadioButton>(checkedId)
            (selectedRb.tag as? EngineId)?.let {
                // An EngineId tag is stored as the override. The default option's null tag takes
                // the clearOverride branch instead.
                DevEngineOverride.setOverride(context, it)
            } ?: DevEngineOverride.clearOverride(context)

            ReaderLogger.debug(logTag, "Engine override set to: ${(selectedRb.tag as? EngineId)?.name ?: "DEFAULT"}")
        }
    }

    /**
     * One button per Environment value, in declaration order and labelled with the enum name.
     * Nothing is checked here; the check arrives through updateEnvSelection.
     */
    private fun bindEnvironmentRadios(
        radioGroup: RadioGroup,
        textSize: Float,
        textColor: Int,
        selectedTextColor: Int,
        onEnvironmentSelected: (Environment) -> Unit
    ) {
        radioGroup.removeAllViews()

        Environment.values().forEach { env ->
            val radioButton = RadioButton(radioGroup.context).apply {
                text = env.name
                id = View.generateViewId()
                tag = env
                setTextSize(textSize)
                setTextColor(textColor)
            }
            val lp = RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT
            )
            val margin = (8 * radioButton.resources.displayMetrics.density).toInt()
            lp.setMargins(margin, margin, margin, margin)
            radioButton.layoutParams = lp
            radioButton.setOnCheckedChangeListener { _, isChecked ->
                radioButton.setTextColor(if (isChecked) selectedTextColor else textColor)
            }
            radioGroup.addView(radioButton)
        }

        // Buttons whose tag is not an Environment are ignored.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            val radioButton = group.findViewById<RadioButton>(checkedId)
            (radioButton.tag as? Environment)?.let(onEnvironmentSelected)
        }
    }

    /**
     * There is no group-level listener. A config is reported only when its button becomes checked,
     * while the button being unchecked is just repainted.
     */
    private fun bindTtsServerRadios(
        radioGroup: RadioGroup,
        customLayout: View,
        onConfigSelected: (TtsServerConfig) -> Unit
    ) {
        radioGroup.removeAllViews()
        val normalColor = getColor(com.solviria.app.core.R.color.core_color_text_1)
        val selectedColor = getColor(com.solviria.app.core.R.color.core_color_text_primary)

        TtsServerConfig.entries.forEach { config ->
            val radioButton = RadioButton(radioGroup.context).apply {
                // The enum's displayName is the visible label.
                text = config.displayName
                id = View.generateViewId()
                tag = config
                textSize = 14f
                setTextColor(normalColor)
            }
            val lp = RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT
            )
            val margin = (8 * radioButton.resources.displayMetrics.density).toInt()
            lp.setMargins(margin, margin, margin, margin)
            radioButton.layoutParams = lp
            radioButton.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    radioButton.setTextColor(selectedColor)
                    onConfigSelected(config)
                } else {
                    radioButton.setTextColor(normalColor)
                }
            }
            radioGroup.addView(radioButton)
        }
    }

    /**
     * The button whose tag equals env ends up checked and every other button is unchecked. If no
     * tag matches, none stays checked.
     */
    private fun updateEnvSelection(env: Environment) {
        val radioGroup = binding.envRadioGroup
        radioGroup.children.forEach { child ->
            if (child is RadioButton) {
                child.isChecked = (child.tag == env)
            }
        }
    }

    /**
     * Runs for every emitted config, including repeats, and the endpoint list is always rebuilt
     * afterwards.
     */
    private fun updateTtsServerSelection(config: TtsServerConfig) {
        ReaderLogger.debug(logTag, "initVMData ttsServerConfig: config=$config")

        // 更新单选按钮选中状态
        val radioGroup = binding.ttsServerRadioGroup
        // Equality against the enum value in each tag decides which button is checked.
        radioGroup.children.forEach { child ->
            if (child is RadioButton) {
                child.isChecked = (child.tag == config)
            }
        }

        // 显示/隐藏自定义表单
        binding.ttsCustomLayout.isVisible = (config == TtsServerConfig.CUSTOM)
        // The custom form is visible only for CUSTOM.
        refreshTtsEndpoints()
    }

    /**
     * Skips setText when the text already matches, so echoing the user's own typing does not reset
     * the cursor.
     */
    private fun updateHostField(host: String) {
        if (binding.secondInputField.text.toString() != host) {
            binding.secondInputField.setText(host)
        }
    }

    private fun updatePortField(port: String) {
        if (binding.thirdInputField.text.toString() != port) {
            binding.thirdInputField.setText(port)
        }
    }

    /**
     * The URL is trimmed, so whitespace-only input shows the error and does not navigate. A
     * non-empty entry clears any earlier error before the table-of-contents screen opens.
     */
    private fun openRaldeVanToc() {
        val url = binding.inputField.text?.toString()?.trim().orEmpty()
        if (url.isEmpty()) {
            binding.inputLayout.error = getString(com.solviria.app.resource.R.string.str_html_book_invalid_url)
            return
        }

        binding.inputLayout.error = null
        startActivity(RaldeVanTocActivity.createIntent(this, url))
    }

    /**
     * Rows are rebuilt from scratch on each call. The status text shows only when the helper
     * returns no endpoints.
     */
    private fun refreshTtsEndpoints() {
        val endpoints = ReaderTtsEndpointHelper.getDebugEndpoints()
        binding.footerContainer.removeAllViews()
        binding.statusText.isVisible = endpoints.isEmpty()

        // One formatter, using the device locale, is shared by all rows.
        val timeFormatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        endpoints.forEach { endpoint ->
            val itemView = layoutInflater.inflate(
                R.layout.item_debug_tts_endpoint,
                binding.footerContainer,
                false
            )

            // Each of the three states maps to a label and a dot colour. The when has no else
            // branch.
            val (stateText, stateColor) = when (endpoint.state) {
                ReaderTtsEndpointHelper.DebugEndpointState.HEALTHY -> "健康" to Color.parseColor("#34C759")
                ReaderTtsEndpointHelper.DebugEndpointState.HALF_OPEN -> "半开" to Color.parseColor("#FFB000")
                ReaderTtsEndpointHelper.DebugEndpointState.OPEN -> "熔断" to Color.parseColor("#FF3B30")
            }

            itemView.findViewById<TextView>(R.id.ttsEndpointStateDot).setTextColor(stateColor)
            itemView.findViewById<TextView>(R.id.ttsEndpointAddress).text = "${endpoint.host}:${endpoint.port}"
            // The detail line is the state label, then the weight, then an expected half-open
            // time, which appears only when halfOpenAtEpochMs is non-null.
            itemView.findViewById<TextView>(R.id.ttsEndpointDetail).text = buildString {
                append(stateText)
                append(" · 权重 ")
                append(endpoint.weight)
                endpoint.halfOpenAtEpochMs?.let { halfOpenAt ->
                    append(" · 预计半开 ")
                    // The value is treated as epoch milliseconds and shown as local HH:mm:ss.
                    append(timeFormatter.format(Date(halfOpenAt.toLong())))
                }
            }
            // The selected marker is visible only on the endpoint flagged isSelected.
            itemView.findViewById<TextView>(R.id.ttsEndpointSelected).isVisible = endpoint.isSelected
            binding.footerContainer.addView(itemView)
        }
    }
}
