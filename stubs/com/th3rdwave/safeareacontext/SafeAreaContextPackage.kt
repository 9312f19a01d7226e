// Stand-in for react-native-safe-area-context (com.th3rdwave.safeareacontext), which no Maven
// registry serves. Only what the project calls: the package RNHostInitializer registers.
package com.th3rdwave.safeareacontext

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SafeAreaContextPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
