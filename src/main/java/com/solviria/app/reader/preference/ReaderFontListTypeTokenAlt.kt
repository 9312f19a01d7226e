package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.ReaderFont

// Generic type tokens allow Moshi adapters for parameterized types such as List<Model>.
class ReaderFontListTypeTokenAlt : MoshiProvider.TypeToken<List<ReaderFont>>()
