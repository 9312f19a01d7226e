package app.titlebar;

import android.content.Context;
import android.view.View;

/**
 * 按钮绑定工具类，负责将 {@link ActionConfig} 绑定到按钮视图上。
 * 本类还会存储按钮的各个状态以便绑定切换时可自动恢复样式。
 * 使用本类会改变并记录按钮的 enabled 、 clickable 、 visibility 属性。
 */
public abstract class ActionBtnBinder implements ActionConfig {

    /**
     * 待绑定的按钮
     */
    private View view;

    /**
     * 应用级 Context 的实例。
     */
    protected Context context;

    /**
     * 按钮的可见性，构造时的默认值为 {@link View#VISIBLE} 。
     *
     * @see View#setVisibility(int)
     */
    private int visibility = View.VISIBLE;

    /**
     * 按钮是否可用，构造时的默认值为 true 。
     *
     * @see View#setEnabled(boolean)
     */
    private boolean enabled = true;

    /**
     * 按钮是否可点击，构造时的默认值为 true 。
     *
     * @see View#setClickable(boolean)
     */
    private boolean clickable = true;

    /**
     * 构造方法。
     *
     * @param context android.content.Context 的实例（为必要参数）
     */
    public ActionBtnBinder(Context context) {
        // Only the application context is kept, so the binder does not hold an Activity. A null
        // context throws NullPointerException.
        this.context = context.getApplicationContext();
    }

    /**
     * 绑定到指定的按钮，并使新的按钮恢复当前的各个状态属性值。
     *
     * @param view 按钮
     */
    public final void bindView(View view) {
        // The field is set first so that applyAllStates targets the new view. States stored while
        // no view was bound are applied here.
        this.view = view;
        onBindView(view);
        // Runs after onBindView, so the stored visibility, enabled and clickable values override
        // anything onBindView set.
        applyAllStates();
    }

    /**
     * 绑定到指定的按钮实现。
     *
     * @param view 按钮
     */
    protected abstract void onBindView(View view);

    /**
     * 设置按钮是否可用。
     *
     * @param enabled 是否可用
     * @see View#setEnabled(boolean)
     */
    public final void setEnabled(boolean enabled) {
        // Stored even when no view is bound; setView applies it later.
        this.enabled = enabled;
        applyEnabled();
    }

    private void applyAllStates() {
        applyVisibility();
        applyEnabled();
        applyClickable();
    }

    private void applyVisibility() {
        // A null view is allowed. The state is kept and applied on the next setView.
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private void applyEnabled() {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    private void applyClickable() {
        if (view != null) {
            view.setClickable(clickable);
        }
    }


}
