package app.tracking

import android.os.Build
import app.renratia.ProcessorManager
import app.config.CbasConfig
import app.foreground.BookInfo
import app.info.AppInfoProvider
import app.log.EventLogger
import com.zenvivo.symevan.net.model.req.DawnInfoDetailModel
import com.zenvivo.symevan.net.model.req.TrackInfoDetailModel
import common.AppHolder

object EventMapper {
    /**
     * Shared across calls and overwritten on every toModel call, so each model takes the UDID of
     * the latest processor.
     */
    private var udid: String = ""

    /**
     * DAWN 打点参数转换成 model
     */
    private fun buildDawnInfoModel(paramModel: JsonParam): DawnInfoDetailModel = DawnInfoDetailModel(
        eventName = paramModel.event,
        eventJsonStr = paramModel.json,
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
        // Logs the prefixed oid, matching what is sent in the model.
        EventLogger.logEvent(oidStr, paramModel.action.description, paramModel.logMap.toString())
        return TrackInfoDetailModel(
            appId = cache.tag,
            timestamp = paramModel.timestamp,
            oid = oidStr,
            action = paramModel.action.value,
            appVersion = AppHolder.getVersionName(config.application),
            udid = udid,
            platform = "android",
            os = Build.VERSION.RELEASE,
            sdk = "1.2.8",
            logMap = paramModel.logMap,
            sappVersion = appendPrefix(paramModel.appVersion, cache, paramModel.isAddPrefix),
            sapp = appendPrefix(paramModel.appName, cache, paramModel.isAddPrefix),
            extn = ProcessorManager.getProcessor(paramModel.type).extn,
            serialNumber = oidCount // oidCount 表示每条事件的顺序编号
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
        // Runs before the type check, so an unsupported param still triggers the processor and
        // UDID lookups before throwing.
        val config = ProcessorManager.getProcessor(paramModel.type).config
        udid = AppInfoProvider.getInstance().getUDID(config.application)
        return when (paramModel) {
            is ClickParam -> buildTrackInfoModel(paramModel, cache, config, sequence)
            is JsonParam -> buildDawnInfoModel(paramModel)
            else -> {
                // Only ClickParam and JsonParam map to models; InitParam, FlushParam,
                // AppStartParam and MessageParam all land here.
                throw IllegalArgumentException("Invalid paramModel type")
            }
        }
    }


    /**
     * 为事件添加前缀
     * @param isPrefixAdded 是否需要添加前缀
     */
    private fun appendPrefix(str: String, cache: BookInfo, isPrefixAdded: Boolean): String {
        // Empty input always returns empty with no prefix, e.g. ("", summary "a", true) gives ""
        // rather than "a_".
        if (str != "") {
            if (isPrefixAdded) {
                // Example: summary "shop" and str "click" give "shop_click".
                return cache.summary + "_" + str
            }
            return str
        }
        return ""
    }
}
