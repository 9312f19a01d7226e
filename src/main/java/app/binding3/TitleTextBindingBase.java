package app.binding3;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import rj.AISearchResultItem;

public abstract class TitleTextBindingBase extends ViewDataBinding {

    /**
     * Written by the subclass's setItem; null until then, so getItem can return null.
     */
    protected AISearchResultItem.GroupHeader item;

    protected TitleTextBindingBase(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }


    @androidx.annotation.Nullable
    public AISearchResultItem.GroupHeader getItem() {
        return item;
    }
}
