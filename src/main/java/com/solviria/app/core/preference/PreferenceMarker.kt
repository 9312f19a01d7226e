package com.solviria.app.core.preference

/**
 * Marker interface.
 */
 interface PreferenceMarker{}
