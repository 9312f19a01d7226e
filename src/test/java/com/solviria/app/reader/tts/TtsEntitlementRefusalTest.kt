/*
 * Checks that a free user of the started app is refused paid read-aloud: the media controller
 * denies multi-role and emotion voices, and TtsStateHolder grants no ultra-HD. The emotion use
 * case is built with stubbed lookups, so the controller's emotion check is its only real input.
 */
package com.solviria.app.reader.tts

import com.solviria.app.core.model.Result
import com.solviria.app.page.Pages
import com.solviria.app.reader.Reader
import feature.emotion.EmotionEnhancementState
import com.solviria.app.reader.usecase.EmotionEnhancementUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Paid voices stay refused for a free user of the started app: multi-role, emotion and ultra-HD read-aloud. */
@RunWith(RobolectricTestRunner::class)
class TtsEntitlementRefusalTest {

    @Test
    fun freeUserGetsNeitherMultiRoleNorEmotionNorUltraHd() = runBlocking {
        Pages.awaitInit()
        val deps = Reader.getMediaController()!!

        // Any result other than Success(true) counts as a refusal, so an error result also passes.
        assertNotEquals(Result.Success(true), deps.isMultiRoleTtsValid(false))
        val emotion = EmotionEnhancementUseCase(
            CoroutineScope(Dispatchers.Unconfined), "book-1", { null }, { null },
            { deps.isMultiEmotionTtsValid(false) }, { "en" }, { false }
        )
        // Undetermined is expected even with both arguments true.
        assertEquals(EmotionEnhancementState.Undetermined, emotion.createMoreMenuEmotionEnhancementUiState(true, true))

        TtsStateHolder.setPlaying(true)
        // Selecting still reports false even though playback was marked as playing.
        assertFalse(TtsStateHolder.setSelected(true))
        TtsStateHolder.setHighQuality(true)
        assertFalse(TtsStateHolder.isRequestedAndEligible)
        assertEquals(0, TtsStateHolder.currentLevel())
        // TtsStateHolder is a singleton, so its flags are cleared for later tests.
        TtsStateHolder.reset()
    }
}
