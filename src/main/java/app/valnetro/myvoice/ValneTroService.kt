/*
 * Contract for the voice cloning feature. Init, start and the clone method dialog take a Context,
 * and list screens get a ViewModel factory and an item action delegate from it. The cloned voices
 * are exposed as a StateFlow that callers can narrow with selectVoices or empty with
 * clearCloneVoices.
 */
package app.valnetro.myvoice

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.api.model.CloneVoice
import kotlinx.coroutines.flow.StateFlow

/**
 * Entry point to voice cloning; observeCloneEnabled is true while a clone flow or its dialogs are open.
 */
interface ValneTroService {
    fun observeCloneEnabled(): StateFlow<Boolean>
    /**
     * Returns a plain Int on each call, unlike the observable StateFlow members.
     */
    fun getCloneLimit(): Int
    fun initValneTro(context: Context)
    fun startValneTro(context: Context, params: ValneTroParams)
    fun showCloneMethodSelectDialog(
        lifecycleOwner: LifecycleOwner,
        context: Context,
        params: ValneTroParams,
        onCloneVoiceLimit: (() -> Unit)? = null,
    )

    fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory
    fun createActionDelegate(params: MyVoiceItemActionDelegateParams): MyVoiceItemActionDelegate
    val cloneVoices: StateFlow<List<CloneVoice>>

    fun selectVoices(voiceIds: Set<String>)
    fun clearCloneVoices()
}
