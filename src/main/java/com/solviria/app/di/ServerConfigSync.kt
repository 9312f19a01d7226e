/*
 * Starts the server config repository's fetch from the server and ignores its return value.
 */
package com.solviria.app.di

internal suspend fun AppContainer.syncServerConfigs() {
    serverConfigRepository.getConfigsFromServer()
}
