/*
 * Click event parameter that reads PageTracker state at creation and then records the event there.
 */
package app.tracking

import app.renratia.PageTracker
import com.zenvivo.event_capture_api.event.Action

class ClickParam(
    type: Int,
    /**
     * 事件id
     */
    var oid: String,

    /**
     * 事件状态
     */
    var action: Action,

    /**
     * 事件详细信息
     */
    var logMap: Map<String, Any>,

    /**
     * 是否为事件添加前缀
     */
    val isAddPrefix: Boolean
) : TrackParam(type) {

    override val category: Int get() = PARAM_CAT_DAWN

    val appName: String

    val appVersion: String

    /**
     * previousPageId and lastOid are read before recordEvent, so they hold the state from before
     * this event.
     */
    init {
        appName = PageTracker.previousPageId
        appVersion = PageTracker.lastOid
        PageTracker.recordEvent(oid, action)
    }
}
