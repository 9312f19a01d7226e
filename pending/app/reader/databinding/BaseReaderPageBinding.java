package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.solviria.app.reader.page.ReaderViewModel;

/**
 * View holder for a reader page; mViewModel holds the ReaderViewModel given to the layout.
 */
public abstract class BaseReaderPageBinding extends ViewDataBinding {

    public final android.widget.FrameLayout contentLayout;
    public final com.airbnb.lottie.LottieAnimationView lottieView;
    public final android.view.View overlayView;
    public final androidx.appcompat.widget.AppCompatImageView iconView;
    public final com.google.android.material.button.MaterialButton actionButton;
    public final android.widget.LinearLayout bottomLayout;
    /**
     * Null until a subclass stores it through its variable setter.
     */
    protected ReaderViewModel mViewModel;

    protected BaseReaderPageBinding(Object bindingComponent, View root, int localFieldCount
        , FrameLayout contentLayout
        , LottieAnimationView lottieView
        , View overlayView
        , AppCompatImageView iconView
        , MaterialButton actionButton
        , LinearLayout bottomLayout
    ) {
        // Views are assigned once here, in parameter order.
        super(bindingComponent, root, localFieldCount);
        this.contentLayout = contentLayout;
        this.lottieView = lottieView;
        this.overlayView = overlayView;
        this.iconView = iconView;
        this.actionButton = actionButton;
        this.bottomLayout = bottomLayout;
    }

}
