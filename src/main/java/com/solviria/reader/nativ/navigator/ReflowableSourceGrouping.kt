/*
 * Groups strings with each string as its own key, so Grouping operations tally identical strings
 * together.
 */
package com.solviria.reader.nativ.navigator

internal class ReflowableSourceGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun keyOf(element: String): String = element

    override fun sourceIterator(): Iterator<String> = source.iterator()
}
