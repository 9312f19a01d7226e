package com.solviria.reader.nativ.css.override

/** Reader theme. */
enum class Theme { LIGHT, DARK, SEPIA }
