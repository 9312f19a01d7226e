/*
 * Declares the binding type for a FrameLayout holding one AppCompatTextView and stores both views
 * in final fields; the concrete subclass supplies them from its slot array, with the frame as slot
 * 0.
 */
package app.reader.databinding;

import android.view.View;

public abstract class ItemSearchContentChapterBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatTextView tvChapter;
    public final android.widget.FrameLayout flRoot;

    protected ItemSearchContentChapterBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatTextView tvChapter
        , android.widget.FrameLayout flRoot
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.tvChapter = tvChapter;
        this.flRoot = flRoot;
    }
}
