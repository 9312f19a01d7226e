/*
 * Builds the voice-cloning screens' view models for ViewModelProvider, choosing one by the
 * requested class and giving each the application context and ValneTroDataSource passed in at
 * construction. ValneTroFlowViewModel is built from the repository alone. Most other models also
 * take a ValneTroFlowViewModel read from extra, so that flow instance has to exist before the
 * factory is asked for them. MyVoicesViewModel, like the flow model, never reads extra, and a
 * class that no branch accepts ends in IllegalArgumentException.
 */
package valnetro.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroDataSource
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.cloning.VoiceCloningViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.mediafile.pick.MediaFilePickViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.mediafile.MediaFilePreviewViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.voicesample.VoiceSamplePreviewViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.record.VoiceSampleRecordViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice.SaveCloneVoiceViewModel
import com.solviria.feature.valnetro.impl.page.myvoice.MyVoicesViewModel
import feature.valnetro.ui.ValneTroFlowChildViewModel
import feature.valnetro.ValneTroResultPresenter

/**
 * The unchecked warning comes from the single cast of the when result to T at the end of create;
 * each branch builds the class that its own isAssignableFrom test accepted.
 */
@Suppress("UNCHECKED_CAST")
class ValneTroViewModelFactory(
    private val extra: Any?,
    private val appContext: Context,
    private val valneTroRepository: ValneTroDataSource
) : ViewModelProvider.Factory {

    /**
     * Branches are tried top to bottom and the first passing test wins. isAssignableFrom is true
     * when modelClass is the named class or one of its supertypes, so a request for a broad type
     * gets whichever matching branch comes first. For example,
     * create(VoiceCloningViewModel::class.java) with extra null reaches a branch whose cast yields
     * null and throws IllegalStateException with a message ending in "but was null".
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            modelClass.isAssignableFrom(ValneTroFlowViewModel::class.java) ->
                ValneTroFlowViewModel(valneTroRepository)

            // Every branch from here down to MediaFilePickViewModel needs extra to be a
            // ValneTroFlowViewModel. A null or other value fails fast with IllegalStateException
            // instead of building a model with no flow.
            modelClass.isAssignableFrom(ValneTroFlowChildViewModel::class.java) -> {
                // The as? cast turns both a null extra and a value of another type into null, so
                // one elvis throw covers both cases; the message prints the real runtime class
                // name, or null.
                val flow = extra as? ValneTroFlowViewModel
                    ?: throw IllegalStateException(
                        "Expected extra of type ${ValneTroFlowViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                    )
                ValneTroFlowChildViewModel(flow)
            }

            modelClass.isAssignableFrom(VoiceSampleRecordViewModel::class.java) -> {
                val flow = extra as? ValneTroFlowViewModel
                    ?: throw IllegalStateException(
                        "Expected extra of type ${ValneTroFlowViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                    )
                // Arguments go in the order flow, context, repository, the same shape used by the
                // preview, cloning, save and pick models below.
                VoiceSampleRecordViewModel(flow, appContext, valneTroRepository)
            }

            modelClass.isAssignableFrom(VoiceSamplePreviewViewModel::class.java) -> {
                val flow = extra as? ValneTroFlowViewModel
                    ?: throw IllegalStateException(
                        "Expected extra of type ${ValneTroFlowViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                    )
                VoiceSamplePreviewViewModel(flow, appContext, valneTroRepository)
            }

            modelClass.isAssignableFrom(MediaFilePreviewViewModel::class.java) -> {
                val flow = extra as? ValneTroFlowViewModel
                    ?: throw IllegalStateException(
                        "Expected extra of type ${ValneTroFlowViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                    )
                MediaFilePreviewViewModel(flow, appContext, valneTroRepository)
            }

            modelClass.isAssignableFrom(VoiceCloningViewModel::class.java) -> {
                val flow = extra as? ValneTroFlowViewModel
                    ?: throw IllegalStateException(
                        "Expected extra of type ${ValneTroFlowViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                    )
                VoiceCloningViewModel(flow, appContext, valneTroRepository)
            }

            modelClass.isAssignableFrom(SaveCloneVoiceViewModel::class.java) -> {
                val flow = extra as? ValneTroFlowViewModel
                    ?: throw IllegalStateException(
                        "Expected extra of type ${ValneTroFlowViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                    )
                SaveCloneVoiceViewModel(flow, appContext, valneTroRepository)
            }

            // ValneTroResultPresenter gets only the flow, with no context or repository, the
            // same as ValneTroFlowChildViewModel.
            modelClass.isAssignableFrom(ValneTroResultPresenter::class.java) -> {
                val flow = extra as? ValneTroFlowViewModel
                    ?: throw IllegalStateException(
                        "Expected extra of type ${ValneTroFlowViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                    )
                ValneTroResultPresenter(flow)
            }

            modelClass.isAssignableFrom(MediaFilePickViewModel::class.java) -> {
                val flow = extra as? ValneTroFlowViewModel
                    ?: throw IllegalStateException(
                        "Expected extra of type ${ValneTroFlowViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                    )
                MediaFilePickViewModel(flow, appContext, valneTroRepository)
            }

            // This branch reads neither extra nor any flow, so it works even when extra is null;
            // only appContext and the repository reach MyVoicesViewModel.
            modelClass.isAssignableFrom(MyVoicesViewModel::class.java) ->
                MyVoicesViewModel(appContext, valneTroRepository)

            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        } as T
    }
}
