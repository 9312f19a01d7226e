/*
 * Callbacks a cloned-voice list item triggers for delete confirmation, info display and its menu;
 * the menu also needs a lifecycle owner.
 */
package app.valnetro.myvoice

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.solviria.feature.valnetro.api.model.CloneVoice

interface MyVoiceItemActionDelegate {
    fun confirmDeleteVoice(cloneVoice: CloneVoice)
    fun showVoiceInfo(context: Context, cloneVoice: CloneVoice)
    fun showVoiceMenu(anchor: View, lifecycleOwner: LifecycleOwner, cloneVoice: CloneVoice)
}
