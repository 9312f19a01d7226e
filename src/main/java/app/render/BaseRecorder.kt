/*
 * Keeps the shared recordable flag: endRecording clears it, invalidate and recycle set it again,
 * and canRecord also requires isSuspended to be false.
 */
package app.render

abstract class BaseRecorder : Recorder {
    protected var recordable = true

    override fun endRecording() {
        recordable = false
    }

    override fun canRecord(): Boolean = isRecordable() && isSuspended().not()

    open fun isRecordable(): Boolean = recordable

    open fun isSuspended(): Boolean = false

    override fun invalidate() {
        recordable = true
    }

    override fun recycle() {
        recordable = true
    }
}
