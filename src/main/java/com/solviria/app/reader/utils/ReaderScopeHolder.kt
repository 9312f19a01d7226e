/*
 * Holds a coroutine scope that is passed in at construction and kept private.
 */
package com.solviria.app.reader.utils

import kotlinx.coroutines.CoroutineScope

class ReaderScopeHolder(
    private val scope: CoroutineScope
)
