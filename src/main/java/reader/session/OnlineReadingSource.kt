/*
 * Reader state for books read online. On top of the publication, start location and optional TTS
 * data held by TtsReadingSource, it records the BookFormat. Its footnote mode, file path and
 * chapter source all have defaults, so callers may leave them out.
 */
package reader.session

import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.reader.nativ.online.OnlineBookSource
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class OnlineReadingSource(
    publication: Publication,
    initialLocation: Locator?,
    ttsInitData: TtsInitData?,
    private val mediaServiceFacade: MediaServiceFacade?,
    val bookFormat: BookFormat,
    /**
     * 脚注强制模式，默认为 "AUTO"。
     */
    val footnoteForceMode: String = "AUTO",
    /**
     * 书籍文件路径。
     */
    val bookFilePath: String? = null,
    /**
     * 在线章节来源。
     */
    val onlineChapterSource: OnlineBookSource? = null
) : TtsReadingSource(publication, initialLocation, ttsInitData)
