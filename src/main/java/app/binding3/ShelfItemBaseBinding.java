/*
 * Abstract base for a shelf item binding that holds an icon, a text view and a container layout
 * together with a HomeRecommendBookUiState in shelfState. The constructor forwards the root and
 * stores the views as given. getShelfState returns the state, which stays null until a subclass
 * assigns it.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import app.ui.state.HomeRecommendBookUiState;

public abstract class ShelfItemBaseBinding extends ViewDataBinding {

    // variables
    protected HomeRecommendBookUiState shelfState;
    // views
    public final AppCompatImageView iconView;
    public final AppCompatTextView textView;
    public final LinearLayout container;

    protected ShelfItemBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
                ,AppCompatImageView iconView
                ,AppCompatTextView textView
                ,LinearLayout container
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.textView = textView;
        this.container = container;
    }

    @androidx.annotation.Nullable
    public HomeRecommendBookUiState getShelfState() {
        return shelfState;
    }
}
