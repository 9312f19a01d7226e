/*
 * Collects the navigator's page-count updates and calls onChange for each one, suspending until
 * the flow ends or is cancelled.
 */
package com.solviria.app.reader.page

import com.solviria.reader.nativ.navigator.NativeNavigatorFragment

/**
 * 导航 UI：observePageCountUpdates()。
 */
internal suspend fun observePageCountUpdates(nav: NativeNavigatorFragment, onChange: () -> Unit) {
                    nav.pageCountUpdates.collect(PageCountCollector(onChange))
}
