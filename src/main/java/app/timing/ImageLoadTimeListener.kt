package app.timing

// Callback interface reporting image loading time
fun interface ImageLoadTimeListener {
    /**
     * Receives the milliseconds between submit and final image set.
     */
    fun onFinalImageTime(ms: Long)
}
