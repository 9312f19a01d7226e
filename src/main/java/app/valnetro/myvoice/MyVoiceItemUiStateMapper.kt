/*
 * Maps a CloneVoice to its list item UI state. It passes three lambdas to toMyVoiceItemUiState,
 * and each lambda forwards to the injected delegate: info, then delete, then menu. The lambdas are
 * positional, so swapping their order would wire item actions to the wrong delegate method.
 */
package app.valnetro.myvoice

import androidx.lifecycle.findViewTreeLifecycleOwner
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.MyVoiceItemUiState
import com.solviria.feature.valnetro.api.model.toMyVoiceItemUiState

class MyVoiceItemUiStateMapper(private val actionDelegate: MyVoiceItemActionDelegate) {
    fun createUiState(voice: CloneVoice): MyVoiceItemUiState {
        return voice.toMyVoiceItemUiState(
            { context, cloneVoice -> actionDelegate.showVoiceInfo(context, cloneVoice) },
            { cloneVoice -> actionDelegate.confirmDeleteVoice(cloneVoice) },
            { anchor, cloneVoice ->
                val lifecycleOwner = anchor.findViewTreeLifecycleOwner()
                // If neither the anchor nor any ancestor has a view tree lifecycle owner, no menu
                // is shown.
                if (lifecycleOwner != null) {
                    actionDelegate.showVoiceMenu(anchor, lifecycleOwner, cloneVoice)
                }
            },
        )
    }
}
