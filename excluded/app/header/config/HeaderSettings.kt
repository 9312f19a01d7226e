/*
 * Holds header settings in one process-wide object whose fields start at fixed defaults, plus a
 * support check that is passed straight to RaldeVanChapterCacheDao. Properties with private
 * setters can be read anywhere but changed only from inside this object. Plain public vars such as
 * enabled and hidden can be written by any caller.
 */
package app.header.config

import bo.RaldeVanChapterCacheDao

object HeaderSettings {
    /**
     * Delegates on every call instead of caching, so the answer always reflects
     * RaldeVanChapterCacheDao at the time of asking.
     */
    fun isSupported(): Boolean = RaldeVanChapterCacheDao.isSupported()
    /**
     * Starts at -1, below any valid zero-based index.
     */
    private var selectedIndex: Int = -1
    var label: String = "0"
        private set
    private var mode: Int = 2
    private var alignment: Int = 2
    private var gravity: Int = 1

    var minLevel: Int = 2
        private set
    var step: Int = 1
        private set
    private var elevationLevel: Int = 2

    private var spacing: Int = 1
    private var gap: Int = 1
    var enabled: Boolean = true
    var animated: Boolean = true
        private set
    private var fadeEnabled: Boolean = true
    private var fullScreen: Boolean = true
    private var minWidth: Int = 10
    private var maxHeight: Int = 16
    private var iconSize: Int = 50
    private var borderWidth: Boolean = true

    /**
     * These start at false or zero, and their private setters mean only code inside this object
     * can change them.
     */
    var titleVisible: Boolean = false
        private set
    var titleSize: Int = 0
        private set
    var hidden: Boolean = false
    var shadowVisible: Boolean = false
        private set
    var shadowColor: Int = 0
        private set

    var translucent: Boolean = false
        private set
    var shadow: Boolean = false
        private set
    var transparent: Boolean = false
        private set
    var maxLevel: Int = 0
        private set
    var largeTitle: Boolean = false
        private set
}
