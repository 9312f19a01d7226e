package app.ui.state;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Binding adapter for shelf rows that can be checked while selecting: screen readers announce the
 * row as a checkbox with its checked state, and as a plain item otherwise.
 */
public final class CheckableAccessibilityHelper {

    private CheckableAccessibilityHelper() {
    }

    public static void setCheckableForAccessibility(View view, boolean checkable, boolean checked) {
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCheckable(checkable);
                if (checkable) {
                    info.setChecked(checked);
                    info.setClassName(android.widget.CheckBox.class.getName());
                }
            }
        });
    }
}
