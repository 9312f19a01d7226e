package com.solviria.app.reader.page

/**
 * Source of a user intervention in the reader.
 */
enum class InterventionSource {
	/**
	 * Ordinal order is fixed by declaration, so reordering changes any ordinal-based storage.
	 */
	TOUCH,
	MENU,
	SELECTION,
	TRANSLATION,
	NAVIGATING,
	INTERNAL_LINK_NAVIGATING,
	SEARCH
}
