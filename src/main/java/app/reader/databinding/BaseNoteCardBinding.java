/*
 * Holds the views of one note card as public final fields: its panel, update time, a more icon
 * with a separate touch target, a selection icon, a quote line with quote text, and the note text.
 * A subclass resolves them from the inflated layout and passes them in through the protected
 * constructor.
 */
package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class BaseNoteCardBinding extends ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatImageView moreIv;
    public final androidx.appcompat.widget.AppCompatImageButton moreTouchView;
    public final androidx.appcompat.widget.AppCompatTextView noteTv;
    public final androidx.constraintlayout.widget.ConstraintLayout panelCardView;
    public final android.view.View quoteLineView;
    public final androidx.appcompat.widget.AppCompatTextView quoteTv;
    public final androidx.appcompat.widget.AppCompatImageView selectionIv;
    public final androidx.appcompat.widget.AppCompatTextView updateTimeTv;

    /**
     * Forwards the binding component, root and local field count to ViewDataBinding before
     * assigning fields. The three text views share a type, so only the argument order keeps
     * noteTv, quoteTv and updateTimeTv apart.
     */
    protected BaseNoteCardBinding(Object bindingComponent, View root, int localFieldCount
        , AppCompatImageView moreIv
        , AppCompatImageButton moreTouchView
        , AppCompatTextView noteTv
        , ConstraintLayout panelCardView
        , View quoteLineView
        , AppCompatTextView quoteTv
        , AppCompatImageView selectionIv
        , AppCompatTextView updateTimeTv
    ) {
        super(bindingComponent, root, localFieldCount);
        this.moreIv = moreIv;
        this.moreTouchView = moreTouchView;
        this.noteTv = noteTv;
        this.panelCardView = panelCardView;
        this.quoteLineView = quoteLineView;
        this.quoteTv = quoteTv;
        this.selectionIv = selectionIv;
        this.updateTimeTv = updateTimeTv;
    }

}
