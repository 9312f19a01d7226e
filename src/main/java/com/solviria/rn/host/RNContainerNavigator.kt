/*
 * Launches the RN container screen by building its intent from a component name and scene params,
 * then passing it with the context to NavigationLauncher.
 */
package com.solviria.rn.host

import android.content.Context
import com.solviria.rn.host.page.RNContainerActivity
import com.solviria.rn.host.page.RNSceneParams
import app.log.ReaderLogger
import app.image.source.NavigationLauncher

/**
 * RN 容器页统一导航入口（宿主层）。
 */
object RNContainerNavigator {

    @JvmStatic
    fun open(context: Context, componentName: String = "RNHostScreen", sceneParams: RNSceneParams) {
        ReaderLogger.info("RN_ContainerNavigator", "open: componentName=$componentName, params=$sceneParams")
        NavigationLauncher.startActivity(
            RNContainerActivity.createIntent(componentName, sceneParams),
            context,
        )
    }
}
