/*
 * Three options for a negative value: zero floor, clamp to minimum, or preserve.
 */
package com.solviria.reader.nativ.css.override

enum class NegativeBehavior { ZERO_FLOOR, CLAMP_TO_MIN, PRESERVE }
