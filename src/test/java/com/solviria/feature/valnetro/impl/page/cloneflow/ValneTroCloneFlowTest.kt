/*
 * Tests the clone flow's view models and repository without a real backend. fake() builds a
 * java.lang.reflect.Proxy for any interface and answers toString, hashCode and equals itself. It
 * records every other called method name in calls, so tests can check which data-source methods
 * ran. source() layers test-specific answers over defaults that keep the view models supplied with
 * flows, lists and a file. Flow tests step ValneTroFlowViewModel with goToNextStep and
 * goToPrevStep and read the current step type. Pick and record tests put a child view model on
 * that flow and check its toasts, recreate events and the step it leaves.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow

import android.net.Uri
import app.image.source.ToastMessage
import app.valnetro.flow.CloneStep
import app.valnetro.flow.ValneTroFlowState
import app.voice.RecordUiState
import audio.AudioFileManager
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.UriMetadata
import com.solviria.app.resource.R
import com.solviria.feature.valnetro.api.ValneTroFlowEntry
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.impl.data.datasource.local.clone.CloneSampleDataSource
import com.solviria.feature.valnetro.impl.data.datasource.remote.clone.CloneVoiceRemoteDataSource
import com.solviria.feature.valnetro.impl.data.model.domain.MediaFileType
import com.solviria.feature.valnetro.impl.data.model.domain.SampleLanguage
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroDataSource
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroRepository
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.mediafile.pick.MediaFilePickViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.record.VoiceSampleRecordViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.presentation.ValneTroStepType
import com.solviria.app.core.handler.upload.ChunkedUploadManager
import com.solviria.mid.commonbiz.upload.CommonFileUploadDelegate
import com.solviria.mid.commonbiz.upload.UploadFacade
import com.solviria.mid.commonbiz.upload.data.datasource.remote.file.CommonFileRemoteSource
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import valnetro.model.CloneVoiceEntity
import com.solviria.feature.valnetro.data.datasource.local.db.ValneTroDataSource as ValneTroDbDataSource

/** Voice cloning: step order of the flows, the sample checks of the pick and record steps, the clone limit. */
@RunWith(RobolectricTestRunner::class)
class ValneTroCloneFlowTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shared by every fake made in one test, so a check on it covers all data sources that test
     * built.
     */
    private val calls = mutableListOf<String>()

    /**
     * args is null for methods without parameters and becomes an empty array. A null answer for a
     * method with a primitive return type makes the proxy call throw.
     */
    private inline fun <reified T> fake(crossinline answer: (String, Array<out Any?>) -> Any? = { _, _ -> null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, m, a ->
            when (m.name) {
                "toString" -> "fake"
                "hashCode" -> 0
                "equals" -> proxy === a?.get(0)
                else -> { calls += m.name; answer(m.name, a ?: emptyArray()) }
            }
        } as T

    /**
     * The test's answer wins. The defaults apply only when it returns null, so a test cannot make
     * these methods return null.
     */
    private fun source(answer: (String, Array<out Any?>) -> Any? = { _, _ -> null }): ValneTroDataSource = fake { name, args ->
        answer(name, args) ?: when (name) {
            "observeCloneVoices" -> MutableStateFlow(emptyList<Any>())
            "observeAmplitude" -> emptyFlow<Float>()
            "getSampleLanguages" -> emptyList<Any>()
            "getRecordingFile" -> File(app.cacheDir, "none.wav")
            else -> null
        }
    }

    /**
     * Null when the flow has no state yet.
     */
    private fun ValneTroFlowViewModel.step() = flowState.value?.currentStep?.stepType

    @Test
    fun recordFlowGoesIntroRecordPreviewCloningSaveAndEndsAtSave() {
        val flow = ValneTroFlowViewModel(source())
        flow.startFlow(ValneTroFlowEntry.VoiceSampleRecord)
        val seen = mutableListOf(flow.step())
        // Four advances from the entry step give the five steps listed below.
        repeat(4) { flow.goToNextStep(); seen += flow.step() }
        assertEquals(
            listOf(ValneTroStepType.Intro, ValneTroStepType.VoiceSampleRecord, ValneTroStepType.VoiceSamplePreview,
                ValneTroStepType.Cloning, ValneTroStepType.SaveCloneVoice),
            seen
        )
        var ended = false
        // Advancing from the last step calls the end callback and leaves the step where it was.
        flow.goToNextStep { ended = true }
        assertTrue(ended)
        assertEquals(ValneTroStepType.SaveCloneVoice, flow.step())
    }

    @Test
    fun uploadFlowStartsAtPickAndGoingBackFromItEndsTheFlow() {
        val flow = ValneTroFlowViewModel(source())
        flow.startFlow(ValneTroFlowEntry.MediaFileUpload)
        assertEquals(ValneTroStepType.MediaFilePick, flow.step())
        flow.goToNextStep()
        // Going back from the step after pick returns to pick.
        flow.goToPrevStep()
        assertEquals(ValneTroStepType.MediaFilePick, flow.step())
        // After a back move the state records that the flow did not move forward.
        assertFalse(flow.flowState.value!!.isGoToNextStep)
        assertNull(flow.getRecreateActivityEvent().value)
        flow.goToPrevStep()
        // Going back from the first step fires the recreate-activity event instead of changing
        // step.
        assertNotNull(flow.getRecreateActivityEvent().value)
    }

    @Test
    fun failedCloneLeavesTheStepListAndNextDoesNothing() {
        val flow = ValneTroFlowViewModel(source())
        flow.startFlow(ValneTroFlowEntry.VoiceSampleRecord)
        // The failed step sits outside the normal step list. Next neither moves on nor calls the
        // end callback.
        flow.jumpToCloneFailedStep()
        assertEquals(ValneTroStepType.CloneFailed, flow.step())
        var ended = false
        flow.goToNextStep { ended = true }
        assertFalse(ended)
        assertEquals(ValneTroStepType.CloneFailed, flow.step())
    }

    @Test
    fun cloningStepHasNoNumberAndIsNotCounted() {
        val recording = ValneTroFlowState(ValneTroFlowEntry.VoiceSampleRecord, CloneStep.CloningStep)
        // The cloning step has index -1, and the record flow shows a count of 4 although it has
        // five steps.
        assertEquals(-1, recording.currentStepIndex)
        assertEquals(4, recording.displayedStepCount)
        assertEquals(3, ValneTroFlowState(ValneTroFlowEntry.MediaFileUpload, CloneStep.SaveCloneVoiceStep).currentStepIndex)
    }

    @Test
    fun unknownInitialVoiceEndsTheFlowWithoutStartingIt() {
        val flow = ValneTroFlowViewModel(source())
        // The fake's getCloneVoice answers null, so the voice id finds no voice.
        flow.initFlow(ValneTroParams(ValneTroFlowEntry.SaveCloneVoice, initVoiceId = "gone"))
        // Runs the queued main-looper work, so the lookup finishes before the asserts.
        ShadowLooper.idleMainLooper()
        assertTrue("getCloneVoice" in calls)
        assertNull(flow.flowState.value)
        // With no voice found, no flow state is set and the activity is asked to recreate.
        assertNotNull(flow.getRecreateActivityEvent().value)
    }

    private fun pick(meta: UriMetadata, created: Result<String?> = Result.Success("/data/trim.m4a")): Pair<ValneTroFlowViewModel, MediaFilePickViewModel> {
        // Only metadata reading and task creation get set answers; everything else uses source()'s
        // defaults.
        val repo = source { name, _ ->
            when (name) { "readAudioMetadata" -> meta; "createCloneTask" -> created; else -> null }
        }
        val flow = ValneTroFlowViewModel(repo)
        flow.startFlow(ValneTroFlowEntry.MediaFileUpload)
        val vm = MediaFilePickViewModel(flow, app, repo)
        // The content Uri is never opened itself; its metadata comes from the fake.
        vm.handleSelectFile(app, Uri.parse("content://media/voice"))
        ShadowLooper.idleMainLooper()
        return flow to vm
    }

    @Test
    fun pickedFileUpTo20MiBWithSupportedExtensionBecomesTheSample() {
        // Exactly 20 MiB (20,971,520 bytes) passes the size check. An upper-case MP3 extension
        // with a generic MIME type is also accepted.
        val (flow, _) = pick(UriMetadata(fileName = "voice", extension = "MP3", mimeType = "application/octet-stream", size = 20L * 1024 * 1024))
        assertEquals("/data/trim.m4a", flow.uiState.value.sampleAudioPath)
        // The display name joins name and extension with a dot, keeping the extension's case.
        assertEquals("voice.MP3", flow.uiState.value.fileNameWithExt)
        assertEquals(ValneTroStepType.MediaFilePreview, flow.step())
    }

    @Test
    fun oversizeOrUnsupportedFileIsRefusedBeforeAnyTaskIsCreated() {
        // One byte over 20 MiB is refused with a text toast that mentions 20, plus a recreate
        // event.
        val (_, big) = pick(UriMetadata(fileName = "v", extension = "mp3", mimeType = "audio/mpeg", size = 20L * 1024 * 1024 + 1))
        assertTrue((big.getToastMessage().value as ToastMessage.StringMessage).message.contains("20"))
        assertNotNull(big.getRecreateActivityEvent().value)
        val (_, txt) = pick(UriMetadata(fileName = "v", extension = "txt", mimeType = "text/plain", size = 10))
        assertEquals(ToastMessage.ResourceMessage(R.string.str_media_file_pick__pick_file_not_supported_tip), txt.getToastMessage().value)
        // calls spans both picks above, so neither file reached task creation.
        assertFalse("createCloneTask" in calls)
    }

    @Test
    fun failedImportEndsTheFlowOnPickStep() {
        // Task creation returns an error, standing for an import that failed after the file passed
        // its checks.
        val (flow, vm) = pick(UriMetadata(fileName = "v", extension = "wav", mimeType = "audio/wav", size = 10), Result.Error(IllegalStateException()))
        assertEquals(ToastMessage.ResourceMessage(R.string.str_media_file_pick__import_file_failed), vm.getToastMessage().value)
        assertEquals(ValneTroStepType.MediaFilePick, flow.step())
        assertNotNull(vm.getRecreateActivityEvent().value)
    }

    @Test
    fun mimeTypeParametersAreIgnoredWhenCheckingFormat() {
        // The type check ignores case and any parameters after the semicolon.
        assertTrue(MediaFileType.isSupportedMimeTypes("Audio/WAV; codecs=1"))
        assertFalse(MediaFileType.isSupportedMimeTypes("audio/ogg"))
    }

    @Test
    fun recordingCannotBeStoppedBeforeTheTenSecondMinimum() {
        val flow = ValneTroFlowViewModel(source())
        flow.startFlow(ValneTroFlowEntry.VoiceSampleRecord)
        // Moves from the intro to the record step before the record view model is made.
        flow.goToNextStep()
        val vm = VoiceSampleRecordViewModel(flow, app, source())
        // The first tap starts a countdown. A second tap right away comes before ten seconds, so
        // it only shows a toast that mentions 10.
        vm.handleClickRecordBtn()
        assertTrue(vm.recordStateFlow.value is RecordUiState.Countdown)
        vm.handleClickRecordBtn()
        assertTrue((vm.getToastMessage().value as ToastMessage.StringMessage).message.contains("10"))
        assertTrue(vm.recordStateFlow.value is RecordUiState.Countdown)
        assertFalse("stopRecording" in calls)
        assertEquals(ValneTroStepType.VoiceSampleRecord, flow.step())
    }

    @Test
    fun recorderThatFailsToStartReturnsToIdleOnTheRecordStep() {
        val flow = ValneTroFlowViewModel(source())
        flow.startFlow(ValneTroFlowEntry.VoiceSampleRecord)
        flow.goToNextStep()
        val vm = VoiceSampleRecordViewModel(flow, app, source { name, _ ->
            if (name == "startRecording") throw IllegalStateException("no mic") else null
        })
        vm.handleClickRecordBtn()
        assertEquals(RecordUiState.Idle, vm.recordStateFlow.value)
        // On that failure the view model still calls stopRecording and goes back to Idle.
        assertTrue("stopRecording" in calls)
        assertEquals(ValneTroStepType.VoiceSampleRecord, flow.step())
    }

    @Test
    fun recorderThatFailsToStartStartsNoCountdown() {
        val flow = ValneTroFlowViewModel(source())
        flow.startFlow(ValneTroFlowEntry.VoiceSampleRecord)
        flow.goToNextStep()
        val vm = VoiceSampleRecordViewModel(flow, app, source { name, _ ->
            if (name == "startRecording") throw IllegalStateException("no mic") else null
        })
        vm.handleClickRecordBtn()
        // The timer ticks every 30 ms; none may run for a recording that never started.
        Thread.sleep(300)
        assertEquals(RecordUiState.Idle, vm.recordStateFlow.value)
    }

    @Test
    fun sampleTextKeepsItsLastSentenceWithoutAFinalMark() {
        // The default language and its sample text come from the fake; the text is split into
        // sentences for display.
        val vm = VoiceSampleRecordViewModel(ValneTroFlowViewModel(source()), app, source { name, _ ->
            when (name) {
                "getDefaultSampleLanguage" -> SampleLanguage("en-US", "English")
                "getSampleText" -> "Read this aloud. Then read this last line"
                else -> null
            }
        })
        // Lets the text load posted to the main looper finish.
        ShadowLooper.idleMainLooper()
        assertEquals(
            listOf("Read this aloud.", "Then read this last line"),
            vm.languageSelectItemsFlow.value.map { it.text }
        )
    }

    @Test
    fun cloneLimitComparesStoredVoicesWithTheMaximum() {
        // Two stored voices, both with status 1.
        val rows = MutableStateFlow(listOf("a", "b").map { CloneVoiceEntity(it, null, null, null, null, null, 1, null, null) })
        val db = fake<ValneTroDbDataSource> { name, _ ->
            when (name) { "observeAllCloneVoices" -> rows; "getAll" -> emptyList<Any>(); else -> null }
        }
        val repo = ValneTroRepository(
            app, CoroutineScope(Dispatchers.Unconfined), MutableStateFlow(null), fake<AudioFileManager>(),
            fake<CloneSampleDataSource> { _, _ -> emptyMap<String, Any>() },
            UploadFacade(ChunkedUploadManager(), CommonFileUploadDelegate(CommonFileRemoteSource(fake()))),
            fake<CloneVoiceRemoteDataSource>(), db, { true }, { "" }
        )
        // Two stored voices are below a maximum of 3, so a clone is allowed; against 2 they have
        // reached the maximum and it is refused.
        assertTrue(repo.canCreateCloneVoice(3))
        assertFalse(repo.canCreateCloneVoice(2))
    }
}
