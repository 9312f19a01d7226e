/*
 * Abstract base for a book item binding that shows a HomeAllBookUiState through an icon and a
 * title view. It stores the two views, keeps the state field and leaves setState abstract.
 * HomeStateBinding implements setState to assign the state and schedule a rebind.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.home.uistate.HomeAllBookUiState;

public abstract class HomeStateBaseBinding extends ViewDataBinding {

    // variables
    protected HomeAllBookUiState state;
    // views
    public final AppCompatImageView iconView;
    public final AppCompatTextView titleView;
    // variable setters
    public abstract void setState(HomeAllBookUiState state);

    protected HomeStateBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
                ,AppCompatImageView iconView
                ,AppCompatTextView titleView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.titleView = titleView;
    }

    @androidx.annotation.Nullable
    public HomeAllBookUiState getState() {
        return state;
    }
}
