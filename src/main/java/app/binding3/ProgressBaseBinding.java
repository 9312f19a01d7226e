/*
 * Abstract base for an item binding that pairs an icon, a text view, a DynamicLinearLayout
 * container and a plain LinearLayout with a SearchBookItemUiState kept in progressState. The
 * constructor forwards the root and local field count and stores each view as given.
 * getProgressState returns the state, which is null until a subclass assigns it.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import app.search.ui.SearchBookItemUiState;
import com.solviria.app.core.uicommon.widget.DynamicLinearLayout;

public abstract class ProgressBaseBinding extends ViewDataBinding {

    // variables
    protected SearchBookItemUiState progressState;
    // views
    public final AppCompatImageView iconView;
    public final AppCompatTextView textView;
    public final DynamicLinearLayout container;
    public final LinearLayout layout;

    protected ProgressBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
                ,AppCompatImageView iconView
                ,AppCompatTextView textView
                ,DynamicLinearLayout container
                ,LinearLayout layout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.textView = textView;
        this.container = container;
        this.layout = layout;
    }

    @androidx.annotation.Nullable
    public SearchBookItemUiState getProgressState() {
        return progressState;
    }
}
