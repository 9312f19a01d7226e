/*
 * Enumerates five positions, of which CENTER is the only non-edge value.
 */
package com.solviria.app.core.extensions

enum class PivotEdge { LEFT, CENTER, RIGHT, TOP, BOTTOM }
