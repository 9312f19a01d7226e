/*
 * Holds the speech playing state as a StateFlow, plus a requested/applied pair for the higher
 * quality level, shared across the process. Eligibility needs playback running and a valid,
 * unexpired entitlement; isRequestedAndEligible and currentLevel clear both flags whenever it has
 * lapsed. setSelected records a request, commitApplied promotes it to applied, and currentLevel
 * then reports 2, otherwise 0.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.Reader
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TtsStateHolder {
    @Volatile
    private var requested: Boolean = false
    @Volatile
    private var applied: Boolean = false

    private val playingState = MutableStateFlow(false)

    val playingStateFlow: StateFlow<Boolean> = playingState.asStateFlow()
    val isPlaying: Boolean
        get() = playingState.value

    val isEligible: Boolean
        get() {
            if (!isPlaying) return false
            val entitlement = Reader.ultraHdTtsEntitlementProvider() ?: return false
            if (!entitlement.valid) return false
            // A null expiry means the entitlement never expires.
            val expiresAt = entitlement.expiresAt ?: return true
            val nowMillis = Reader.timeProvider()
            return expiresAt > nowMillis
        }

    /**
     * Reading this has a side effect: when ineligible, it clears both flags.
     */
    val isRequestedAndEligible: Boolean
        get() {
            if (!isEligible) {
                requested = false
                applied = false
                return false
            }
            return requested
        }
    /**
     * True between a setSelected that changed the request and the next commitApplied.
     */
    val hasPendingChange: Boolean
        get() = requested != applied

    fun reset() {
        requested = false
        applied = false
        setPlaying(false)
    }

    fun setPlaying(value: Boolean) {
        playingState.value = value
    }

    /**
     * Sets request and applied together, so no change is left pending.
     */
    fun setHighQuality(high: Boolean) {
        val normalizedHigh = high && isEligible
        requested = normalizedHigh
        applied = normalizedHigh
    }

    fun setSelected(selected: Boolean): Boolean {
        val normalizedSelected = selected && isEligible
        if (requested == normalizedSelected) {
            return false
        }
        requested = normalizedSelected
        return true
    }

    /**
     * Returns true only if applied changed, so callers can skip work when nothing was pending.
     */
    fun commitApplied(): Boolean {
        val nextApplied = requested && isEligible
        if (applied == nextApplied) {
            return false
        }
        applied = nextApplied
        return true
    }

    fun currentLevel(): Int {
        if (!isEligible) {
            requested = false
            applied = false
        }
        return if (applied) 2 else 0
    }
}
