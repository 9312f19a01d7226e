package elkcommon

import com.solviria.mid.elk.model.EventCommonData

/** Holds the static and dynamic parts and joins them, stamped with the current time, per event. */
class CommonDataHolder {
    @Volatile
    private var staticData: CommonStaticData? = null

    @Volatile
    private var dynamicData: CommonDynamicData? = null

    fun setStaticData(data: CommonStaticData) {
        staticData = data
    }

    fun setDynamicData(data: CommonDynamicData) {
        dynamicData = data
    }

    /** Throws until both parts are set. */
    fun getCommonData(): EventCommonData {
        val fixed = checkNotNull(staticData) { "static common data not set" }
        val dynamic = checkNotNull(dynamicData) { "dynamic common data not set" }
        return EventCommonData(
            logTime = System.currentTimeMillis(),
            userAgent = fixed.userAgent,
            device = fixed.device,
            os = fixed.os,
            userId = dynamic.userId,
            deviceId = fixed.deviceId,
            userType = dynamic.userType,
            lang = dynamic.lang,
        )
    }
}
