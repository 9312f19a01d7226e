package lifecycle

/**
 * Work run by AppLifecycleManager when the whole app moves between foreground and background.
 */
interface LifecycleTask {

    /**
     * @param isFirstForeground true only for the first foreground of this process
     */
    fun handleForeground(isFirstForeground: Boolean)

    fun handleBackground()
}
