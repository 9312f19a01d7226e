/*
 * Abstract binding base holding a separator view and a content LinearLayout as public finals, plus
 * a HomeAllBookGroupUiState exposed through getUiState.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState;

public abstract class UiStateBinding extends ViewDataBinding {

    public final View separator;
    public final LinearLayout contentLayout;
    /**
     * Nothing in this class assigns it, so getUiState returns null unless a subclass stores a
     * value.
     */
    protected HomeAllBookGroupUiState uiState;

    protected UiStateBinding(Object _bindingComponent, View _root, int _localFieldCount, View separator, LinearLayout contentLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.separator = separator;
        this.contentLayout = contentLayout;
    }

    @androidx.annotation.Nullable
    public HomeAllBookGroupUiState getUiState() {
        return uiState;
    }
}
