// Stand-in for react-native-screens (com.swmansion.rnscreens), which no Maven registry serves
// (it ships as an npm package built by Gradle). Only what the project calls: the package that
// RNHostInitializer registers. Its native views are not here, so it adds no modules or views.
package com.swmansion.rnscreens

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RNScreensPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
