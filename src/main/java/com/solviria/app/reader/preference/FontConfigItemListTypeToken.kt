/*
 * Names the type List<FontConfigItem?>? by subclassing MoshiProvider.TypeToken with it.
 */
package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider.TypeToken
import com.solviria.app.reader.data.model.network.response.FontConfigItem

class FontConfigItemListTypeToken : TypeToken<List<FontConfigItem?>?>()
