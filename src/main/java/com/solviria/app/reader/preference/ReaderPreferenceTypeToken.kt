/*
 * Names the type Map<String, String> by subclassing MoshiProvider.TypeToken.
 */
package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider.TypeToken

class ReaderPreferenceTypeToken : TypeToken<Map<String, String>>()
