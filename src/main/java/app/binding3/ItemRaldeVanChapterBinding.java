/*
 * Base binding for a two-text chapter item, with static inflate helpers that build it from the
 * item_html_book_chapter layout. The shorter inflate passes the default DataBindingUtil component
 * to the deprecated form, which calls ViewDataBinding.inflateInternal.
 */
package app.binding3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class ItemRaldeVanChapterBinding extends ViewDataBinding {
    public final AppCompatTextView titleText;
    public final AppCompatTextView subtitleText;

    protected ItemRaldeVanChapterBinding(Object _bindingComponent, View _root, int _localFieldCount,
        AppCompatTextView titleText, AppCompatTextView subtitleText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    public static ItemRaldeVanChapterBinding inflate(LayoutInflater inflater,
        ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemRaldeVanChapterBinding inflate(LayoutInflater inflater,
        ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // attachToRoot is passed straight through, so when it is true the inflated view is added
        // to root.
        return ViewDataBinding.<ItemRaldeVanChapterBinding>inflateInternal(inflater, com.solviria.app.R.layout.item_html_book_chapter, root, attachToRoot, bindingComponent);
    }
}
