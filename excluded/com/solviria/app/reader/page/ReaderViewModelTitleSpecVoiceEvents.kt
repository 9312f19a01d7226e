// Other-version members moved out of pending/com/solviria/app/reader/page/ReaderViewModel.kt: nothing calls them and
// their types (titles.TitleSpec, page.Text, utils.ReaderTextUtils, voice.VoiceEvent) exist nowhere.

import com.solviria.app.reader.utils.ReaderTextUtils
import titles.TitleSpec
import com.solviria.app.reader.page.Text
import voice.VoiceEvent
    fun buildTitleSpec(): TitleSpec {
        val title = ReaderRepository.getReadingBookInfoFlow()?.value?.title ?: ""
        val subtitle = ReaderRepository.getReadingBookInfoFlow()?.value?.author ?: ""
        val textId = ReaderTextUtils.resolveTextId(subtitle)
        return TitleSpec(Text.Literal(title), Text.Reference(textId), Text.Reference(textId))
    }

    private val voiceEvents: LiveData<Event<VoiceEvent>>
    fun getVoiceEvents(): LiveData<Event<VoiceEvent>> = voiceEvents

