package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

/**
 * 章节标题布局。
 *
 * <p>根布局为 {@link android.widget.FrameLayout}，
 * 包含显示章节标题的 {@link androidx.appcompat.widget.AppCompatTextView}。</p>
 */
public abstract class ChapterTitleBinding extends ViewDataBinding {

    /** 章节标题文本控件。 */
    public final AppCompatTextView chapterTv;

    /**
     * Stores the title view found in the inflated layout; the first three arguments go unchanged
     * to the ViewDataBinding base.
     */
    protected ChapterTitleBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AppCompatTextView chapterTv) {
        super(_bindingComponent, _root, _localFieldCount);
        this.chapterTv = chapterTv;
    }

}
