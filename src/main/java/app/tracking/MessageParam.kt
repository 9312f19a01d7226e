/*
 * Track-category parameter that carries a plain message string.
 */
package app.tracking

class MessageParam(
    val message: String,
    type: Int
) : TrackParam(type) {

    override val category: Int get() = PARAM_CAT_TRACK
}
