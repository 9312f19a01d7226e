package app.keys

/** Whether this language code (BCP 47 or with '_', any case) is Chinese: "zh", "zh-CN", "zh_Hant"... */
fun String.isChinese(): Boolean = lowercase().let { it == "zh" || it.startsWith("zh-") || it.startsWith("zh_") }
