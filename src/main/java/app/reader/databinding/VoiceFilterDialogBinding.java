/*
 * Exposes the views of a voice filter dialog as public final fields: three FlexboxLayout groups
 * with their title labels, reset and confirm cards, a scroll container and a drag handle. It
 * inflates the voice_filter_dialog layout without a parent. Both factory methods end in
 * ViewDataBinding.inflateInternal and cast the result to this type.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.widget.MidThicknessTextView;
import com.solviria.app.reader.R;

public abstract class VoiceFilterDialogBinding extends ViewDataBinding {

    @NonNull
    public final MaterialCardView cardConfirm;

    @NonNull
    public final MaterialCardView cardReset;

    @NonNull
    public final FlexboxLayout flexGender;

    @NonNull
    public final FlexboxLayout flexScene;

    @NonNull
    public final FlexboxLayout flexTexture;

    @NonNull
    public final ConstraintLayout layoutActions;

    @NonNull
    public final NestedScrollView scrollFilterContent;

    /**
     * The confirm label uses the app's MidThicknessTextView, while the section titles are
     * AppCompatTextView.
     */
    @NonNull
    public final MidThicknessTextView tvConfirm;

    @NonNull
    public final AppCompatTextView tvGenderTitle;

    @NonNull
    public final AppCompatTextView tvSceneTitle;

    @NonNull
    public final AppCompatTextView tvTextureTitle;

    @NonNull
    public final FrameLayout viewDragHandle;

    protected VoiceFilterDialogBinding(Object bindingComponent, View root, int fieldCount, MaterialCardView cardConfirm, MaterialCardView cardReset, FlexboxLayout flexGender, FlexboxLayout flexScene, FlexboxLayout flexTexture, ConstraintLayout layoutActions, NestedScrollView scrollFilterContent, MidThicknessTextView tvConfirm, AppCompatTextView tvGenderTitle, AppCompatTextView tvSceneTitle, AppCompatTextView tvTextureTitle, FrameLayout viewDragHandle) {
        // fieldCount goes to ViewDataBinding, and the twelve views are stored without checks.
        super(bindingComponent, root, fieldCount);
        this.cardConfirm = cardConfirm;
        this.cardReset = cardReset;
        this.flexGender = flexGender;
        this.flexScene = flexScene;
        this.flexTexture = flexTexture;
        this.layoutActions = layoutActions;
        this.scrollFilterContent = scrollFilterContent;
        this.tvConfirm = tvConfirm;
        this.tvGenderTitle = tvGenderTitle;
        this.tvSceneTitle = tvSceneTitle;
        this.tvTextureTitle = tvTextureTitle;
        this.viewDragHandle = viewDragHandle;
    }

    @NonNull
    public static VoiceFilterDialogBinding inflateVoiceFilter(@NonNull LayoutInflater inflater) {
        // Supplies the default DataBindingComponent, so callers only pass an inflater.
        return inflateVoiceFilterWith(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static VoiceFilterDialogBinding inflateVoiceFilterWith(@NonNull LayoutInflater inflater, @Nullable Object boundView) {
        // A null parent with attachToParent false returns a detached root, and LayoutInflater then
        // ignores the root's layout_ attributes. The caller must add the view to a window or
        // container itself, for example as a dialog's content.
        return (VoiceFilterDialogBinding) ViewDataBinding.inflateInternal(inflater, R.layout.voice_filter_dialog, null, false, boundView);
    }

}
