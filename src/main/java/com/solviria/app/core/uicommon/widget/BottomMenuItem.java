/*
 * A bottom menu entry made of an icon and a label that flips its selected state on every click.
 * Normal and selected drawables and colours come from XML attributes, or from defaults when there
 * are none. Every change of state goes through setSelected, which stores the flag and calls
 * refreshDrawableAndColor to apply the matching pair.
 */
package com.solviria.app.core.uicommon.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solviria.app.core.R;

public class BottomMenuItem extends FrameLayout{

    private ImageView iconView;
    private TextView titleTextView;

    /**
     * These defaults hold only while no attributes are given. TypedArray.getString returns null
     * for an attribute that is missing, so menuName can become null.
     */
    private String menuName = "";
    private float menuNameSize = 0;
    private float menuIconWidth = 0;
    private Drawable drawableNormal = null;
    private Drawable drawableSelected = null;
    private int colorNormal = Color.BLACK;
    private int colorSelected = Color.RED;

    /**
     * This mirrors the View's selected state, and the click handler reads it to decide the next
     * state.
     */
    private boolean selected = false;

    public BottomMenuItem(Context context) {
        super(context);
        initAttributes(null);
    }

    public BottomMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public BottomMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BottomMenuItem);
            menuName = typedArray.getString(R.styleable.BottomMenuItem_menuName);
            drawableNormal = typedArray.getDrawable(R.styleable.BottomMenuItem_menuDrawableNormal);
            drawableSelected = typedArray.getDrawable(R.styleable.BottomMenuItem_menuDrawableSelected);
            // When no selected drawable is given, the icon stays the same after selection.
            if (drawableSelected == null) {
                drawableSelected = drawableNormal;
            }
            colorNormal = typedArray.getColor(R.styleable.BottomMenuItem_menuNameColorNormal, Color.BLACK);
            // The selected colour defaults to the normal colour, so without this attribute the
            // label keeps its colour when selected.
            colorSelected = typedArray.getColor(R.styleable.BottomMenuItem_menuNameColorSelected, colorNormal);
            // A value of 0 means the size was not set, and the checks below then keep the sizes
            // from the layout.
            menuIconWidth = typedArray.getDimension(R.styleable.BottomMenuItem_menuIconWidth, 0);
            menuNameSize = typedArray.getDimension(R.styleable.BottomMenuItem_menuNameSize, 0);
            typedArray.recycle();
        } else {
            // With no attributes, both colours come from the shared color_black resource, so
            // selection does not change the label colour.
            colorNormal = getContext().getResources().getColor(com.solviria.app.resource.R.color.color_black);
            colorSelected = colorNormal;
        }

        // The two-argument inflate attaches the layout to this, so the view it returns is this
        // item.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.core_layout_bottom_menu_item, this);

        iconView = view.findViewById(R.id.iv_menu_icon);
        titleTextView = view.findViewById(R.id.tv_menu_text);

        iconView.setImageDrawable(drawableNormal);
        titleTextView.setText(menuName);
        if (menuIconWidth != 0) {
            // The icon becomes a square of menuIconWidth, with the fraction dropped, so 24.6
            // pixels becomes 24.
            iconView.getLayoutParams().width = (int) menuIconWidth;
            iconView.getLayoutParams().height = (int) menuIconWidth;
        }
        if (menuNameSize != 0) {
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuNameSize);
        }

        // This applies the colours, because the label has only had its text set so far.
        refreshDrawableAndColor();
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips the state, for example from unselected to selected and then
                // back.
                BottomMenuItem.this.setSelected(!selected);
            }
        });
    }

    public void refreshDrawableAndColor() {
        if (selected) {
            iconView.setImageDrawable(drawableSelected);
            titleTextView.setTextColor(colorSelected);
        } else {
            iconView.setImageDrawable(drawableNormal);
            titleTextView.setTextColor(colorNormal);
        }
    }

    public void setOnMenuSelectStatusChangeListener(OnMenuSelectStatusChangeListener statusChangeListener) {
    }

    public void setText(String text) {
        titleTextView.setText(text);
    }

    public void setMenuColorNormal(int colorNormal) {
        // The colour is only stored here. The label shows it the next time refreshDrawableAndColor
        // runs, for example on the next setSelected.
        this.colorNormal = colorNormal;
        this.invalidate();
    }

    public void setMenuColorSelected(int colorSelected) {
        this.colorSelected = colorSelected;
        this.invalidate();
    }

    public void setMenuDrawableNormal(Drawable drawableNormal) {
        this.drawableNormal = drawableNormal;
        // The icon switches to this drawable straight away, whatever the current selection.
        this.iconView.setImageDrawable(drawableNormal);
        this.invalidate();
    }

    public void setMenuDrawableSelected(Drawable drawableSelected) {
        // This drawable is shown the next time refreshDrawableAndColor runs while the item is
        // selected.
        this.drawableSelected = drawableSelected;
        this.invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        // The field is updated before the refresh, because refreshDrawableAndColor reads it.
        this.selected = selected;
        super.setSelected(selected);

        refreshDrawableAndColor();
    }

    public interface OnMenuSelectStatusChangeListener {
    }
}
