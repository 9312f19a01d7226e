/*
 * Names the non-null type List<ReaderFont> by subclassing MoshiProvider.TypeToken.
 */
package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider.TypeToken
import com.solviria.app.reader.data.model.ReaderFont

class ReaderFontListTypeToken2 : TypeToken<List<ReaderFont>>()
