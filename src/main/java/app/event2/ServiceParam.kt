/*
 * Bundles an oid, an action, a log map and a prefix flag. Both secondary constructors fix
 * sceneType at 0, and the one without addPrefix sets it to false.
 */
package app.event2

import com.zenvivo.event_capture_api.event.Action

data class ServiceParam(
    val sceneType: Int = 0,
    val oid: String = "",
    val action: Action = Action.CLICK,
    val logMap: Map<String, Any> = LinkedHashMap(),
    val addPrefix: Boolean = false
) {
    constructor(oid: String, action: Action, logMap: Map<String, Any>) : this(0, oid, action, logMap, false)

    constructor(oid: String, action: Action, logMap: Map<String, Any>, addPrefix: Boolean) :
        this(0, oid, action, logMap, addPrefix)
}
