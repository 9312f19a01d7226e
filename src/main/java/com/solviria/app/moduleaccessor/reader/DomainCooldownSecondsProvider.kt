/*
 * Supplies the domain manager's cooldown in seconds as a function, read on every call.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.manager.DomainManager

internal class DomainCooldownSecondsProvider(
    private val domainManager: DomainManager
) : () -> Long {
    override operator fun invoke(): Long = domainManager.cooldownSeconds
}
