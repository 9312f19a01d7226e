package com.solviria.app

import com.facebook.soloader.SoLoader
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric gives the app no native library folder (ApplicationInfo.nativeLibraryDir is null),
 * so SoLoader.init would fail before React Native's own check for missing native libraries runs.
 * Before each test's App is created, SoLoader is put in its test mode, as the library offers for
 * JVM tests; the RN host then finds its libraries missing and the start goes on without it.
 *
 * Play services' measurement module (Firebase Analytics) starts its own thread, ScionFrontendApi (for a
 * second App in one test, a pool thread), whose classes the JVM refuses under Robolectric's class loader (VerifyError): the app's crash
 * handler (Crashlytics) hands an uncaught error on to the default handler, or ends the process when
 * there is none. The default handler set here prints that thread's error and lets the test go on, as
 * the host can't run that module; any other error handed on by the crash handler still ends the test
 * JVM, and one that no crash handler saw is printed, as the JVM's own default does.
 */
class NativeLibrariesTestMode : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        SoLoader.setInTestMode()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            error.printStackTrace()
            val fromCrashHandler = Thread.currentThread().stackTrace.any { it.className.contains("crashlytics") }
            val measurement = thread.name == "ScionFrontendApi" || error.stackTrace.any { it.className.startsWith("com.google.android.gms.measurement") }
            if (fromCrashHandler && !measurement) Runtime.getRuntime().halt(1)
        }
    }
}
