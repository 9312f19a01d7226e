package com.solviria.app

import com.facebook.soloader.SoLoader
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric gives the app no native library folder (ApplicationInfo.nativeLibraryDir is null),
 * so SoLoader.init would fail before React Native's own check for missing native libraries runs.
 * Before each test's App is created, SoLoader is put in its test mode, as the library offers for
 * JVM tests; the RN host then finds its libraries missing and the start goes on without it.
 */
class NativeLibrariesTestMode : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        SoLoader.setInTestMode()
    }
}
