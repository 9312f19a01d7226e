package app.reader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Base type holding the file card's views, which subclasses pass in from their mapped bindings.
 * Every field is final and is set exactly once, in the constructor.
 */
public abstract class AbstractFileCardBinding extends ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatImageButton backButton;
    public final com.google.android.material.button.MaterialButton saveFileButton;
    public final com.google.android.material.button.MaterialButton shareButton;
    public final com.google.android.material.card.MaterialCardView fileCardView;
    public final eightbitlab.com.blurview.BlurView fileInfoLayout;
    public final androidx.appcompat.widget.AppCompatImageView coverImage;
    public final androidx.appcompat.widget.AppCompatImageView successImage;
    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    public final androidx.appcompat.widget.AppCompatTextView descText;
    public final androidx.appcompat.widget.AppCompatTextView fileDescText;
    public final androidx.appcompat.widget.AppCompatTextView fileNameText;
    public final androidx.appcompat.widget.AppCompatTextView fileTypeText;
    public final androidx.appcompat.widget.AppCompatTextView titleText;

    /**
     * The parameter order must match the argument order in the subclass constructor call. Views of
     * the same type, for example the AppCompatTextViews, would compile even if swapped and would
     * then be wired to the wrong views.
     */
    protected AbstractFileCardBinding(Object _bindingComponent, View _root,
        int _localFieldCount, androidx.appcompat.widget.AppCompatImageButton backButton,
        com.google.android.material.button.MaterialButton saveFileButton,
        com.google.android.material.button.MaterialButton shareButton,
        com.google.android.material.card.MaterialCardView fileCardView,
        eightbitlab.com.blurview.BlurView fileInfoLayout,
        androidx.appcompat.widget.AppCompatImageView coverImage,
        androidx.appcompat.widget.AppCompatImageView successImage,
        androidx.constraintlayout.widget.ConstraintLayout rootLayout,
        androidx.appcompat.widget.AppCompatTextView descText,
        androidx.appcompat.widget.AppCompatTextView fileDescText,
        androidx.appcompat.widget.AppCompatTextView fileNameText,
        androidx.appcompat.widget.AppCompatTextView fileTypeText,
        androidx.appcompat.widget.AppCompatTextView titleText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backButton = backButton;
        this.saveFileButton = saveFileButton;
        this.shareButton = shareButton;
        this.fileCardView = fileCardView;
        this.fileInfoLayout = fileInfoLayout;
        this.coverImage = coverImage;
        this.successImage = successImage;
        this.rootLayout = rootLayout;
        this.descText = descText;
        this.fileDescText = fileDescText;
        this.fileNameText = fileNameText;
        this.fileTypeText = fileTypeText;
        this.titleText = titleText;
    }

}
