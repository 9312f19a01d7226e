package collector

/** Told when the app goes to the foreground (true) or the background (false). */
interface AppStateListener {
    fun onStateChanged(isFront: Boolean)
}
