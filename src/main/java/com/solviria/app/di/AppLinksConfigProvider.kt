/*
 * Supplies the container's current links config each time it is invoked as a function.
 */
package com.solviria.app.di

import app.links.AppLinksConfig

class AppLinksConfigProvider(private val receiver: AppContainer) : () -> AppLinksConfig {
    override operator fun invoke(): AppLinksConfig = receiver.appLinksConfig
}
