/*
 * Abstract binding for a note-input dialog. It holds eleven views: a blank area, a panel card, a
 * quote card with its icon, chapter, page and text views and a divider, an editable note field,
 * and cancel and submit text views. The fields are final and set once by the protected
 * constructor. No static bind or inflate helpers are declared here, so instances come through a
 * subclass or the data binding library.
 */
package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

/**
 * InputDialogBinding - 输入对话框绑定
 */
public abstract class InputDialogBinding extends ViewDataBinding {

    public final View blankView;

    public final AppCompatTextView cancelNoteTv;

    /**
     * The only editable view. Its text is not bound to any variable, so the caller reads the
     * entered note straight from the widget.
     */
    public final AppCompatEditText noteEt;

    public final MaterialCardView panelCardView;

    public final MaterialCardView quoteCardView;

    public final AppCompatTextView quoteChapterTv;

    public final View quoteDividerView;

    public final AppCompatImageView quoteIconIv;

    public final AppCompatTextView quotePageTv;

    public final AppCompatTextView quoteTv;

    public final AppCompatTextView submitNoteTv;

    /**
     * Views are passed positionally in this order. panelCardView and quoteCardView share a type, as do
     * the text views, so a swap still compiles but binds the wrong view.
     */
    protected InputDialogBinding(Object tag, View root, int localFieldCount,
                            View blankView,
                            AppCompatTextView cancelNoteTv,
                            AppCompatEditText noteEt,
                            MaterialCardView panelCardView,
                            MaterialCardView quoteCardView,
                            AppCompatTextView quoteChapterTv,
                            View quoteDividerView,
                            AppCompatImageView quoteIconIv,
                            AppCompatTextView quotePageTv,
                            AppCompatTextView quoteTv,
                            AppCompatTextView submitNoteTv) {
        // The parameter named tag fills the base constructor's binding-component slot and is
        // forwarded unchanged.
        super(tag, root, localFieldCount);
        this.blankView = blankView;
        this.cancelNoteTv = cancelNoteTv;
        this.noteEt = noteEt;
        this.panelCardView = panelCardView;
        this.quoteCardView = quoteCardView;
        this.quoteChapterTv = quoteChapterTv;
        this.quoteDividerView = quoteDividerView;
        this.quoteIconIv = quoteIconIv;
        this.quotePageTv = quotePageTv;
        this.quoteTv = quoteTv;
        this.submitNoteTv = submitNoteTv;
    }
}
