package hermes

import com.facebook.hermes.instrumentation.HermesSamplingProfiler
import com.facebook.react.bridge.JavaScriptExecutor
import com.facebook.react.bridge.JavaScriptExecutorFactory

class HermesExecutorFactory : JavaScriptExecutorFactory {

    override fun create(): JavaScriptExecutor {
        // Reads the fields below at call time, so every executor gets their current values.
        // HermesExecutor's constructor is package-private: the library's factory builds it.
        return com.facebook.hermes.reactexecutor.HermesExecutorFactory().apply {
            setEnableDebugger(enabled)
            setDebuggerName(config)
        }.create()
    }

    override fun startSamplingProfiler() {
        HermesSamplingProfiler.enable()
    }

    /**
     * Dump before disabling so the sampled trace is written to the file.
     */
    override fun stopSamplingProfiler(filename: String) {
        HermesSamplingProfiler.dumpSampledTraceToFile(filename)
        HermesSamplingProfiler.disable()
    }

    private var enabled: Boolean = true
    private var config: String? = ""
    override fun toString(): String {
        return "JSIExecutor+HermesRuntime"
    }
}
