/*
 * Lists nine languages. Unlike the other enums here, it has no Serializable annotation.
 */
package com.solviria.app.reader.page.uistate

enum class TtsPreviewLanguage { SIMPLIFIED_CHINESE, ENGLISH, TRADITIONAL_CHINESE, JAPANESE, KOREAN, SPANISH, FRENCH, HINDI, RUSSIAN }
