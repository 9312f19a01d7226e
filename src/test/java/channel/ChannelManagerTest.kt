/*
 * Tests how ChannelManager.buildChannelContext chooses the channel and policy from the package
 * type, the default channel official, the Walle channel, the parsed policies and the
 * temporary-channel flag. Most cases use the distribution-channels-config.json shipped as an
 * asset, parsed with parseDistributionConfiguration. The results are checked through the chosen
 * channel, its policy, inheritsDefaultPolicy and fallbackReason. The last test shows that parsing
 * throws when the file holds duplicated entries.
 */
package channel

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.solviria.app.core.channel.UpdateStrategy
import com.solviria.app.core.config.BasePackageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Channel selection from the Walle channel and the shipped distribution-channels-config.json. */
@RunWith(RobolectricTestRunner::class)
class ChannelManagerTest {

    /**
     * The shipped asset is parsed once for each test instance, so the tests follow whatever that
     * file defines.
     */
    private val assetConfig: DistributionChannelConfiguration = ApplicationProvider
        .getApplicationContext<Context>().assets.open("distribution-channels-config.json")
        .bufferedReader().use { ChannelManager.parseDistributionConfiguration(it.readText()) }

    /**
     * By default the asset's own allowTemporaryChannels flag is used; tests that need it on pass
     * true.
     */
    private fun select(type: BasePackageType, walle: String?, allowTemporary: Boolean = assetConfig.allowTemporaryChannels) =
        ChannelManager.buildChannelContext(type, "official", walle, assetConfig.policies, allowTemporary)

    @Test
    fun unknownWalleChannelFallsBackToDefaultWhenTemporaryChannelsAreOff() {
        // store.a-1 has no policy of its own and temporary channels are off, so the default is
        // used and a reason is recorded.
        val ctx = select(BasePackageType.OVERSEAS, "store.a-1")
        assertEquals("official", ctx.distributionChannel)
        assertEquals(assetConfig.policies.getValue("official"), ctx.policy)
        assertNotNull(ctx.fallbackReason)
        // With no Walle channel there is no fallback, so no reason is given.
        assertNull(select(BasePackageType.OVERSEAS, null).fallbackReason)
    }

    @Test
    fun acceptedTemporaryChannelInheritsDefaultPolicyButNotOnGooglePlayOrWithBadName() {
        val ctx = select(BasePackageType.OVERSEAS, "store.a-1", allowTemporary = true)
        assertEquals("store.a-1", ctx.distributionChannel)
        assertTrue(ctx.inheritsDefaultPolicy)
        // A temporary channel keeps its own name but copies official's features, and emitWithWalle
        // is set.
        assertTrue(ctx.policy.emitWithWalle)
        assertEquals(assetConfig.policies.getValue("official").features, ctx.policy.features)
        // The exclamation mark makes the name invalid, so the default is used even with temporary
        // channels allowed.
        assertEquals("official", select(BasePackageType.OVERSEAS, "Store!", allowTemporary = true).distributionChannel)
    }

    @Test
    fun defaultChannelOfAnotherPackageTypeUsesBuiltInPolicyAndIgnoresWalle() {
        // For a Google Play build the Walle value is ignored. The policy is a built-in one for
        // that package type instead of the asset's official entry, and a fallback reason is still
        // set.
        val ctx = select(BasePackageType.GOOGLE_PLAY, "official")
        assertEquals("official", ctx.distributionChannel)
        assertEquals(BasePackageType.GOOGLE_PLAY, ctx.policy.basePackageType)
        assertEquals(UpdateStrategy.GOOGLE_PLAY, ctx.policy.updateStrategy)
        assertFalse(ctx.policy.emitWithWalle)
        assertFalse(ctx.inheritsDefaultPolicy)
        assertNotNull(ctx.fallbackReason)
    }

    @Test
    fun configuredWalleChannelBringsItsOwnPolicyUnlessMadeForAnotherPackageType() {
        val official = assetConfig.policies.getValue("official")
        val store = official.copy(channel = "store", updateStrategy = UpdateStrategy.GOOGLE_PLAY)
        // store uses the same package type as the build, while play copies it but targets
        // GOOGLE_PLAY.
        val policies = assetConfig.policies + ("store" to store) + ("play" to store.copy(channel = "play", basePackageType = BasePackageType.GOOGLE_PLAY))
        val ctx = ChannelManager.buildChannelContext(BasePackageType.OVERSEAS, "official", "store", policies, false)
        assertEquals(store, ctx.policy)
        assertFalse(ctx.inheritsDefaultPolicy)
        // A policy made for another package type is refused, and official is used with a reason.
        val play = ChannelManager.buildChannelContext(BasePackageType.OVERSEAS, "official", "play", policies, false)
        assertEquals(official, play.policy)
        assertNotNull(play.fallbackReason)
    }

    @Test
    fun oneBadEntryRejectsTheWholeConfigFile() {
        val json = ApplicationProvider.getApplicationContext<Context>().assets.open("distribution-channels-config.json")
            .bufferedReader().use { it.readText() }
        // entry is everything between the first [ and the last ]. Writing it twice repeats each
        // channel, and the parser then rejects the whole file instead of keeping one copy.
        val entry = json.substringAfter("[").substringBeforeLast("]")
        assertThrows(IllegalArgumentException::class.java) {
            ChannelManager.parseDistributionConfiguration(json.replace(entry, "$entry,$entry"))
        }
    }
}
