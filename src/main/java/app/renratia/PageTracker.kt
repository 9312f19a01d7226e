package app.renratia

import com.zenvivo.event_capture_api.event.Action

/**
 * 页面级状态追踪器，记录最近一次事件 OID 和页面切换信息。
 */
object PageTracker {

    /** 最近一次上报事件的 OID */
    var lastOid: String = ""
        private set

    /** 前一个页面 ID，页面切换时更新 */
    var previousPageId: String = ""
        private set

    /** 当前页面 ID，页面切换时更新 */
    private var currentPageId: String = ""

    /**
     * 记录一次事件，判断是否进入新页面。
     * 页面切换条件：OID 段数等于 3 且 action 为 [Action.SHOW]。
     */
    @Synchronized
    fun recordEvent(oid: String, action: Action) {
        lastOid = oid
        // Only a SHOW whose OID has exactly three "_" segments counts as a page switch: "a_b_c"
        // qualifies, "a_b" or "a_b_c_d" only update lastOid.
        if (action == Action.SHOW && oid.split("_").size == 3) {
            previousPageId = currentPageId
            currentPageId = oid
        }
    }
}
