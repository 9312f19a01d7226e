/*
 * Names the type List<ErrorItem?> by subclassing MoshiProvider.TypeToken with it.
 */
package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider.TypeToken
import app.network.api.ErrorItem

class FontConfigKeyTypeToken : TypeToken<List<ErrorItem?>>()
