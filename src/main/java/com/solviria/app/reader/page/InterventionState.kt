package com.solviria.app.reader.page

/**
 * State of a user intervention in the reader.
 */
enum class InterventionState {
	/**
	 * Ordinals follow declaration order; inserting entries shifts them.
	 */
	IDLE,
	INTERACTING,
	PROTECTING
}
