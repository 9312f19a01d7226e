/*
 * Starts the AppContainer when initialize is called; the passed context itself is not used.
 */
package com.solviria.app.di

import android.content.Context
import startup.ContextInitializer

class ContainerStartListener(private val container: AppContainer) : ContextInitializer {
    override fun initialize(context: Context) {
        container.startContainer()
    }
}
