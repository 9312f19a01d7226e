/*
 * Suspends indefinitely, collecting Reader analytics events into ReaderLogCollector until it is
 * cancelled.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.reader.Reader

internal class ReaderLogLoop {
    suspend fun run(): Nothing = Reader.analyticsFlowPublic.collect(ReaderLogCollector)
}
