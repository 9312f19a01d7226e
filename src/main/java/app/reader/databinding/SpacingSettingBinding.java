/*
 * Declares the binding type for a settings screen of five AppCompatSeekBars, each with a label and
 * a value AppCompatTextView, plus back and reset images, a title and four LinearLayouts. The
 * constructor only stores the views it is given in parameter order. The static inflate methods
 * build the concrete binding from the fragment_spacing_setting layout through inflateInternal.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviria.app.reader.R;

public abstract class SpacingSettingBinding extends androidx.databinding.ViewDataBinding {

    /**
     * The subclass fills ivBack, ivReset and llBack from slots 2, 4 and 1, and fills llRoot from
     * slot 0, the root of the inflated tree.
     */
    public final androidx.appcompat.widget.AppCompatImageView ivBack;
    public final androidx.appcompat.widget.AppCompatImageView ivReset;
    public final android.widget.LinearLayout llBack;
    public final android.widget.LinearLayout llRoot;
    public final android.widget.LinearLayout llLetter;
    public final android.widget.LinearLayout llWord;
    /**
     * The five seek bars match by name a label and a value text view below: character, line,
     * margin, paragraph and word spacing. Nothing here updates a value text when its bar moves.
     */
    public final androidx.appcompat.widget.AppCompatSeekBar sbCharacterSpacing;
    public final androidx.appcompat.widget.AppCompatSeekBar sbLineSpacing;
    public final androidx.appcompat.widget.AppCompatSeekBar sbMargin;
    public final androidx.appcompat.widget.AppCompatSeekBar sbParagraphSpacing;
    public final androidx.appcompat.widget.AppCompatSeekBar sbWordSpacing;
    public final androidx.appcompat.widget.AppCompatTextView tvCharacterSpacingLabel;
    public final androidx.appcompat.widget.AppCompatTextView tvCharacterSpacingValue;
    public final androidx.appcompat.widget.AppCompatTextView tvLineSpacingLabel;
    public final androidx.appcompat.widget.AppCompatTextView tvLineSpacingValue;
    public final androidx.appcompat.widget.AppCompatTextView tvMarginLabel;
    public final androidx.appcompat.widget.AppCompatTextView tvMarginValue;
    public final androidx.appcompat.widget.AppCompatTextView tvParagraphSpacingLabel;
    public final androidx.appcompat.widget.AppCompatTextView tvParagraphSpacingValue;
    public final androidx.appcompat.widget.AppCompatTextView tvTitle;
    public final androidx.appcompat.widget.AppCompatTextView tvWordSpacingLabel;
    public final androidx.appcompat.widget.AppCompatTextView tvWordSpacingValue;

    /**
     * Parameters are taken by position. With five seek bars and eleven text views of the same
     * types, swapping two arguments here or in the subclass compiles but wires the wrong view, so
     * the field order, this parameter list and the subclass's casts must change together.
     */
    protected SpacingSettingBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatImageView ivBack
        , androidx.appcompat.widget.AppCompatImageView ivReset
        , android.widget.LinearLayout llBack
        , android.widget.LinearLayout llRoot
        , android.widget.LinearLayout llLetter
        , android.widget.LinearLayout llWord
        , androidx.appcompat.widget.AppCompatSeekBar sbCharacterSpacing
        , androidx.appcompat.widget.AppCompatSeekBar sbLineSpacing
        , androidx.appcompat.widget.AppCompatSeekBar sbMargin
        , androidx.appcompat.widget.AppCompatSeekBar sbParagraphSpacing
        , androidx.appcompat.widget.AppCompatSeekBar sbWordSpacing
        , androidx.appcompat.widget.AppCompatTextView tvCharacterSpacingLabel
        , androidx.appcompat.widget.AppCompatTextView tvCharacterSpacingValue
        , androidx.appcompat.widget.AppCompatTextView tvLineSpacingLabel
        , androidx.appcompat.widget.AppCompatTextView tvLineSpacingValue
        , androidx.appcompat.widget.AppCompatTextView tvMarginLabel
        , androidx.appcompat.widget.AppCompatTextView tvMarginValue
        , androidx.appcompat.widget.AppCompatTextView tvParagraphSpacingLabel
        , androidx.appcompat.widget.AppCompatTextView tvParagraphSpacingValue
        , androidx.appcompat.widget.AppCompatTextView tvTitle
        , androidx.appcompat.widget.AppCompatTextView tvWordSpacingLabel
        , androidx.appcompat.widget.AppCompatTextView tvWordSpacingValue
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.ivBack = ivBack;
        this.ivReset = ivReset;
        this.llBack = llBack;
        this.llRoot = llRoot;
        this.llLetter = llLetter;
        this.llWord = llWord;
        this.sbCharacterSpacing = sbCharacterSpacing;
        this.sbLineSpacing = sbLineSpacing;
        this.sbMargin = sbMargin;
        this.sbParagraphSpacing = sbParagraphSpacing;
        this.sbWordSpacing = sbWordSpacing;
        this.tvCharacterSpacingLabel = tvCharacterSpacingLabel;
        this.tvCharacterSpacingValue = tvCharacterSpacingValue;
        this.tvLineSpacingLabel = tvLineSpacingLabel;
        this.tvLineSpacingValue = tvLineSpacingValue;
        this.tvMarginLabel = tvMarginLabel;
        this.tvMarginValue = tvMarginValue;
        this.tvParagraphSpacingLabel = tvParagraphSpacingLabel;
        this.tvParagraphSpacingValue = tvParagraphSpacingValue;
        this.tvTitle = tvTitle;
        this.tvWordSpacingLabel = tvWordSpacingLabel;
        this.tvWordSpacingValue = tvWordSpacingValue;
    }

    @NonNull
    public static SpacingSettingBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Passes the default DataBindingComponent. A non-null root supplies layout params; with
        // attachToRoot true the inflated tree is added to root, and otherwise the caller must add
        // it.
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static SpacingSettingBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // Inflates fragment_spacing_setting and returns the binding that inflateInternal creates
        // for it; the binding component is passed as an Object and is not checked here.
        return androidx.databinding.ViewDataBinding.<SpacingSettingBinding>inflateInternal(inflater, R.layout.fragment_spacing_setting, root, attachToRoot, bindingComponent);
    }
}
