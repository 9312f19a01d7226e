/*
 * Supplies the domain manager's base URL as a function, read on every call.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.manager.DomainManager

internal class DomainBaseUrlProvider(
    private val domainManager: DomainManager
) : () -> String {
    override operator fun invoke(): String = domainManager.baseUrl
}
