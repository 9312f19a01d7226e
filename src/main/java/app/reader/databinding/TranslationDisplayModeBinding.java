/*
 * Abstract binding for the translation display mode layout, holding its two option text views; the
 * static inflate methods return the binding created for R.layout.dialog_translation_display_mode.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/**
 * 翻译显示模式选择布局。
 *
 * <p>包含两个选项：</p>
 * <ul>
 *   <li><b>双语对照（{@code bilingualText}）</b></li>
 *   <li><b>仅译文（{@code translationOnlyText}）</b></li>
 * </ul>
 *
 * <p>每个选项由一个 {@link androidx.appcompat.widget.AppCompatTextView} 构成，
 * 根布局为 {@link android.widget.LinearLayout}。</p>
 *
 * <p><b>文件位置</b>：{@code res/layout/dialog_translation_display_mode.xml}</p>
 */
public abstract class TranslationDisplayModeBinding extends ViewDataBinding {

    /**
     * 双语对照选项文本。
     */
    public final AppCompatTextView bilingualText;

    /**
     * 仅译文选项文本。
     */
    public final AppCompatTextView translationOnlyText;

    /**
     * The first three arguments go unchanged to the ViewDataBinding base; the two views are stored
     * as given.
     */
    protected TranslationDisplayModeBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AppCompatTextView bilingualText, AppCompatTextView translationOnlyText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bilingualText = bilingualText;
        this.translationOnlyText = translationOnlyText;
    }

    /**
     * Takes no parent, so the caller receives a detached view tree and must attach its root
     * itself.
     */
    @NonNull
    public static TranslationDisplayModeBinding inflate(@NonNull LayoutInflater inflater) {
        // DataBindingUtil.getDefaultComponent() supplies the default binding component.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static TranslationDisplayModeBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object _bindingComponent) {
        // Passes a null parent with attachToRoot false, so LayoutInflater attaches nothing and
        // builds no LayoutParams for the root from a parent; the result is cast to this type.
        return (TranslationDisplayModeBinding)ViewDataBinding.inflateInternal(inflater, R.layout.dialog_translation_display_mode, null, false, _bindingComponent);
    }

}
