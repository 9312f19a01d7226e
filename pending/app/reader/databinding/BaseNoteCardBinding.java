package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

/**
 * View holder for the note card layout: quote, note text, update time and more and selection
 * controls.
 */
public abstract class BaseNoteCardBinding extends ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatImageView moreIcon;
    public final androidx.appcompat.widget.AppCompatImageButton moreButton;
    public final androidx.appcompat.widget.AppCompatTextView noteText;
    public final androidx.constraintlayout.widget.ConstraintLayout panelCard;
    /**
     * A plain View, since the quote line is drawn only by its background.
     */
    public final android.view.View quoteLine;
    public final androidx.appcompat.widget.AppCompatTextView quoteText;
    public final androidx.appcompat.widget.AppCompatImageView selectionIcon;
    public final androidx.appcompat.widget.AppCompatTextView updateTime;

    /**
     * Parameters come in field order, which differs from their mapped indexes in subclasses.
     */
    protected BaseNoteCardBinding(Object bindingComponent, View root, int localFieldCount
        , AppCompatImageView moreIcon
        , AppCompatImageButton moreButton
        , AppCompatTextView noteText
        , ConstraintLayout panelCard
        , View quoteLine
        , AppCompatTextView quoteText
        , AppCompatImageView selectionIcon
        , AppCompatTextView updateTime
    ) {
        super(bindingComponent, root, localFieldCount);
        this.moreIcon = moreIcon;
        this.moreButton = moreButton;
        this.noteText = noteText;
        this.panelCard = panelCard;
        this.quoteLine = quoteLine;
        this.quoteText = quoteText;
        this.selectionIcon = selectionIcon;
        this.updateTime = updateTime;
    }

}
