package org.readium.adapter.txtlegado.navigator.legado.help

import android.content.Context

/** Application context of the TXT engine; set by LegadoTxtDocumentFragment when its view is created. */
lateinit var appCtx: Context
