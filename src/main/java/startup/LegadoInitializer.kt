package startup

import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider

/** Prepares the Legado text engine once per process: its paints and metrics from the reading style. */
object LegadoInitializer {
    @Volatile private var initialized = false

    fun initialize() {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            ChapterProvider.upStyle()
            initialized = true
        }
    }
}
