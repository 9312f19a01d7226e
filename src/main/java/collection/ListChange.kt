/*
 * Describes a list change as new items, IDs of removed items, a full clear, or updated items.
 */
package collection

sealed class ListChange <T> {
    data class Added <T>(val items : List<T>) : ListChange<T>()
    data class Removed <T>(val ids : List<String>) : ListChange<T>()
    class Cleared <T> : ListChange<T>()
    data class Updated <T>(val items : List<T>) : ListChange<T>()
}
