package com.solviria.app.reader.translation

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.solviria.app.App
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.resource.R as ResR
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import app.reader.databinding.DualLayoutBinding

/** Translation settings of a book, opened with the intent the reader builds: display mode and target language. */
@RunWith(RobolectricTestRunner::class)
class TranslationSettingsTest {

    private val app get() = ApplicationProvider.getApplicationContext<App>()

    private fun idle() = repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }

    private fun open(): Pair<TranslationSettingsActivity, DualLayoutBinding> {
        val activity = Robolectric.buildActivity(
            TranslationSettingsActivity::class.java,
            TranslationSettingsActivity.createIntent(app, "book-1", "en_US", false)
        ).setup().get()
        idle()
        val field = generateSequence<Class<*>>(activity.javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }.first { it.name == "binding" }
        field.isAccessible = true
        return activity to field.get(activity) as DualLayoutBinding
    }

    private fun config() = runBlocking { ReaderPreference.getEffectiveBookTranslationConfig("book-1", "en", app) }

    @Test
    fun choosingTranslationOnlyIsSavedForTheBookAndShown() {
        val (_, binding) = open()
        assertEquals(app.getString(ResR.string.str_translation_bilingual), binding.secondText.text.toString())
        binding.secondLayout.performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<android.view.View>(com.solviria.app.reader.R.id.translationOnly).performClick()
        idle()
        assertEquals(TranslationDisplayMode.TRANSLATION_ONLY, config().displayMode)
        assertEquals(app.getString(ResR.string.str_translation_only), binding.secondText.text.toString())
        assertEquals(TranslationDisplayMode.BILINGUAL, runBlocking { ReaderPreference.getGlobalTranslationConfig(app) }.displayMode)
    }

    @Test
    fun theBooksOwnLanguageIsRefusedAsTargetAndAnotherIsSaved() {
        val (activity, binding) = open()
        binding.firstLayout.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        fun pick(locale: Locale) {
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("key_selected_result", locale))
            idle()
        }
        pick(Locale.FRENCH)
        assertEquals("fr", config().targetLanguage)
        assertEquals("en->fr", config().getLanguagePairKey())
        pick(Locale("en", "GB"))
        assertEquals("fr", config().targetLanguage)
        assertEquals("fr", binding.firstText.text.toString().lowercase().take(2))
    }
}
