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

/**
 * Base binding for the voice filter dialog: a scrolling content area with three flex groups, their
 * labels, and a footer.
 */
public abstract class VoiceFilterDialogBinding extends ViewDataBinding {

    @NonNull
    public final MaterialCardView cardFirst;

    @NonNull
    public final MaterialCardView cardSecond;

    @NonNull
    public final FlexboxLayout flexFirst;

    @NonNull
    public final FlexboxLayout flexSecond;

    @NonNull
    public final FlexboxLayout flexThird;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final NestedScrollView scrollView;

    @NonNull
    public final MidThicknessTextView titleText;

    @NonNull
    public final AppCompatTextView labelFirst;

    @NonNull
    public final AppCompatTextView labelSecond;

    @NonNull
    public final AppCompatTextView labelThird;

    @NonNull
    public final FrameLayout footerFrame;

    protected VoiceFilterDialogBinding(Object bindingComponent, View root, int fieldCount, MaterialCardView cardFirst, MaterialCardView cardSecond, FlexboxLayout flexFirst, FlexboxLayout flexSecond, FlexboxLayout flexThird, ConstraintLayout contentLayout, NestedScrollView scrollView, MidThicknessTextView titleText, AppCompatTextView labelFirst, AppCompatTextView labelSecond, AppCompatTextView labelThird, FrameLayout footerFrame) {
        super(bindingComponent, root, fieldCount);
        this.cardFirst = cardFirst;
        this.cardSecond = cardSecond;
        this.flexFirst = flexFirst;
        this.flexSecond = flexSecond;
        this.flexThird = flexThird;
        this.contentLayout = contentLayout;
        this.scrollView = scrollView;
        this.titleText = titleText;
        this.labelFirst = labelFirst;
        this.labelSecond = labelSecond;
        this.labelThird = labelThird;
        this.footerFrame = footerFrame;
    }

    @NonNull
    public static VoiceFilterDialogBinding inflateVoiceFilter(@NonNull LayoutInflater inflater) {
        // Uses the default DataBindingComponent; call the With variant to supply another one.
        return inflateVoiceFilterWith(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static VoiceFilterDialogBinding inflateVoiceFilterWith(@NonNull LayoutInflater inflater, @Nullable Object boundView) {
        // Inflates with a null parent and no attach, so layout params from the root XML are not
        // applied until the caller adds the view to a container.
        return (VoiceFilterDialogBinding) ViewDataBinding.inflateInternal(inflater, R.layout.voice_filter_dialog, null, false, boundView);
    }

}
