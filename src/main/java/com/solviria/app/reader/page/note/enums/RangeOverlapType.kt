/*
 * Lists the ways two ranges can relate, from no overlap to exact match.
 */
package com.solviria.app.reader.page.note.enums

enum class RangeOverlapType { NONE, PARTIAL_OVERLAP, CONTAINED_BY, CONTAINS, EXACT_MATCH }
