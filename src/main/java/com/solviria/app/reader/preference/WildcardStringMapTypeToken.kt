/*
 * Type token for Map<String, String?>, giving Moshi the nullable value type.
 */
package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider

class WildcardStringMapTypeToken : MoshiProvider.TypeToken<Map<String, String?>>()
