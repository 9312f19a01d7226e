/*
 * Launches three collectors as separate coroutines so none blocks another; cancelling scope stops
 * all three.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun VisualReaderFragment.initListenReadSync(scope: CoroutineScope) {
    scope.launch { collectNavigationEvents() }
    scope.launch { collectChunkNavigation() }
    scope.launch { collectToastFlag() }
}
