package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider

// Generic type tokens allow Moshi adapters for parameterized types such as List<Model>.
class ReaderPreferenceDataTypeToken : MoshiProvider.TypeToken<List<com.solviria.app.reader.data.model.ReaderFont>>()
