package com.solviria.app.moduleaccessor.reader

import app.raldevan.RaldeVanTaskParseRules
import com.solviria.app.core.utils.MoshiProvider

/**
 * Helper class to get TypeToken for RaldeVanTaskParseRules
 */
class PreparedPayloadHolder : MoshiProvider.TypeToken<RaldeVanTaskParseRules>()
