/*
 * Collects app and device details once at init, fingerprints them as an MD5 of their JSON, and
 * posts an upload of the full details to the monitor background handler. init must run first: it
 * stores the fingerprint that getBaseInfo returns, and the upload sends that fingerprint as
 * baseMd5 next to the JSON content, the encryption key id and the public key.
 */
package com.evtanix.android.monitor.baseinfo

import android.app.Application
import userconfig.AppConfig
import com.evtanix.android.monitor.baseinfo.bean.BaseInfoBean
import encrypt.HXUploadEncryptConfig
import utils.AppUtils
import utils.DeviceInfoUtils
import utils.GsonUtils
import thread.monitor.BackgroundThreads

object BaseInfoManager {

    private var baseInfo: String? = null
    private var application: Application? = null

    private fun uploadBaseInfo(appId: String, appConfig: AppConfig, bean: BaseInfoBean) {
        UploadRequestParam().apply {
            this.appId = appId
            // keyId and publicKey are read when the handler runs the upload, not when init is
            // called.
            keyId = HXUploadEncryptConfig.getInstance().keyId
            publicKey = HXUploadEncryptConfig.getInstance().publicKey
            uuid = appConfig.uuid
            content = GsonUtils.obj2String(bean)
            baseMd5 = BaseInfoManager.getBaseInfo()
        }.also { param -> BaseInfoUploadRequest(param).sendBaseInfo() }
    }

    fun getBaseInfo(): String = baseInfo ?: ""

    fun init(appId: String, application: Application, appConfig: AppConfig) {
        BaseInfoManager.application = application
        // A null or empty configured version falls back to the version name read from the
        // application.
        val appVersion = if (appConfig.version.isNullOrEmpty()) {
            AppUtils.getVersionName(application)
        } else {
            appConfig.version
        }
        val infoBean = BaseInfoBean()
        infoBean.appId = appId
        infoBean.sdkVersion = "0.0.1.31"
        infoBean.packageName = application.packageName
        infoBean.appVersion = appVersion
        infoBean.deviceOS = DeviceInfoUtils.getDeviceOS()
        infoBean.deviceModel = DeviceInfoUtils.getDeviceModel()
        infoBean.deviceVersion = DeviceInfoUtils.getDeviceVersion()
        // The fingerprint is stored before the post on the next line, so the queued upload reads
        // it back through getBaseInfo.
        baseInfo = AppUtils.md5(GsonUtils.obj2String(infoBean))
        BackgroundThreads.getMonitorHandler().post { uploadBaseInfo(appId, appConfig, infoBean) }
    }
}
