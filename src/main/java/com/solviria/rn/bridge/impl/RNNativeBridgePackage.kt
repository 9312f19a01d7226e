/*
 * Registers the RNNativeBridge native module with React Native. getModule creates a new
 * RNNativeBridgeModule only for that exact name, and the info provider describes it under the same
 * name. Each creation also becomes the module's static active instance for event pushing.
 */
package com.solviria.rn.bridge.impl

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager
import app.log.ReaderLogger

@Keep
@DoNotStrip
class RNNativeBridgePackage : BaseReactPackage() {
  companion object {
    private const val TAG = "RNNativeBridgePackage"
  }

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    ReaderLogger.info(TAG, "getModule: name=$name")
    // This name must match the @ReactModule name and the info provider key; any other name yields
    // null.
    return if (name == "RNNativeBridge") RNNativeBridgeModule(reactContext) else null
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    // The name and class here describe the same module that getModule builds.
    val moduleInfo = ReactModuleInfo(
      "RNNativeBridge",
      RNNativeBridgeModule::class.java.name,
      false,
      false,
      false,
      true
    )
    ReaderLogger.info(TAG, "getReactModuleInfoProvider: moduleInfo=$moduleInfo")
    return ReactModuleInfoProvider {
      mapOf("RNNativeBridge" to moduleInfo)
    }
  }

  /**
   * The package provides a native module only; it has no view managers.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
