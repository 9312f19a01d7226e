package elkcommon

import com.solviria.mid.elk.model.EventCommonData

/** The part of every ELK event's common data that is fixed for the install. */
data class CommonStaticData(
    val userAgent: EventCommonData.UserAgent,
    val device: EventCommonData.Device,
    val os: EventCommonData.OS,
    val deviceId: String,
)
