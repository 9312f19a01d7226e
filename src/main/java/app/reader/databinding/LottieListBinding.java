/*
 * Abstract data-binding class for a layout with a Lottie animation, a retry button, a progress
 * bar, a RecyclerView and several text views and containers. It only stores twelve view references
 * in public final fields, set once by the constructor that a subclass calls.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

/**
 * 包含 Lottie 动画、按钮、进度条、列表与文本的布局绑定。
 *
 * @see LottieAnimationView
 * @see RecyclerView
 */
public abstract class LottieListBinding extends ViewDataBinding {

    /**
     * Lottie 动画视图。
     */
    public final LottieAnimationView animationView;

    /**
     * 操作按钮。
     */
    public final MaterialButton btnRetry;

    /**
     * 按钮容器。
     */
    public final LinearLayout loadingDetailContent;

    /**
     * 内容区域容器。
     */
    public final ConstraintLayout parseProgressContent;

    /**
     * 空状态布局容器。
     */
    public final ConstraintLayout parsingContent;

    /**
     * 加载进度条。
     */
    public final ContentLoadingProgressBar pbParseProgress;

    /**
     * 底部容器。
     */
    public final LinearLayout retryRequiredContent;

    /**
     * 列表 RecyclerView。
     */
    public final RecyclerView rvConfigContent;

    /**
     * 主标题文本。
     */
    public final AppCompatTextView tvParseDesc;

    /**
     * 副标题文本。
     */
    public final AppCompatTextView tvParseProgress;

    /** 操作文本。 */
    public final AppCompatTextView tvParseTitle;

    /** 提示文本。 */
    public final AppCompatTextView tvRetryRequiredDesc;

    /**
     * The four leading parameters go to the ViewDataBinding base; the twelve views that follow must be passed
     * in the declared order.
     */
    protected LottieListBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                LottieAnimationView animationView, MaterialButton btnRetry,
                                LinearLayout loadingDetailContent, ConstraintLayout parseProgressContent,
                                ConstraintLayout parsingContent, ContentLoadingProgressBar pbParseProgress,
                                LinearLayout retryRequiredContent, RecyclerView rvConfigContent,
                                AppCompatTextView tvParseDesc, AppCompatTextView tvParseProgress,
                                AppCompatTextView tvParseTitle, AppCompatTextView tvRetryRequiredDesc) {
        // Only the first three parameters reach the ViewDataBinding base; the twelve views after
        // them are stored without null checks.
        super(_bindingComponent, _root, _localFieldCount);
        // Each field takes the parameter of the same name, so the order of arguments, not the
        // layout, decides which view lands where. Passing two of the same-typed text views or
        // containers swapped would compile but mislabel them.
        this.animationView = animationView;
        this.btnRetry = btnRetry;
        this.loadingDetailContent = loadingDetailContent;
        this.parseProgressContent = parseProgressContent;
        this.parsingContent = parsingContent;
        this.pbParseProgress = pbParseProgress;
        this.retryRequiredContent = retryRequiredContent;
        // rvConfigContent is stored as passed; no adapter or layout manager is set here.
        this.rvConfigContent = rvConfigContent;
        this.tvParseDesc = tvParseDesc;
        this.tvParseProgress = tvParseProgress;
        this.tvParseTitle = tvParseTitle;
        // The fields are final, so these references cannot change for the lifetime of the binding.
        this.tvRetryRequiredDesc = tvRetryRequiredDesc;
    }

}
