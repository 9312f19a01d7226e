/*
 * Opens the "account.phoneAuth" React Native scene in a container activity. The three shortcuts
 * differ only in the `flow` value and an optional target. `openPhoneAuth` builds the params map,
 * wraps it in a scene that is not full screen, optionally tags the scene bundle, then launches it.
 * For example, `openVerifyIdentity(ctx, "x")` sends {flow=verifyIdentity, target=x} with no
 * agreement flag.
 */
package com.solviria.app.data.rn.navigation

import android.content.Context
import com.solviria.rn.host.page.RNContainerActivity
import com.solviria.rn.host.page.RNSceneParams
import app.image.source.NavigationLauncher

object PhoneAuthNavigator {

    fun openBindPhone(context: Context) {
        openPhoneAuth(context, flow = "bindPhone")
    }

    fun openVerifyIdentity(context: Context, target: String) {
        openPhoneAuth(context, flow = "verifyIdentity", target = target)
    }

    fun openSmsLogin(context: Context) {
        openPhoneAuth(context, flow = "smsLogin")
    }

    /**
     * 传入 [qaFlowId] 时走 qa 入口:携带协议勾选状态,并在 bundle 中写入 "nativeAccountAuthFlowId"。
     */
    fun openPhoneAuth(
        context: Context,
        flow: String,
        target: String? = null,
        qaFlowId: String? = null,
    ) {
        val params = buildMap {
            put("flow", flow)
            // When target is null, the key is left out entirely rather than stored as null.
            target?.let { put("target", it) }
            if (qaFlowId != null) {
                put("entry", "qa")
            }
            // 登录流与 qa 场景携带当前协议勾选状态
            if (flow == "smsLogin" || qaFlowId != null) {
                // The value is read at call time, so the scene receives a snapshot and does not
                // follow later changes.
                put("agreementAccepted", PhoneAuthAgreement.acceptedFlow.value)
            }
        }
        val scene = RNContainerActivity.buildScene(
            params = RNSceneParams(
                scene = "account.phoneAuth",
                params = params,
                fullScreen = false,
                hideNavigationBar = false,
                lightStatusBar = false,
            )
        )
        if (qaFlowId != null) {
            // If the scene has no bundle, the flow id is silently not attached.
            scene.bundle?.putString("nativeAccountAuthFlowId", qaFlowId)
        }
        NavigationLauncher.startActivity(scene, context)
    }
}
