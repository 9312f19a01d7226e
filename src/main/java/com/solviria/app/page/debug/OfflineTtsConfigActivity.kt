/*
 * Debug screen that builds its parameter rows from the stored offline TTS configuration and writes
 * a new one back. fill clears and rebuilds the rows, registering each widget by parameter name in
 * three maps. save reads those maps back by the same names, so a row added in fill needs the
 * matching key read in save. Reset clears the store and refills the rows, and onResume refreshes
 * the diagnostics text on every return to the page.
 */
package com.solviria.app.page.debug

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.solviria.app.R
import com.solviria.app.reader.tts.offline.OfflineTtsConfigStore
import com.solviria.app.reader.tts.offline.OfflineTtsConfiguration
import com.solviria.app.reader.tts.offline.OfflineTtsDeviceCapability
import com.solviria.app.reader.tts.offline.OfflineTtsDiagnosticsRegistry

/**
 * Debug page for offline TTS: forces the offline entry on, shows the device decision, edits the
 * runtime parameters the next engine is created with, and shows the last diagnostics snapshot.
 */
class OfflineTtsConfigActivity : AppCompatActivity() {

    /**
     * Name-to-widget maps, refilled by each fill call; save looks up fixed names with getValue,
     * which throws for a missing key.
     */
    private val intFields = linkedMapOf<String, EditText>()
    private val floatFields = linkedMapOf<String, EditText>()
    private val switchFields = linkedMapOf<String, SwitchCompat>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_tts_config)

        val forceSwitch = findViewById<SwitchCompat>(R.id.forceOfflineTtsSwitch)
        forceSwitch.text = "Force offline TTS entry"
        // The checked state is set before the listener is attached, so showing the stored value
        // does not write it back.
        forceSwitch.isChecked = OfflineTtsDeviceCapability.observeForceEnabled(this).value
        forceSwitch.setOnCheckedChangeListener { _, checked ->
            OfflineTtsDeviceCapability.setForceEnabled(this, checked)
        }
        // No comparison mode exists in the engine, so its switch stays hidden.
        findViewById<View>(R.id.comparisonOfflineTtsSwitch).visibility = View.GONE

        // Evaluated once per onCreate; toggling the force switch does not refresh this text.
        val decision = OfflineTtsDeviceCapability.evaluate(this)
        findViewById<TextView>(R.id.capabilityInfo).text =
            "tier=${decision.tier}, source=${decision.source}\n${decision.reason}"

        val advanced = findViewById<LinearLayout>(R.id.advancedParameters)
        // The advanced block starts hidden on each creation; the button toggles it.
        advanced.visibility = View.GONE
        findViewById<Button>(R.id.advancedButton).apply {
            text = "Advanced"
            setOnClickListener {
                advanced.visibility = if (advanced.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
        findViewById<Button>(R.id.saveParameters).apply {
            text = "Save"
            setOnClickListener { save() }
        }
        findViewById<Button>(R.id.resetParameters).apply {
            text = "Reset"
            setOnClickListener {
                // Reset, then reload, so the fields show whatever the store holds after the reset.
                OfflineTtsConfigStore.reset(this@OfflineTtsConfigActivity)
                fill(OfflineTtsConfigStore.load(this@OfflineTtsConfigActivity))
            }
        }
        fill(OfflineTtsConfigStore.load(this))
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, so returning from a session shows its latest snapshot; a null
        // snapshot shows the placeholder text.
        val snapshot = OfflineTtsDiagnosticsRegistry.currentSnapshot()
        findViewById<TextView>(R.id.performanceInfo).text = snapshot?.toString() ?: "No offline TTS session yet"
    }

    /** Rebuilds the parameter rows from [configuration]. */
    private fun fill(configuration: OfflineTtsConfiguration) {
        val basic = findViewById<LinearLayout>(R.id.basicParameters)
        val advanced = findViewById<LinearLayout>(R.id.advancedParameters)
        // Old rows and map entries are dropped first, so refilling after Reset does not add
        // duplicate rows or leave stale widgets in the maps.
        basic.removeAllViews()
        advanced.removeAllViews()
        intFields.clear()
        floatFields.clear()
        switchFields.clear()
        val options = configuration.runtimeOptions
        // guidanceScale is the only decimal field; the other three numbers go to intFields.
        addNumber(basic, "numSteps", configuration.numSteps.toString(), false)
        addNumber(basic, "guidanceScale", configuration.guidanceScale.toString(), true)
        addNumber(basic, "numThreads", options.numThreads.toString(), false)
        addNumber(advanced, "dynamicBlockBase", options.dynamicBlockBase.toString(), false)
        addSwitch(advanced, "allowIntraOpSpinning", options.allowIntraOpSpinning)
        addSwitch(advanced, "forceSpinningStop", options.forceSpinningStop)
        addSwitch(advanced, "enableCpuMemArena", options.enableCpuMemArena)
        addSwitch(advanced, "enableMemoryPattern", options.enableMemoryPattern)
        addSwitch(advanced, "enablePrepacking", options.enablePrepacking)
        addSwitch(advanced, "useDeviceAllocatorForInitializers", options.useDeviceAllocatorForInitializers)
        addSwitch(advanced, "enablePerformanceLogs", options.enablePerformanceLogs)
        findViewById<TextView>(R.id.configurationInfo).text = configuration.toString()
    }

    private fun addNumber(parent: LinearLayout, name: String, value: String, decimal: Boolean) {
        parent.addView(TextView(this).apply { text = name })
        val field = EditText(this).apply {
            setText(value)
            // Without the signed flag the number input accepts no minus sign; the decimal flag
            // adds the decimal point for float rows only.
            inputType = InputType.TYPE_CLASS_NUMBER or (if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0)
        }
        parent.addView(field)
        if (decimal) floatFields[name] = field else intFields[name] = field
    }

    private fun addSwitch(parent: LinearLayout, name: String, checked: Boolean) {
        val switch = SwitchCompat(this).apply {
            text = name
            isChecked = checked
        }
        parent.addView(switch)
        switchFields[name] = switch
    }

    /**
     * Values that do not parse or fall outside the allowed ranges are refused with a toast; the
     * stored configuration is then left as it was.
     */
    private fun save() {
        val configuration = try {
            // toInt throws NumberFormatException for an empty field or a value such as "1.5". That
            // is a RuntimeException, so it lands in the catch below, as do getValue's
            // NoSuchElementException and any RuntimeException the constructor throws.
            val ints = intFields.mapValues { it.value.text.toString().trim().toInt() }
            val switches = switchFields.mapValues { it.value.isChecked }
            // Built from the stored runtime options with copy, so options this page does not show
            // keep their saved values.
            val current = OfflineTtsConfigStore.load(this)
            OfflineTtsConfiguration(
                runtimeOptions = current.runtimeOptions.copy(
                    numThreads = ints.getValue("numThreads"),
                    dynamicBlockBase = ints.getValue("dynamicBlockBase"),
                    allowIntraOpSpinning = switches.getValue("allowIntraOpSpinning"),
                    forceSpinningStop = switches.getValue("forceSpinningStop"),
                    enableCpuMemArena = switches.getValue("enableCpuMemArena"),
                    enableMemoryPattern = switches.getValue("enableMemoryPattern"),
                    enablePrepacking = switches.getValue("enablePrepacking"),
                    useDeviceAllocatorForInitializers = switches.getValue("useDeviceAllocatorForInitializers"),
                    enablePerformanceLogs = switches.getValue("enablePerformanceLogs"),
                ),
                numSteps = ints.getValue("numSteps"),
                guidanceScale = floatFields.getValue("guidanceScale").text.toString().trim().toFloat(),
            )
        } catch (error: RuntimeException) {
            // The exception's message is shown, or a generic text when it has none.
            Toast.makeText(this, error.message ?: "Invalid value", Toast.LENGTH_SHORT).show()
            return
        }
        // Reached only after every value parsed, so the store is written whole or not at all.
        OfflineTtsConfigStore.save(this, configuration)
        findViewById<TextView>(R.id.configurationInfo).text = configuration.toString()
        Toast.makeText(this, "Saved; used by the next engine", Toast.LENGTH_SHORT).show()
    }
}
