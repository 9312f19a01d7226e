package app.ui.adapter

import com.synerel.list.view.SwipeMenuView

/** Hears a swipe menu open or close. */
interface SwipeListener {
    fun onOpen(view: SwipeMenuView)
    fun onClose()
}
