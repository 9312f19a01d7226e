package model

/** A list row that says whether it may be dragged or swiped (BaseListAdapter's touch helper). */
interface SwipeableItem {
    val isSwipeable: Boolean
}
