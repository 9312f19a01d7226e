/*
 * Supplies the same Map<String, String> type as StringMapTypeToken, as a separate TypeToken
 * subclass.
 */
package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider

class StringMapTypeTokenAlt : MoshiProvider.TypeToken<Map<String, String>>()
