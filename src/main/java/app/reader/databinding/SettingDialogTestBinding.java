/*
 * Gathers the views of one inflated tree into a single object whose final fields hold the views
 * found by id. inflate inflates R.layout.setting_dialog_test through the given LayoutInflater and
 * hands the resulting view to bind. bind hands it to the private constructor, which runs every
 * lookup against that view. Instances share no state, so callers read the fields straight after
 * bind or inflate returns. getRoot returns the same view the lookups started from.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviria.app.reader.R;

/**
 * Views of R.layout.setting_dialog_test (the reader's test settings panel), looked up by id
 * once; the layout has no bound variables, so this holds only the views.
 */
public final class SettingDialogTestBinding {

    /**
     * The view every lookup started from. After inflate with a non-null parent and attachToParent
     * true, it is the parent rather than the layout's top element.
     */
    @NonNull
    public final View root;

    /**
     * Declared as a plain View, so any view class under R.id.bgView satisfies the assignment.
     */
    @NonNull
    public final android.view.View bgView;

    /**
     * Found like the other image views. Nothing in this class attaches a listener to it or to any
     * other field, so callers wire up all behaviour themselves.
     */
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivClose;

    /**
     * The ivDecrease fields and the ivIncrease fields below are all AppCompatImageView, so a view
     * of another class under one of these ids throws ClassCastException when the constructor
     * assigns it.
     */
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseColor;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseColumnCount;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseFontFamily;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseFontSize;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseFontWeight;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseLetterSpace;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseLineHeight;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseMargin;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseParagraph;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseParagraphIndent;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseTextColor;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseTheme;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivDecreaseWrodSpace;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseColor;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseColumnCount;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseFontFamily;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseFontSize;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseFontWeight;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseLetterSpace;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseLineHeight;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseMargin;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseParagraph;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseParagraphIndent;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseTextColor;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseTheme;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseTvAlign;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivIncreaseWordSpace;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivTvAlign;

    /**
     * Both LinearLayout fields are fixed to that class, so a layout change that swaps either for
     * another ViewGroup breaks its assignment in the constructor.
     */
    @NonNull
    public final android.widget.LinearLayout llAround;

    @NonNull
    public final android.widget.LinearLayout llUpAndDown;

    /**
     * A plain View like bgView, so any class under R.id.textColorView fits.
     */
    @NonNull
    public final android.view.View textColorView;

    /**
     * The tv fields are AppCompatTextView. This class never sets their text, so any value shown
     * comes from the layout or from callers.
     */
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvColumnCount;

    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvFontFamily;

    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvFontSize;

    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvFontWeight;

    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvLetterSpacing;

    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvLineHeight;

    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvMargin;

    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvParagraphIndent;

    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvParagraphSpacing;

    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvTextAlign;

    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvTheme;

    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvWordSpacing;

    /**
     * Private, so instances come only from bind or inflate. It does all 45 lookups in declaration
     * order and stores each result in a final field.
     */
    private SettingDialogTestBinding(@NonNull View root) {
        this.root = root;
        // Each findViewById searches root and its descendants, root included. The layout must hold
        // every id, because an absent one yields null and nothing here checks the result despite
        // the NonNull annotation.
        this.bgView = root.findViewById(R.id.bgView);
        this.ivClose = root.findViewById(R.id.ivClose);
        this.ivDecreaseColor = root.findViewById(R.id.ivDecreaseColor);
        this.ivDecreaseColumnCount = root.findViewById(R.id.ivDecreaseColumnCount);
        this.ivDecreaseFontFamily = root.findViewById(R.id.ivDecreaseFontFamily);
        this.ivDecreaseFontSize = root.findViewById(R.id.ivDecreaseFontSize);
        this.ivDecreaseFontWeight = root.findViewById(R.id.ivDecreaseFontWeight);
        this.ivDecreaseLetterSpace = root.findViewById(R.id.ivDecreaseLetterSpace);
        this.ivDecreaseLineHeight = root.findViewById(R.id.ivDecreaseLineHeight);
        this.ivDecreaseMargin = root.findViewById(R.id.ivDecreaseMargin);
        this.ivDecreaseParagraph = root.findViewById(R.id.ivDecreaseParagraph);
        this.ivDecreaseParagraphIndent = root.findViewById(R.id.ivDecreaseParagraphIndent);
        this.ivDecreaseTextColor = root.findViewById(R.id.ivDecreaseTextColor);
        this.ivDecreaseTheme = root.findViewById(R.id.ivDecreaseTheme);
        this.ivDecreaseWrodSpace = root.findViewById(R.id.ivDecreaseWrodSpace);
        this.ivIncreaseColor = root.findViewById(R.id.ivIncreaseColor);
        this.ivIncreaseColumnCount = root.findViewById(R.id.ivIncreaseColumnCount);
        this.ivIncreaseFontFamily = root.findViewById(R.id.ivIncreaseFontFamily);
        this.ivIncreaseFontSize = root.findViewById(R.id.ivIncreaseFontSize);
        this.ivIncreaseFontWeight = root.findViewById(R.id.ivIncreaseFontWeight);
        this.ivIncreaseLetterSpace = root.findViewById(R.id.ivIncreaseLetterSpace);
        this.ivIncreaseLineHeight = root.findViewById(R.id.ivIncreaseLineHeight);
        this.ivIncreaseMargin = root.findViewById(R.id.ivIncreaseMargin);
        this.ivIncreaseParagraph = root.findViewById(R.id.ivIncreaseParagraph);
        this.ivIncreaseParagraphIndent = root.findViewById(R.id.ivIncreaseParagraphIndent);
        this.ivIncreaseTextColor = root.findViewById(R.id.ivIncreaseTextColor);
        this.ivIncreaseTheme = root.findViewById(R.id.ivIncreaseTheme);
        this.ivIncreaseTvAlign = root.findViewById(R.id.ivIncreaseTvAlign);
        this.ivIncreaseWordSpace = root.findViewById(R.id.ivIncreaseWordSpace);
        this.ivTvAlign = root.findViewById(R.id.ivTvAlign);
        this.llAround = root.findViewById(R.id.llAround);
        this.llUpAndDown = root.findViewById(R.id.llUpAndDown);
        this.textColorView = root.findViewById(R.id.textColorView);
        this.tvColumnCount = root.findViewById(R.id.tvColumnCount);
        this.tvFontFamily = root.findViewById(R.id.tvFontFamily);
        this.tvFontSize = root.findViewById(R.id.tvFontSize);
        this.tvFontWeight = root.findViewById(R.id.tvFontWeight);
        this.tvLetterSpacing = root.findViewById(R.id.tvLetterSpacing);
        this.tvLineHeight = root.findViewById(R.id.tvLineHeight);
        this.tvMargin = root.findViewById(R.id.tvMargin);
        this.tvParagraphIndent = root.findViewById(R.id.tvParagraphIndent);
        this.tvParagraphSpacing = root.findViewById(R.id.tvParagraphSpacing);
        this.tvTextAlign = root.findViewById(R.id.tvTextAlign);
        this.tvTheme = root.findViewById(R.id.tvTheme);
        this.tvWordSpacing = root.findViewById(R.id.tvWordSpacing);
    }

    /**
     * Returns the stored root without any lookup. Callers add it to a window or dialog themselves
     * unless inflate already attached it.
     */
    @NonNull
    public View getRoot() {
        return root;
    }

    /**
     * Wraps a view that is already inflated without inflating anything or checking which layout it
     * came from. A view from another layout leaves fields null or throws on a type mismatch.
     */
    @NonNull
    public static SettingDialogTestBinding bind(@NonNull View root) {
        return new SettingDialogTestBinding(root);
    }

    /**
     * With parent null, attachToParent has no effect and the top element's layout_ attributes get
     * no LayoutParams from a parent. With a parent and attachToParent false, LayoutParams come
     * from the parent but the view is not added to it.
     */
    @NonNull
    public static SettingDialogTestBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // LayoutInflater.inflate returns the parent when it attaches, so bind then searches the
        // whole parent tree. An id repeated elsewhere in that tree can make findViewById return
        // that other view.
        return bind(inflater.inflate(R.layout.setting_dialog_test, parent, attachToParent));
    }
}
