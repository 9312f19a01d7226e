/*
 * JS bridge handler that reads the device id from RNAppInfo, logs it at debug level, and returns
 * it to the JS caller under the given traceId.
 */
package app.rn.handler

import android.app.Activity
import bridge.BridgeCallback
import app.bridge.JsBridgeHandler
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory
import com.solviria.rn.host.RNAppInfo

/**
 * RN 桥接处理器：获取设备 ID
 * 返回原生层缓存的设备 ID
 */
class GetDeviceIdHandler : JsBridgeHandler {
    companion object {
        private const val TAG = "RN_GetDeviceIdHandler"
    }

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        // 从原生层获取设备 ID
        val deviceId = RNAppInfo.getDeviceId()

        ReaderLogger.debug(TAG, "handle: cachedDeviceId=$deviceId")
        // There is no error branch: whatever getDeviceId returns is sent back as a success.
        callback.onResult(FendeNexResultFactory.createSuccess(traceId, deviceId))
    }
}
