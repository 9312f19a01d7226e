/*
 * Pairs an integer version with a list of BookPref entries.
 */
package com.solviria.app.data.model.pref

data class ExampleBooksResponse(
    val version: Int,
    val data: List<BookPref>
)
