/*
 * Dawn event with a name and a JSON map, tagged at creation.
 */
package app.tracking

import app.renratia.ProcessorManager

class JsonParam(
    type: Int,
    val event: String,
    val json: MutableMap<String, Any>
) : TrackParam(type) {
    init {
        val newMap = mutableMapOf<String, Any>()
        // Sets "sapp" in the caller's own map, overwriting any earlier value.
        json["sapp"] = ProcessorManager.getProcessor(type).buffer.tag
    }

    override val category: Int get() = PARAM_CAT_DAWN
}
