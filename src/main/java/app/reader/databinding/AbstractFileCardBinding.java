/*
 * Holds typed references to the views of a file card screen: a back button, save and share
 * buttons, a card with a cover image, a BlurView info panel with file name, description and type
 * text, a success icon, and title and description text. A concrete subclass maps the inflated
 * layout into a slot array and passes each view to the protected constructor, which stores it in a
 * public final field so callers can reach the view directly.
 */
package app.reader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class AbstractFileCardBinding extends ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatImageButton backIv;
    public final com.google.android.material.button.MaterialButton btnSaveFile;
    public final com.google.android.material.button.MaterialButton btnShare;
    public final com.google.android.material.card.MaterialCardView fileCardView;
    public final eightbitlab.com.blurview.BlurView fileInfoLayout;
    public final androidx.appcompat.widget.AppCompatImageView ivCover;
    public final androidx.appcompat.widget.AppCompatImageView ivSuccess;
    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    public final androidx.appcompat.widget.AppCompatTextView tvDesc;
    public final androidx.appcompat.widget.AppCompatTextView tvFileDesc;
    public final androidx.appcompat.widget.AppCompatTextView tvFileName;
    public final androidx.appcompat.widget.AppCompatTextView tvFileType;
    public final androidx.appcompat.widget.AppCompatTextView tvTitle;

    /**
     * Takes each view already cast by the subclass. The parameters follow field-name order
     * (backIv, btnSaveFile, btnShare and so on), not layout order, so a subclass must pass its
     * slots in this sequence. _localFieldCount is forwarded to ViewDataBinding unchanged, and
     * FileCardBinding passes 0.
     */
    protected AbstractFileCardBinding(Object _bindingComponent, View _root,
        int _localFieldCount, androidx.appcompat.widget.AppCompatImageButton backIv,
        com.google.android.material.button.MaterialButton btnSaveFile,
        com.google.android.material.button.MaterialButton btnShare,
        com.google.android.material.card.MaterialCardView fileCardView,
        eightbitlab.com.blurview.BlurView fileInfoLayout,
        androidx.appcompat.widget.AppCompatImageView ivCover,
        androidx.appcompat.widget.AppCompatImageView ivSuccess,
        androidx.constraintlayout.widget.ConstraintLayout rootLayout,
        androidx.appcompat.widget.AppCompatTextView tvDesc,
        androidx.appcompat.widget.AppCompatTextView tvFileDesc,
        androidx.appcompat.widget.AppCompatTextView tvFileName,
        androidx.appcompat.widget.AppCompatTextView tvFileType,
        androidx.appcompat.widget.AppCompatTextView tvTitle) {
        super(_bindingComponent, _root, _localFieldCount);
        // The fields are final, so this is the only place they can be set; a null passed here
        // stays null for the whole life of the binding.
        this.backIv = backIv;
        this.btnSaveFile = btnSaveFile;
        this.btnShare = btnShare;
        this.fileCardView = fileCardView;
        this.fileInfoLayout = fileInfoLayout;
        this.ivCover = ivCover;
        this.ivSuccess = ivSuccess;
        this.rootLayout = rootLayout;
        this.tvDesc = tvDesc;
        this.tvFileDesc = tvFileDesc;
        this.tvFileName = tvFileName;
        this.tvFileType = tvFileType;
        this.tvTitle = tvTitle;
    }

}
