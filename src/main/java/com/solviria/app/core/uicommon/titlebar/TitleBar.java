/*
 * Inflates the title bar layout into this FrameLayout, finds the title, subtitle and left and
 * right action containers, and styles them from a TitleBarConfig. Each action is wrapped in a
 * FrameLayout tagged with its ActionConfig and placed in the container for its side. A throttled
 * click reads that tag back and calls handleClick. The stored config also gives the horizontal
 * padding of each action wrapper that is created later, and setTitleBarConfig replaces it and
 * reapplies all of the styling.
 */
package com.solviria.app.core.uicommon.titlebar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solviria.app.core.R;
import com.solviria.app.core.extensions.ViewExtensionsKtKt;
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionBtnType;
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionDirection;
import com.solviria.app.core.uicommon.titlebar.actionbtn.TitleViewLayoutMode;

import titlebar.TitleBarConfig;

import app.titlebar.ActionBtnBinder;

import app.titlebar.ActionConfig;

import kotlin.Unit;

public class TitleBar extends FrameLayout {

    /**
     * createActionView reads this config for the padding of every new action wrapper. It starts as
     * a default instance and is replaced only through setTitleBarConfig.
     */
    private TitleBarConfig config = new TitleBarConfig();

    private RelativeLayout titleBarLayout;
    private LinearLayout leftActionContainer;
    private LinearLayout rightActionContainer;
    private LinearLayout titleContainer;
    private TextView titleTextView;
    private TextView subtitleTextView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * This gives null for any direction other than LEFT or RIGHT, and the callers check for that.
     */
    private LinearLayout getActionContainer(ActionDirection direction) {
        switch (direction) {
            case LEFT:
                return leftActionContainer;
            case RIGHT:
                return rightActionContainer;
            default:
                return null;
        }
    }

    /**
     * The layout is chosen from the button type. Any type outside the three known ones leaves
     * layoutId at 0, and the method then returns null.
     */
    private View createActionView(ActionConfig config) {
        int layoutId = 0;
        ActionBtnType type = config.getType();
        if (type == ActionBtnType.TEXT) {
            layoutId = R.layout.core_title_bar_text_action_btn;
        } else if (type == ActionBtnType.IMAGE) {
            layoutId = R.layout.core_title_bar_img_action_btn;
        } else if (type == ActionBtnType.BTN) {
            layoutId = R.layout.core_title_bar_main_btn_action_btn;
        }
        if (layoutId == 0) {
            Log.e("TitleBar", "inflateAction: resource is 0");
            return null;
        }
        
        FrameLayout container = new FrameLayout(getContext());
        // The tag is how onActionViewClick finds the config again, because the click listener sits
        // on this container and not on the inflated content.
        container.setTag(config);
        
        int textOrIconPaddingStartEnd = this.config.getTextOrIconPaddingStartEnd();
        container.setPadding(textOrIconPaddingStartEnd, 0, textOrIconPaddingStartEnd, 0);
        // Passing this with attachToRoot set to false means the content is not added here, and the
        // explicit params below decide how it sits inside the wrapper.
        View contentView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        container.addView(contentView, params);

        // The callback has to return Unit to match the function type of the throttle helper, and
        // 500 is passed as the throttle interval.
        ViewExtensionsKtKt.throttleClick(container, 500, view -> onActionViewClick(view));
        return container;
    }

    private void initViews() {
        // This has to run before the lookups that follow. applyConfig depends on the views they
        // find, and on titleBarLayout already having layout params.
        LayoutInflater.from(getContext()).inflate(R.layout.core_title_bar, this, true);

        titleBarLayout = findViewById(R.id.titleBarRelLayout);
        leftActionContainer = findViewById(R.id.leftActionBtnContainer);
        rightActionContainer = findViewById(R.id.rightActionBtnContainer);
        titleContainer = findViewById(R.id.titleLayout);
        titleTextView = findViewById(R.id.titleTv);
        subtitleTextView = findViewById(R.id.subtitleTv);

        applyConfig(new TitleBarConfig());
    }

    /**
     * Returns null because the throttle callback expects a Unit result.
     */
    private static Unit onActionViewClick(View view) {
        Object tag = view.getTag();
        // A view without an ActionConfig tag is ignored.
        if (tag != null && tag instanceof ActionConfig) {
            ActionConfig config = (ActionConfig) tag;
            config.handleClick(view);
        }
        return null;
    }

    private void applyConfig(TitleBarConfig config) {
        // Each setter works on a view found in initViews, so this needs initViews to have
        // finished.
        setTitleBarHeight(config.getTitleBarHeight());
        setTitleBarBackground(config.getTitleBarBgColor());
        setTitleBarPadding(config.getTitleBarPaddingLeftRight());
        setTitleLayoutMode(config.getTitleViewLayoutMode());
        setTitleTextColor(config.getTitleColor());
        setTitleSizePx(config.getTitleSizePx());
    }

    public View addAction(ActionDirection direction, ActionConfig config) {
        ViewGroup container = getActionContainer(direction);
        if (container == null) {
            Log.e("TitleBar", "addAction: container is null");
            return null;
        }
        
        // Using the child count as the index puts the new action after the existing ones.
        return addActionAt(direction, config, container.getChildCount());
    }

    public View addActionAt(ActionDirection direction, ActionConfig config, int index) {
        // A null view from an unknown type is skipped before the binder and addView.
        View view = createActionView(config);
        if (view == null) {
            return null;
        }
        // The binder sees the wrapper before the wrapper is added to any container.
        if (config instanceof ActionBtnBinder) {
            ((ActionBtnBinder) config).bindView(view);
        }

        ViewGroup container = getActionContainer(direction);
        // When no container is found, the view is still created and bound and is returned without
        // being attached.
        if (container != null) {
            container.addView(view, index);

            // Adding the view without params makes the LinearLayout generate its own
            // LinearLayout.LayoutParams, which is why this cast holds. The wrapper is then
            // stretched to the full height of the bar and centred vertically.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.gravity = Gravity.CENTER_VERTICAL;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(params);
        }
        return view;
    }
    
    
    public TextView getTitleTextView() {
        return titleTextView;
    }

    /**
     * The argument is a resource id and not a colour value.
     */
    public void setTitleBarBackground(int bgColorResId) {
        titleBarLayout.setBackgroundResource(bgColorResId);
    }

    public void setTitleBarHeight(int titleBarHeight) {
        ViewGroup.LayoutParams layoutParams = titleBarLayout.getLayoutParams();
        layoutParams.height = titleBarHeight;
        titleBarLayout.setLayoutParams(layoutParams);
    }
    
    public void setTitleBarPadding(int paddingLeftRight) {
        // The padding goes on the TitleBar itself, and its top and bottom are set to zero.
        setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
    }
    
    public void setTitleLayoutMode(TitleViewLayoutMode layoutMode) {
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleContainer.getLayoutParams();
        // CENTER centres the title in the whole bar and drops the rules that tie it to the action
        // containers. LEFT lays it out between the two containers with no start margin. Any other
        // value leaves the params unchanged.
        if (layoutMode == TitleViewLayoutMode.CENTER) {
            titleLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            titleLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
            titleLayoutParams.removeRule(RelativeLayout.LEFT_OF);
            titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleLayoutParams.setMarginStart(getContext().getResources().getDimensionPixelOffset(R.dimen.core_dimen_title_bar_title_margin_start_when_center));

            titleContainer.setGravity(Gravity.CENTER);
        } else if (layoutMode == TitleViewLayoutMode.LEFT) {
            titleLayoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
            titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.leftActionBtnContainer);
            titleLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.rightActionBtnContainer);
            titleLayoutParams.setMarginStart(0);

            titleContainer.setGravity(Gravity.LEFT);
        }
    }

    public void setTitleText(CharSequence text) {
        // The title is made visible first, so a title hidden by setTitleViewVisibility shows again
        // once text is set.
        setTitleViewVisibility(VISIBLE);
        titleTextView.setText(text);
    }
    
    public void setTitleText(int textResId) {
        setTitleViewVisibility(VISIBLE);
        titleTextView.setText(textResId);
    }
    
    public void setTitleTextColor(int textColorResId) {
        // The argument is a colour resource id, which is resolved here into a colour.
        titleTextView.setTextColor(getContext().getResources().getColor(textColorResId));
    }
    
    public void setTitleSizePx(int titleSizePx) {
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSizePx);
    }
    
    public void setTitleViewVisibility(int visibility) {
        titleTextView.setVisibility(visibility);
    }

    public void setOnTitleClickListener(View.OnClickListener listener) {
        titleTextView.setOnClickListener(listener);
    }

    public void setSubtitleText(CharSequence text) {
        // An empty text hides the subtitle and leaves the old text in place. The text must not be
        // null because toString is called on it.
        if (text.toString().isEmpty()) {
            setSubtitleViewVisibility(GONE);
        } else {
            setSubtitleViewVisibility(VISIBLE);
            subtitleTextView.setText(text);
        }
    }

    public void setSubtitleText(int textResId) {
        // This resource version always shows the subtitle and does no check for empty text.
        setSubtitleViewVisibility(VISIBLE);
        subtitleTextView.setText(textResId);
    }

    public void setSubtitleViewVisibility(int visibility) {
        subtitleTextView.setVisibility(visibility);
    }

    public void setTitleBarConfig(TitleBarConfig config) {
        // A null config is logged and ignored, so the config and styling already in place stay as
        // they are.
        if (config == null) {
            Log.e("TitleBar", "setTitleBarConfig config is null");
            return;
        }
        
        this.config = config;
        applyConfig(config);
    }
    
    public void setTitleBarVisibility(int visibility) {
        // This hides or shows the whole bar, including its action containers.
        setVisibility(visibility);
    }
}
