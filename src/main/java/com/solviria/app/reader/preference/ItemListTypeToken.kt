/*
 * Supplies the List<ErrorItem> type to MoshiProvider through a TypeToken subclass.
 */
package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider
import app.network.api.ErrorItem

class ItemListTypeToken : MoshiProvider.TypeToken<List<ErrorItem>>()
