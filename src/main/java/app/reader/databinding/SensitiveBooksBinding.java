/*
 * Exposes the eight views of a dialog layout as public final fields: two MaterialButtons, two
 * LinearLayouts, a MaxHeightLayout, a RecyclerView and two text views. A subclass supplies them,
 * already found and cast, through the protected constructor, which stores each one once. There are
 * no bound variables.
 */
package app.reader.databinding;

import android.view.View;

public abstract class SensitiveBooksBinding extends androidx.databinding.ViewDataBinding {

    public final com.google.android.material.button.MaterialButton btnCancel;
    public final com.google.android.material.button.MaterialButton btnShare;
    public final android.widget.LinearLayout contentRoot;
    public final android.widget.LinearLayout llButtons;
    public final com.solviria.app.core.uicommon.widget.MaxHeightLayout maxHeightLayout;
    public final androidx.recyclerview.widget.RecyclerView rvSensitiveBooks;
    public final androidx.appcompat.widget.AppCompatTextView tvDesc;
    public final androidx.appcompat.widget.AppCompatTextView tvTitle;

    /**
     * The arguments are positional. btnCancel and btnShare share a type, as do contentRoot and
     * llButtons and the two text views, so swapping a pair compiles but binds the wrong view. The
     * subclass passes the root view as maxHeightLayout.
     */
    protected SensitiveBooksBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.button.MaterialButton btnCancel
        , com.google.android.material.button.MaterialButton btnShare
        , android.widget.LinearLayout contentRoot
        , android.widget.LinearLayout llButtons
        , com.solviria.app.core.uicommon.widget.MaxHeightLayout maxHeightLayout
        , androidx.recyclerview.widget.RecyclerView rvSensitiveBooks
        , androidx.appcompat.widget.AppCompatTextView tvDesc
        , androidx.appcompat.widget.AppCompatTextView tvTitle
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnCancel = btnCancel;
        this.btnShare = btnShare;
        this.contentRoot = contentRoot;
        this.llButtons = llButtons;
        this.maxHeightLayout = maxHeightLayout;
        this.rvSensitiveBooks = rvSensitiveBooks;
        this.tvDesc = tvDesc;
        this.tvTitle = tvTitle;
    }

}
