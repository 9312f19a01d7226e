package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.o_2;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

/**
 * 包含 Lottie 动画、按钮、进度条、列表与文本的布局绑定。
 *
 * @see LottieAnimationView
 * @see RecyclerView
 */
public abstract class LottieListBinding extends o_2 {

    /**
     * Lottie 动画视图。
     */
    public final LottieAnimationView lottieView;

    /**
     * 操作按钮。
     */
    public final MaterialButton actionButton;

    /**
     * 按钮容器。
     */
    public final LinearLayout buttonLayout;

    /**
     * 内容区域容器。
     */
    public final ConstraintLayout contentLayout;

    /**
     * 空状态布局容器。
     */
    public final ConstraintLayout emptyLayout;

    /**
     * 加载进度条。
     */
    public final ContentLoadingProgressBar progressBar;

    /**
     * 底部容器。
     */
    public final LinearLayout footerLayout;

    /**
     * 列表 RecyclerView。
     */
    public final RecyclerView recyclerView;

    /**
     * 主标题文本。
     */
    public final AppCompatTextView titleText;

    /**
     * 副标题文本。
     */
    public final AppCompatTextView subtitleText;

    /** 操作文本。 */
    public final AppCompatTextView actionText;

    /** 提示文本。 */
    public final AppCompatTextView hintText;

    /**
     * The four leading parameters go to the o_2 base; the twelve views that follow must be passed
     * in the declared order.
     */
    protected LottieListBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                LottieAnimationView lottieView, MaterialButton actionButton,
                                LinearLayout buttonLayout, ConstraintLayout contentLayout,
                                ConstraintLayout emptyLayout, ContentLoadingProgressBar progressBar,
                                LinearLayout footerLayout, RecyclerView recyclerView,
                                AppCompatTextView titleText, AppCompatTextView subtitleText,
                                AppCompatTextView actionText, AppCompatTextView hintText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.lottieView = lottieView;
        this.actionButton = actionButton;
        this.buttonLayout = buttonLayout;
        this.contentLayout = contentLayout;
        this.emptyLayout = emptyLayout;
        this.progressBar = progressBar;
        this.footerLayout = footerLayout;
        this.recyclerView = recyclerView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.actionText = actionText;
        this.hintText = hintText;
    }

}
