package model

/** A list row that selection mode can toggle (BaseListAdapter keeps the selected ones). */
interface SelectableItem {
    var isSelected: Boolean
}
