package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider

// Mutable map type keeps the value type argument free of wildcards.
class MutableStringMapTypeToken : MoshiProvider.TypeToken<MutableMap<String, String>>()
