package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;

/**
 * TTS 段落样式选择项布局。
 *
 * <ul>
 *   <li><b>样式卡片（{@code styleCard}）</b> — 根布局</li>
 *   <li><b>选中状态指示器（{@code selectedIcon}）</b></li>
 *   <li><b>样例文本（{@code sampleText}）</b></li>
 *   <li><b>样式名称（{@code styleName}）</b></li>
 * </ul>
 *
 * <p><b>文件位置</b>：{@code res/layout/item_tts_paragraph_style.xml}</p>
 *
 * @see MaterialCardView
 */
public abstract class TextStyleItemBinding extends ViewDataBinding {

    /**
     * 样式卡片（根布局）。
     */
    public final MaterialCardView styleCard;

    /**
     * 选中状态指示器图标。
     */
    public final AppCompatImageView selectedIcon;

    /**
     * 样例文本。
     */
    public final AppCompatTextView sampleText;

    /**
     * 样式名称。
     */
    public final AppCompatTextView styleName;

    /**
     * The first three arguments go unchanged to the ViewDataBinding base; the rest are the card, icon, sample
     * and name views in layout order.
     */
    protected TextStyleItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
            MaterialCardView styleCard, AppCompatImageView selectedIcon, AppCompatTextView sampleText,
            AppCompatTextView styleName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.styleCard = styleCard;
        this.selectedIcon = selectedIcon;
        this.sampleText = sampleText;
        this.styleName = styleName;
    }

    @NonNull
    public static TextStyleItemBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup root,
            boolean attachToRoot) {
        // Delegates with the default binding component from DataBindingUtil.getDefaultComponent().
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static TextStyleItemBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup root,
                                               boolean attachToRoot, @Nullable Object _bindingComponent) {
        return (TextStyleItemBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_tts_paragraph_style, root, attachToRoot, _bindingComponent);
    }

}
