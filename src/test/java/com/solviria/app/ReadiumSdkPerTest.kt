package com.solviria.app

import org.readium.r2.shared.sdk.ReadiumSdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * ReadiumSdk keeps its shared database for the whole process, as on a device. Robolectric runs
 * every test in a new app with a new data folder, and removes the last one: before each test's
 * App is created, the holder is emptied so that this test's app opens its own database.
 */
class ReadiumSdkPerTest : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ReadiumSdk::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
