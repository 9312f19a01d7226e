/*
 * Supplies the List<FontConfigItem> type to MoshiProvider through a TypeToken subclass.
 */
package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.network.response.FontConfigItem

class FontConfigListTypeToken : MoshiProvider.TypeToken<List<FontConfigItem>>()
