package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.solviria.app.core.R

/**
 * Row of selectable children (usually [SelectableView]s) of which at most one is selected, like a
 * radio group keyed by view id. Clicking a child selects it and reports (position, viewId); the
 * layout's selected/normal colors (attributes or setters) override the children's own.
 */
class SelectableLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    fun interface OnSelectChangeListener {
        fun onSelectChanged(position: Int, viewId: Int)
    }

    private var listener: OnSelectChangeListener? = null
    private var currentSelectedId: Int = View.NO_ID

    private var corner = 0f
    private var itemSpacing = 0
    private var selectedStrokeWidth = 0f
    private var selectedStrokeColor: Int? = null
    private var selectedBgColor: Int? = null
    private var normalStrokeColor: Int? = null
    private var normalBgColor: Int? = null

    init {
        attrs?.let {
            context.obtainStyledAttributes(it, R.styleable.SelectableLinearLayout).apply {
                corner = getDimension(R.styleable.SelectableLinearLayout_corner, 0f)
                itemSpacing = getDimensionPixelSize(R.styleable.SelectableLinearLayout_itemSpacing, 0)
                selectedStrokeWidth = getDimension(R.styleable.SelectableLinearLayout_selectedStrokeWidth, 0f)
                if (hasValue(R.styleable.SelectableLinearLayout_selectedStrokeColor)) selectedStrokeColor = getColor(R.styleable.SelectableLinearLayout_selectedStrokeColor, 0)
                if (hasValue(R.styleable.SelectableLinearLayout_selectedBgColor)) selectedBgColor = getColor(R.styleable.SelectableLinearLayout_selectedBgColor, 0)
                if (hasValue(R.styleable.SelectableLinearLayout_normalStrokeColor)) normalStrokeColor = getColor(R.styleable.SelectableLinearLayout_normalStrokeColor, 0)
                if (hasValue(R.styleable.SelectableLinearLayout_normalBgColor)) normalBgColor = getColor(R.styleable.SelectableLinearLayout_normalBgColor, 0)
                recycle()
            }
        }
    }

    fun setOnSelectChangeListener(listener: OnSelectChangeListener?) {
        this.listener = listener
    }

    /** Stroke color of the selected child from now on; the current selection is restyled at once. */
    fun setSelectedStrokeColor(color: Int) {
        selectedStrokeColor = color
        applySelection()
    }

    fun setSelectedBgColor(color: Int) {
        selectedBgColor = color
        applySelection()
    }

    fun setNormalBgColor(color: Int) {
        normalBgColor = color
        applySelection()
    }

    fun getCurrentSelected(): Int = currentSelectedId

    /** Selects the child with [viewId] (View.NO_ID or -1 clears); [notify] reports it to the listener. */
    fun setCurrentSelected(viewId: Int, notify: Boolean) {
        currentSelectedId = viewId
        applySelection()
        if (notify) {
            val position = (0 until childCount).firstOrNull { getChildAt(it).id == viewId } ?: -1
            listener?.onSelectChanged(position, viewId)
        }
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (itemSpacing > 0 && indexOfChild(child) > 0) {
            (child.layoutParams as? MarginLayoutParams)?.let { lp ->
                if (orientation == HORIZONTAL) lp.marginStart = itemSpacing else lp.topMargin = itemSpacing
                child.layoutParams = lp
            }
        }
        if (child is SelectableView && corner > 0f && !child.hasCorner()) child.radius = corner
        child.setOnClickListener { view ->
            if (view !is SelectableView || view.isSelectable()) setCurrentSelected(view.id, true)
        }
        applySelection()
    }

    private fun applySelection() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val selected = child.id != View.NO_ID && child.id == currentSelectedId
            if (child is SelectableView) {
                child.setSelectedState(selected)
                if (selected) {
                    if (selectedStrokeWidth > 0f && !child.hasSelectedStrokeWidth()) child.strokeWidth = selectedStrokeWidth.toInt()
                    selectedStrokeColor?.let { child.strokeColor = it }
                    selectedBgColor?.let { child.setCardBackgroundColor(it) }
                } else {
                    normalStrokeColor?.let { child.strokeColor = it }
                    normalBgColor?.let { child.setCardBackgroundColor(it) }
                }
            } else {
                child.isSelected = selected
            }
        }
    }
}
