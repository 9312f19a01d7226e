/*
 * Flush parameter, sent immediately, under the flush category.
 */
package app.tracking

/**
 * 即时请求
 */
class FlushParam(type: Int) : TrackParam(type) {

    override val category: Int get() = PARAM_CAT_FLUSH

    override val isImmediate: Boolean get() = true
}
