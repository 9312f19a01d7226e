/*
 * Declares the binding type for a dialog whose MaxHeightLayout root holds two AppCompatTextViews,
 * a RecyclerView, an AppCompatCheckBox, an image, three LinearLayouts and two MaterialButtons,
 * each kept as a public final field; the constructor only stores the views it is given.
 */
package app.reader.databinding;

import android.view.View;

public abstract class ShareDeleteDialogBinding extends androidx.databinding.ViewDataBinding {

    public final com.google.android.material.button.MaterialButton btnCancel;
    public final com.google.android.material.button.MaterialButton btnDelete;
    public final androidx.appcompat.widget.AppCompatCheckBox cbSkip;
    public final android.widget.LinearLayout contentRoot;
    public final androidx.appcompat.widget.AppCompatImageView ivClickToShowTip;
    public final android.widget.LinearLayout llButtons;
    public final android.widget.LinearLayout llShareDeleteSkip;
    /**
     * The subclass fills this field from slot 0, so it is the root of the inflated tree.
     */
    public final com.solviria.app.core.uicommon.widget.MaxHeightLayout maxHeightRoot;
    public final androidx.recyclerview.widget.RecyclerView rvShareBooks;
    public final androidx.appcompat.widget.AppCompatTextView tvDesc;
    public final androidx.appcompat.widget.AppCompatTextView tvTitle;

    /**
     * The eleven parameters must keep this order. Callers pass views by position, and several
     * share a type (three LinearLayouts, two buttons, two text views), so a swap compiles and
     * silently wires the wrong view.
     */
    protected ShareDeleteDialogBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.button.MaterialButton btnCancel
        , com.google.android.material.button.MaterialButton btnDelete
        , androidx.appcompat.widget.AppCompatCheckBox cbSkip
        , android.widget.LinearLayout contentRoot
        , androidx.appcompat.widget.AppCompatImageView ivClickToShowTip
        , android.widget.LinearLayout llButtons
        , android.widget.LinearLayout llShareDeleteSkip
        , com.solviria.app.core.uicommon.widget.MaxHeightLayout maxHeightRoot
        , androidx.recyclerview.widget.RecyclerView rvShareBooks
        , androidx.appcompat.widget.AppCompatTextView tvDesc
        , androidx.appcompat.widget.AppCompatTextView tvTitle
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnCancel = btnCancel;
        this.btnDelete = btnDelete;
        this.cbSkip = cbSkip;
        this.contentRoot = contentRoot;
        this.ivClickToShowTip = ivClickToShowTip;
        this.llButtons = llButtons;
        this.llShareDeleteSkip = llShareDeleteSkip;
        this.maxHeightRoot = maxHeightRoot;
        this.rvShareBooks = rvShareBooks;
        this.tvDesc = tvDesc;
        this.tvTitle = tvTitle;
    }
}
