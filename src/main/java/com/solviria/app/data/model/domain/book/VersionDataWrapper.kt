/*
 * Pairs a value with an integer version defaulting to zero; out T makes it covariant.
 */
package com.solviria.app.data.model.domain.book

data class VersionDataWrapper<out T>(val data: T, val version: Int = 0)
