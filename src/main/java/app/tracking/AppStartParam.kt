/*
 * Tracking parameter for app start, filed under the crash category.
 */
package app.tracking

class AppStartParam(type: Int) : TrackParam(type) {

    override val category: Int get() = PARAM_CAT_CRASH
}
