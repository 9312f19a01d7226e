package app.titlebar;

import android.view.View;

import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionBtnType;

/**
 * ActionBar 的按钮配置。
 */
public interface ActionConfig {

    /**
     * 按钮的类型。
     */
    ActionBtnType getType();

    /**
     * 将配置绑定到视图。
     *
     * @param view 待绑定的视图
     */
    public void bindView(View view);

    /** Called by TitleBar when the action's view is tapped. */
    void handleClick(View view);

}
