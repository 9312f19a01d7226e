/*
 * Holds the card, progress bar and two text views of a progress dialog as public final fields,
 * stored once by the protected constructor from a subclass.
 */
package app.reader.databinding;

import android.view.View;

public abstract class ProgressDialogBinding extends androidx.databinding.ViewDataBinding {

    public final com.google.android.material.card.MaterialCardView cardView;
    public final androidx.core.widget.ContentLoadingProgressBar progressBar;
    public final androidx.appcompat.widget.AppCompatTextView tvDesc;
    public final androidx.appcompat.widget.AppCompatTextView tvTitle;

    /**
     * tvDesc and tvTitle share a type, so swapping these positional arguments would compile but
     * put text in the wrong view.
     */
    protected ProgressDialogBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.card.MaterialCardView cardView
        , androidx.core.widget.ContentLoadingProgressBar progressBar
        , androidx.appcompat.widget.AppCompatTextView tvDesc
        , androidx.appcompat.widget.AppCompatTextView tvTitle
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cardView = cardView;
        this.progressBar = progressBar;
        this.tvDesc = tvDesc;
        this.tvTitle = tvTitle;
    }

}
