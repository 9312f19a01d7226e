/*
 * Lists the property identifiers the override code handles and turns each into its hyphenated CSS
 * spelling. A private lookup table is built from those spellings once, when the companion object
 * is first used, so each name maps back to its entry.
 */
package com.solviria.reader.nativ.css.override

/** Enumerates the CSS properties known to the override layer. */
enum class CssProperty {
    CURSOR, POINTER_EVENTS, USER_SELECT,
    ANIMATION, ANIMATION_NAME, ANIMATION_DURATION, TRANSITION, WILL_CHANGE,
    FONT_SIZE, FONT_WEIGHT, FONT_STYLE, FONT_VARIANT, FONT_FAMILY, FONT,
    LINE_HEIGHT, LETTER_SPACING, WORD_SPACING, TEXT_ALIGN, TEXT_INDENT,
    TEXT_TRANSFORM, WHITE_SPACE, WORD_BREAK, OVERFLOW_WRAP, HYPHENS, TEXT_DECORATION, TEXT_DECORATION_COLOR, TEXT_DECORATION_LINE, TEXT_DECORATION_STYLE,
    VERTICAL_ALIGN, DIRECTION, FONT_FACE, SRC, UNICODE_RANGE, FONT_DISPLAY, WRITING_MODE, TEXT_ORIENTATION,
    COLOR, BACKGROUND_COLOR, BACKGROUND_IMAGE, BACKGROUND_POSITION, BACKGROUND_REPEAT, BACKGROUND_SIZE, BACKGROUND_ATTACHMENT, BACKGROUND,
    OPACITY, BORDER_COLOR, BORDER_WIDTH, BORDER_STYLE, BORDER_RADIUS, BORDER_IMAGE, BORDER, BORDER_TOP, BORDER_RIGHT, BORDER_BOTTOM, BORDER_LEFT, OUTLINE,
    BOX_SHADOW, TEXT_SHADOW, MIX_BLEND_MODE,
    DISPLAY, TABLE_LAYOUT, BORDER_COLLAPSE, BORDER_SPACING, LIST_STYLE_TYPE, LIST_STYLE_POSITION, LIST_STYLE_IMAGE, LIST_STYLE, COLUMNS, COLUMN_COUNT, COLUMN_GAP, COLUMN_RULE,
    WIDTH, HEIGHT, MAX_WIDTH, MAX_HEIGHT, MIN_WIDTH, MIN_HEIGHT, OVERFLOW, OVERFLOW_X, OVERFLOW_Y, OBJECT_FIT,
    PAGE_BREAK_BEFORE, PAGE_BREAK_AFTER, PAGE_BREAK_INSIDE, BREAK_BEFORE, BREAK_AFTER, BREAK_INSIDE,
    // Spacing
    MARGIN, MARGIN_TOP, MARGIN_RIGHT, MARGIN_BOTTOM, MARGIN_LEFT,
    PADDING, PADDING_TOP, PADDING_RIGHT, PADDING_BOTTOM, PADDING_LEFT,
    // Geometry & Transform
    TRANSFORM, TRANSFORM_ORIGIN, CLIP_PATH, FILTER, VISIBILITY,
    // Position
    POSITION, TOP, RIGHT, BOTTOM, LEFT, FLOAT, CLEAR, Z_INDEX;

    /**
     * Lowercases the name and swaps underscores for hyphens, e.g. BACKGROUND_COLOR becomes
     * "background-color" and Z_INDEX becomes "z-index".
     */
    fun toCssName(): String = name.lowercase().replace('_', '-')

    companion object {
        // Keys never collide: entry names are unique and contain no hyphens, so the hyphenated
        // forms are unique too.
        private val NAME_MAP: Map<String, CssProperty> =
            entries.associateBy { it.toCssName() }
    }
}
