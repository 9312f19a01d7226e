/*
 * Supplies the optional default parameter map as the config's ParamsProvider.
 */
package com.solviria.app.core.cbas

import tracking2.InternalAPI
import tracking2.ParamsProvider

@OptIn(InternalAPI::class)
class DefaultParams(override val defaultParams: Map<String, Any>?) : ParamsProvider
