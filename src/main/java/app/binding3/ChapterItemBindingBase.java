/*
 * Holds the views of a book row and the BookInfo bound to it, for a concrete binding to fill and
 * update.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import reader.book.BookInfo;

public abstract class ChapterItemBindingBase extends ViewDataBinding {

    public final AppCompatTextView titleView;

    public final AppCompatTextView subtitleView;

    public final AppCompatImageView iconView;

    public final AppCompatTextView statusView;

    public final LinearLayout container;

    /**
     * Written by the subclass's setItem; null until then, so getItem can return null.
     */
    protected BookInfo item;

    /**
     * The subclass passes views in this parameter order, cast from its bindings array.
     */
    protected ChapterItemBindingBase(Object _bindingComponent, View _root, int _localFieldCount, AppCompatTextView titleView,
            AppCompatTextView subtitleView, AppCompatImageView iconView, AppCompatTextView statusView, LinearLayout container) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleView=titleView;
        this.subtitleView=subtitleView;
        this.iconView=iconView;
        this.statusView=statusView;
        this.container=container;
    }


    @androidx.annotation.Nullable
    public BookInfo getItem() {
        return item;
    }
}
