package com.solviria.app.moduleaccessor.reader

import app.raldevan.RaldeVanChapterContent
import com.solviria.app.core.utils.MoshiProvider

/**
 * Helper class to get TypeToken for RaldeVanChapterContent
 */
class PreparedBookAltHolder : MoshiProvider.TypeToken<RaldeVanChapterContent>()
