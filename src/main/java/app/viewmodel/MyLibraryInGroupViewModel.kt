package app.viewmodel

import android.content.Context
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.tts.ITtsRepository
import com.solviria.app.moduleaccessor.reader.ReaderLauncher

/**
 * View model of MyLibraryInGroupActivity. It holds the app context and the book, config and TTS
 * repositories together with the reader launcher.
 */
class MyLibraryInGroupViewModel(
    private val appContext: Context,
    private val bookRepository    : IBookRepository,
    private val readerModuleAccessor   : ReaderLauncher,
    private val appConfigRepository: AppConfigRepository,
    private val ttsRepository: ITtsRepository,
) : BaseViewModel()
