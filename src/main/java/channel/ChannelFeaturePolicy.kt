/*
 * Per-channel feature switches; AI search is also granted to any VVIP user, whatever the switch
 * says.
 */
package channel

data class ChannelFeaturePolicy(
    val recommendBook: Boolean,
    val aiSearch: Boolean,
    val aiConversation: Boolean,
    val reviewRating: Boolean,
    val socialCommunity: Boolean,
) {
    fun isAiSearchAllowed(isVvip: Boolean): Boolean = isVvip || aiSearch
}
