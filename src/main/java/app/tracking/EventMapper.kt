/*
 * Turns tracking parameters into request models. toModel gets the processor config for the
 * parameter's type and refreshes the shared udid. It then builds a TrackInfoDetailModel for
 * ClickParam or a DawnInfoDetailModel for JsonParam, and any other subclass throws. Click models
 * get prefixed ids and are logged through EventLogDispatcher.
 */
package app.tracking

import android.os.Build
import app.renratia.ProcessorManager
import config.CbasConfig
import app.foreground.BookInfo
import com.zenvivo.symevan.utils.AppInfoProvider
import com.zenvivo.symevan.utils.EventLogDispatcher
import com.zenvivo.symevan.net.model.req.DawnInfoDetailModel
import com.zenvivo.symevan.net.model.req.TrackInfoDetailModel
import common.AppHolder

object EventMapper {
    /**
     * Set by every toModel call before a click model is built, which reads it as deviceId.
     */
    private var udid: String = ""

    /**
     * DAWN 打点参数转换成 model
     */
    private fun buildDawnInfoModel(paramModel: JsonParam): DawnInfoDetailModel = DawnInfoDetailModel(
        event = paramModel.event,
        json = paramModel.json,
    )


    /**
     * CLICK 打点参数转换成 model
     */
    private fun buildTrackInfoModel(
        paramModel: ClickParam,
        cache: BookInfo,
        config: CbasConfig,
        oidCount: Int
    ): TrackInfoDetailModel {
        // 事件添加前缀
        val oidStr = appendPrefix(paramModel.oid, cache, paramModel.isAddPrefix)
        // Logs the event with the prefixed id before the model is built.
        EventLogDispatcher.logEvent(oidStr, paramModel.action.description, paramModel.logMap.toString())
        // foid comes from appVersion and ffid from appName, each prefixed like oid; seqId is the
        // caller's sequence number.
        return TrackInfoDetailModel(
            uid = cache.tag,
            time = paramModel.timestamp,
            oid = oidStr,
            action = paramModel.action.value,
            appVer = AppHolder.getVersionName(config.application),
            deviceId = udid,
            platform = "android",
            platformVer = Build.VERSION.RELEASE,
            logVer = "1.2.8",
            logmap = paramModel.logMap,
            foid = appendPrefix(paramModel.appVersion, cache, paramModel.isAddPrefix),
            ffid = appendPrefix(paramModel.appName, cache, paramModel.isAddPrefix),
            coldStartId = ProcessorManager.getProcessor(paramModel.type).mCbasConfig.extraInfo.orEmpty(),
            seqId = oidCount // oidCount 表示每条事件的顺序编号
        )
    }


    /**
     * 把打点参数转换成model
     * @param paramModel 打点参数
     * @param cache 缓存
     */
    fun toModel(
        paramModel: TrackParam,
        cache: BookInfo,
        sequence: Int
    ): Any {
        val config = ProcessorManager.getProcessor(paramModel.type).mCbasConfig
        // Refreshed on every call, whatever the parameter type.
        udid = AppInfoProvider.getInstance().getUDID(config.application)
        return when (paramModel) {
            is ClickParam -> buildTrackInfoModel(paramModel, cache, config, sequence)
            is JsonParam -> buildDawnInfoModel(paramModel)
            else -> {
                // FlushParam, InitParam, MessageParam and AppStartParam all end up here.
                throw IllegalArgumentException("Invalid paramModel type")
            }
        }
    }


    /**
     * 为事件添加前缀
     * @param isPrefixAdded 是否需要添加前缀
     */
    private fun appendPrefix(str: String, cache: BookInfo, isPrefixAdded: Boolean): String {
        // Empty input stays empty even when a prefix is wanted. Otherwise, with summary "bk" and
        // str "open", the result is "bk_open".
        if (str != "") {
            if (isPrefixAdded) {
                return cache.summary + "_" + str
            }
            return str
        }
        return ""
    }
}
