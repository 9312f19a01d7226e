/*
 * Init parameter, sent immediately, under the init category.
 */
package app.tracking

class InitParam(type: Int) : TrackParam(type) {

    override val category: Int get() = PARAM_CAT_INIT

    override val isImmediate: Boolean get() = true
}
