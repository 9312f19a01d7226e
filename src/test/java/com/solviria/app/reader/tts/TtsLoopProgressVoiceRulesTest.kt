/*
 * Tests the read-aloud rules that need no screen: whether a locator lies past a loop's bounds in
 * each loop mode, how locators are compared and which one playback resumes from, the played and
 * remaining time estimated from a character offset, how voice tags are gathered by language, and
 * when reading counts as ended. Every locator comes from `at`, so the tests can leave out the
 * chapter index or the offset and reach the cases where it is missing.
 */
package com.solviria.app.reader.tts

import app.tts.filter.aggregateVoiceTags
import app.voice2.VoiceTag
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.utils.LocaleMatcher
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/** Read-aloud rules: loop bounds and loop modes, playback time from the text offset, voice tags and language matching. */
class TtsLoopProgressVoiceRulesTest {

    /**
     * Each key is put only when its value is given, so a null argument leaves that location out
     * entirely rather than storing null.
     */
    private fun at(chapter: Number?, offset: Number?, href: String = "c.html", highlight: String? = null) = Locator(
        Url(href)!!, MediaType.TEXT,
        locations = Locator.Locations(otherLocations = buildMap {
            chapter?.let { put("chapterIndex", it) }
            offset?.let { put("charOffsetInChapter", it) }
        }),
        text = Locator.Text(highlight = highlight),
    )

    @Test
    fun sentenceLoopEndsAtItsExclusiveEndAndChapterLoopAtAnotherChapter() {
        // The end offset is exclusive: 99 lies inside and 100 lies out. A later chapter is out,
        // while an earlier chapter is not.
        val sentence = TtsLoopPlaybackBounds(TtsLoopPlaybackMode.SENTENCE, at(3, 40), at(3, 100))
        assertFalse(sentence.isOutOfBounds(at(3, 99)))
        assertTrue(sentence.isOutOfBounds(at(3, 100)))
        assertTrue(sentence.isOutOfBounds(at(4, 0)))
        assertFalse(sentence.isOutOfBounds(at(2, 500)))
        // Long values are checked just as Int values are.
        assertTrue(sentence.isOutOfBounds(at(3L, 100L)))
        // A null end never ends a paragraph loop, even nine chapters on.
        assertFalse(TtsLoopPlaybackBounds(TtsLoopPlaybackMode.PARAGRAPH, at(3, 40), null).isOutOfBounds(at(9, 0)))
        // With no chapter indexes, the bounds compare by href: a different file stays in bounds,
        // while offset 50 past an end at 10 in the same file is out.
        val withoutIndex = TtsLoopPlaybackBounds(TtsLoopPlaybackMode.SENTENCE, at(null, 0), at(null, 10, "a.html"))
        assertFalse(withoutIndex.isOutOfBounds(at(null, 50, "b.html")))
        assertTrue(withoutIndex.isOutOfBounds(at(null, 50, "a.html")))

        // A chapter loop ignores offsets, so only a change of chapter counts.
        val chapter = TtsLoopPlaybackBounds(TtsLoopPlaybackMode.CHAPTER, at(3, 0), at(3, 1))
        assertFalse(chapter.isOutOfBounds(at(3, 9999)))
        assertTrue(chapter.isOutOfBounds(at(4, 0)))
        assertFalse(TtsLoopPlaybackBounds(TtsLoopPlaybackMode.OFF, at(3, 0), at(3, 1)).isOutOfBounds(at(7, 0)))
    }

    @Test
    fun loopContinuesOnlyToAFollowingLocatorInsideTheBoundsAndResumesFromTheOldBoundaryOtherwise() = runBlocking {
        val bounds = TtsLoopPlaybackBounds(TtsLoopPlaybackMode.SENTENCE, at(1, 0), at(1, 50))
        // Here a following locator at 20, inside the bounds, gives true; one at the exclusive end
        // 50, or a null one, gives false.
        assertTrue(isFollowingLocatorOutOfBounds(bounds, at(1, 20)))
        assertFalse(isFollowingLocatorOutOfBounds(bounds, at(1, 50)))
        assertFalse(isFollowingLocatorOutOfBounds(bounds, null))
        assertFalse(isResumeWithinLoopBounds(TtsLoopPlaybackMode.OFF, bounds, at(1, 60)))
        // Highlight text and Int against Long are not treated as differences.
        assertTrue(isSameLocator(at(1, 5, highlight = "x"), at(1L, 5L, highlight = "y")))
        assertTrue(isSameLocator(at(null, null, highlight = " "), at(null, null)))
        // When the lambda gives null, the second locator is used; otherwise the lambda's locator
        // is used. With both locators null, the result is null even though the lambda offers one.
        assertEquals(at(2, 0), resolveLoopPolicyResumeLocator(at(1, 9), at(2, 0)) { null })
        assertEquals(at(1, 10), resolveLoopPolicyResumeLocator(at(1, 9), at(2, 0)) { at(1, 10) })
        assertNull(resolveLoopPolicyResumeLocator(null, null) { at(1, 10) })
        assertEquals(TtsLoopPlaybackMode.PARAGRAPH, TtsLoopPlaybackMode.fromName("PARAGRAPH"))
        // Names match case-sensitively, and an unknown name gives OFF.
        assertEquals(TtsLoopPlaybackMode.OFF, TtsLoopPlaybackMode.fromName("paragraph"))
    }

    @Test
    fun playedAndRemainingTimeFollowTheOffsetAtFiveCharsASecondTimesSpeed() {
        // 100 characters at 5 a second take 20 s. An offset of 250 is clamped to 100, so all 20
        // 000 ms are played.
        assertEquals(PlaybackTimeCalculator.Result(20_000, 0, 20_000), PlaybackTimeCalculator.calculate(100, 250, 1.0))
        // At speed 2 the total is 10 s, and a negative offset counts as 0.
        assertEquals(PlaybackTimeCalculator.Result(0, 10_000, 10_000), PlaybackTimeCalculator.calculate(100, -5, 2.0))
        // 20 characters take 4 s, which leaves 16 s.
        assertEquals(PlaybackTimeCalculator.Result(4_000, 16_000, 20_000), PlaybackTimeCalculator.calculate(100, 20, 1.0))
        assertEquals(100_000L, PlaybackTimeCalculator.calculate(10, 10, 0.0)!!.playedMillis)
        // Zero characters give no result.
        assertNull(PlaybackTimeCalculator.calculate(0, 0, 1.0))
    }

    private fun voice(lang: String, scene: List<VoiceTag> = emptyList(), texture: List<VoiceTag> = emptyList()) =
        VoiceItem.RemoteVoiceItem(RemoteVoice("v", "e", gender = "female", lang = lang, isRecommend = false, dialect = null, sceneTags = scene, textureTags = texture))

    @Test
    fun voiceTagsAreCollectedOncePerIdFromVoicesOfTheChosenLanguage() {
        val story = VoiceTag(1, "story")
        val voices = listOf(
            voice("en-US", scene = listOf(story), texture = listOf(VoiceTag(9, "warm"))),
            voice("EN-GB", scene = listOf(VoiceTag(1, "story again"), VoiceTag(2, "news"))),
            voice("fr-FR", scene = listOf(VoiceTag(3, "poem"))),
        )
        // Language matching ignores case (EN-GB matches). Tag id 1 is kept once, as the first tag
        // seen, "story".
        val english = aggregateVoiceTags(voices, Locale.ENGLISH)
        assertEquals(listOf(story, VoiceTag(2, "news")), english.sceneTags)
        assertEquals(listOf(VoiceTag(9, "warm")), english.textureTags)
        // A null locale takes the voices of every language.
        assertEquals(listOf(1L, 2L, 3L), aggregateVoiceTags(voices, null).sceneTags.map { it.tagId })
        assertTrue(LocaleMatcher.matchesLocale(Locale("zh", "CN"), Locale("en"), "中文"))
        assertFalse(LocaleMatcher.matchesLocale(Locale("zh"), Locale("en"), "ZH"))
        assertFalse(LocaleMatcher.matchesLocale(null, Locale("en"), "en"))
    }

    @Test
    fun readingEndsOnlyAtFullProgressionOnTheLastChapter() {
        assertFalse(isAtEnd(3, 0.4, 9, 1, 5))
        // A null progression is not the end.
        assertFalse(isAtEnd(3, null, 9, 5, 5))
        assertTrue(isAtEnd(9, 1.0, 9, 5, 5))
    }
}
