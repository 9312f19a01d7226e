/*
 * A MaterialCardView that switches between a selected and a normal look, each built from optional
 * XML attributes read once in init. setSelectedState records the state, mirrors it into the View's
 * selected flag and applies the matching style. setNormalCardBackgroundColor and
 * setNormalStrokeColor update the normal style at runtime and apply it straight away only while
 * the card is not selected. The has* queries report which attributes were supplied.
 */
package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.google.android.material.card.MaterialCardView
import com.solviria.app.core.R

class SelectableView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MaterialCardView(context, attrs, defStyleAttr) {

    private var selectable: Boolean = true
    private var selectedDrawable: Drawable? = null
    private var normalDrawable: Drawable? = null

    private var corner: Float = 0f
    private var selectedStrokeWidth: Float = 0f

    /**
     * Each has* flag records whether the color attribute was present at all, because 0 is a valid
     * color (transparent) and cannot mark absence.
     */
    private var hasSelectedStrokeColor: Boolean = false
    private var selectedStrokeColor: Int = 0

    private var hasSelectedBgColor: Boolean = false
    private var selectedBgColor: Int = 0

    private var normalStrokeWidth: Float = 0f

    private var hasNormalStrokeColor: Boolean = false
    private var normalStrokeColor: Int = 0

    private var hasNormalBgColor: Boolean = false
    private var normalBgColor: Int = 0

    /**
     * Zero elevation and a transparent ripple give a flat card with no shadow or touch ripple.
     * Without attrs, every field keeps its default.
     */
    init {
        cardElevation = 0f
        setRippleColor(ColorStateList.valueOf(Color.TRANSPARENT))

        // No style is applied during construction; the look changes only after setSelectedState or
        // one of the normal setters runs.
        attrs?.let {
            context.obtainStyledAttributes(it, R.styleable.SelectableView).apply {
                selectable = getBoolean(R.styleable.SelectableView_selectable, true)
                selectedDrawable = getDrawable(R.styleable.SelectableView_selectedDrawable)
                normalDrawable = getDrawable(R.styleable.SelectableView_normalDrawable)
                corner = getDimension(R.styleable.SelectableView_corner, 0f)
                selectedStrokeWidth = getDimension(R.styleable.SelectableView_selectedStrokeWidth, 0f)

                hasSelectedStrokeColor = hasValue(R.styleable.SelectableView_selectedStrokeColor)
                selectedStrokeColor = getColor(R.styleable.SelectableView_selectedStrokeColor, 0)

                hasSelectedBgColor = hasValue(R.styleable.SelectableView_selectedBgColor)
                selectedBgColor = getColor(R.styleable.SelectableView_selectedBgColor, 0)

                hasNormalBgColor = hasValue(R.styleable.SelectableView_normalBgColor)
                normalBgColor = getColor(R.styleable.SelectableView_normalBgColor, 0)

                normalStrokeWidth = getDimension(R.styleable.SelectableView_normalStrokeWidth, 0f)

                hasNormalStrokeColor = hasValue(R.styleable.SelectableView_normalStrokeColor)
                normalStrokeColor = getColor(R.styleable.SelectableView_normalStrokeColor, 0)

                // Recycling must follow all reads from the TypedArray.
                recycle()
            }
        }
    }

    /**
     * Only stores the flag and redraws; the current style is not reapplied.
     */
    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
        invalidate()
    }

    // Nullable to distinguish “never initialized” from “initialized as false”
    private var selectedState: Boolean? = null

    /**
     * isSelected is set as well, so selector drawables can react, before the style is applied.
     */
    fun setSelectedState(state: Boolean) {
        selectedState = state
        isSelected = state
        applyCurrentStyle()
    }

    /**
     * Returns false both when the state was never set (null) and when it was set to false.
     */
    fun isSelectedState(): Boolean =
        selectedState == true

    /**
     * Only supplied values are written. For example, with selectedStrokeWidth 0, the width left by
     * the previous style stays.
     */
    private fun applySelectedStyle() {
        selectedDrawable?.let { background = it }

        if (corner > 0f) radius = corner

        if (selectedStrokeWidth > 0f) {
            // toInt truncates, so a 2.5px dimension gives a 2px stroke.
            strokeWidth = selectedStrokeWidth.toInt()
        }

        if (hasSelectedStrokeColor) {
            strokeColor = selectedStrokeColor
        }

        if (hasSelectedBgColor) {
            setCardBackgroundColor(selectedBgColor)
        }
    }

    private fun applyNormalStyle() {
        normalDrawable?.let { background = it }

        if (corner > 0f) radius = corner

        // Unlike the selected style, the width is always written, so deselecting drops it to 0
        // when no normal width was given. Stroke color, by contrast, keeps the selected color when
        // no normal color exists.
        strokeWidth = if (normalStrokeWidth > 0f) {
            normalStrokeWidth.toInt()
        } else {
            0
        }

        if (hasNormalStrokeColor) {
            strokeColor = normalStrokeColor
        }

        if (hasNormalBgColor) {
            setCardBackgroundColor(normalBgColor)
        }
    }

    private fun applyCurrentStyle() {
        // A null state (never set) also takes the normal style.
        if (selectedState == true) {
            applySelectedStyle()
        } else {
            applyNormalStyle()
        }
    }

    /**
     * The flag makes a later deselection reapply this color. While selected, the color is only
     * stored.
     */
    fun setNormalCardBackgroundColor(color: Int) {
        normalBgColor = color
        hasNormalBgColor = true
        if (!isSelectedState()) {
            super.setCardBackgroundColor(color)
        }
    }

    /**
     * Each query uses the same test as the apply methods: a positive dimension, a non-null
     * drawable, or the has-flag.
     */
    fun hasCorner(): Boolean =
        corner > 0f

    fun hasNormalBgColorFlag(): Boolean =
        hasNormalBgColor

    fun hasNormalDrawable(): Boolean =
        normalDrawable != null

    fun hasNormalStrokeColorFlag(): Boolean =
        hasNormalStrokeColor

    fun hasNormalStrokeWidth(): Boolean =
        normalStrokeWidth > 0f

    fun hasSelectedBgColorFlag(): Boolean =
        hasSelectedBgColor

    fun hasSelectedDrawable(): Boolean =
        selectedDrawable != null

    /**
     * Same pattern as the background setter. It stores the color and flags it, and it applies the
     * color only when the card is not selected.
     */
    fun setNormalStrokeColor(color: Int) {
        normalStrokeColor = color
        hasNormalStrokeColor = true
        if (!isSelectedState()) {
            strokeColor = color
        }
    }

    fun hasSelectedStrokeColorFlag(): Boolean =
        hasSelectedStrokeColor

    fun hasSelectedStrokeWidth(): Boolean =
        selectedStrokeWidth > 0f

    fun isSelectable(): Boolean =
        selectable
}
