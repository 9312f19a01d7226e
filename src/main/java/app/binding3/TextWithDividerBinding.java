/*
 * Holds a title and a subtitle text view separated by a divider view, plus a nullable
 * BookInfoItemUiState returned by getState. A subclass passes the views in the order title,
 * divider, subtitle, and each is stored once in a final field. mState stays null until a subclass
 * assigns it.
 */
package app.binding3;

import android.view.View;

import app.ui.state3.BookInfoItemUiState;

public abstract class TextWithDividerBinding extends androidx.databinding.ViewDataBinding {
    public final View divider;
    protected BookInfoItemUiState mState;
    public final androidx.appcompat.widget.AppCompatTextView subtitleView;
    public final androidx.appcompat.widget.AppCompatTextView titleView;
    protected TextWithDividerBinding(Object _bindingComponent, View _root,int _localFieldCount
        ,androidx.appcompat.widget.AppCompatTextView titleView
        ,View divider
        ,androidx.appcompat.widget.AppCompatTextView subtitleView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleView = titleView;
        this.divider = divider;
        this.subtitleView = subtitleView;
    }

    @androidx.annotation.Nullable
    public BookInfoItemUiState getState() {
        return mState;
    }
}
