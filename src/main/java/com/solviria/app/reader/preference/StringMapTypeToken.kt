/*
 * Supplies the Map<String, String> type to MoshiProvider through a TypeToken subclass.
 */
package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider

class StringMapTypeToken : MoshiProvider.TypeToken<Map<String, String>>()
