package com.solviria.app.reader.tts.chunk.feed

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType

/**
 * What an SSML feed needs to ask the multi-role service for SSML: the book, its language and the
 * voice plan the user selected for it (SsmlModeResolver builds it).
 */
data class SsmlContext(
    val bookId: String,
    val language: String,
    val selectedType: MultiRolePlanType,
    val selectedId: String
)
