/*
 * Title-bar action button that shows a text label and keeps the label, color and state flags in
 * fields, so they can be set before any view exists. onBindView captures the TextView and replays
 * the stored state onto it. Later setters update the fields and refresh the view once it is bound.
 * The active flag chooses between the normal color list and a single disabled color.
 */
package ui.titlebar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionBtnType;
import com.solviria.app.resource.R;

import app.titlebar.ActionBtnBinder;

public abstract class TextActionBtn extends ActionBtnBinder {

    private String text;
    /**
     * Default normal color; the constructors that take a color replace it.
     */
    private ColorStateList textColor = context.getResources().getColorStateList(R.color.color_0a0b0d);
    // Color used while the button is not active
    private int disabledTextColor = context.getResources().getColor(R.color.color_ffe9d8_70);

    private TextView textView;
    private boolean active = true;
    private boolean enabled = true;

    public TextActionBtn(Context context) {
        super(context);
    }

    /**
     * Runs after refreshTextColor in onBindView, so an inactive button ends up showing
     * disabledTextColor instead of the normal color.
     */
    private void refreshState() {
        if (textView != null) {
            textView.setEnabled(enabled);
            if (active) {
                textView.setTextColor(textColor);
            } else {
                textView.setTextColor(disabledTextColor);
            }
        }
    }

    private void refreshText() {
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void refreshTextColor() {
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    @Override
    public ActionBtnType getType() {
        return ActionBtnType.TEXT;
    }

    @Override
    protected void onBindView(View view) {
        // The view is either the TextView itself or a container holding it
        if (view instanceof TextView) {
            this.textView = (TextView) view;
        } else {
            // Expects the container to hold a view with id actionBtnTv. If there is none, textView
            // stays null and every refresh does nothing.
            this.textView = (TextView) view.findViewById(com.solviria.app.core.R.id.actionBtnTv);
        }
        refreshText();
        refreshTextColor();
        refreshState();
    }

    public void setActive(boolean active) {
        this.active = active;
        refreshState();
    }

    /**
     * The new disabled color is kept, so later setActive(false) calls reuse it.
     */
    public void setActiveWithColor(boolean active, int disabledTextColor) {
        this.active = active;
        this.disabledTextColor = disabledTextColor;
        refreshState();
    }

    public TextActionBtn(Context context, int textResId) {
        super(context);
        this.text = this.context.getString(textResId);
    }

    public TextActionBtn(Context context, String text) {
        super(context);
        this.text = text;
    }

    public TextActionBtn(Context context, int textResId, int textColor) {
        super(context);
        this.text = this.context.getString(textResId);
        // ColorStateList.valueOf makes a list that yields this one color in every state.
        this.textColor = ColorStateList.valueOf(textColor);
    }

    public TextActionBtn(Context context, String text, int textColor) {
        super(context);
        this.text = text;
        this.textColor = ColorStateList.valueOf(textColor);
    }

    public TextActionBtn(Context context, int textResId, ColorStateList textColor) {
        super(context);
        this.text = this.context.getString(textResId);
        this.textColor = textColor;
    }

    public TextActionBtn(Context context, String text, ColorStateList textColor) {
        super(context);
        this.text = text;
        this.textColor = textColor;
    }
}
