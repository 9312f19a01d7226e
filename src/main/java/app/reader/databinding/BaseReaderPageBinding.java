/*
 * Holds the reader page's views as public final fields: container, Lottie animation, cover views,
 * cancel button and loading layout. A subclass fills them through the protected constructor after
 * ViewDataBinding is set up.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.solviria.app.reader.page.ReaderViewModel;

public abstract class BaseReaderPageBinding extends ViewDataBinding {

    public final android.widget.FrameLayout activityContainer;
    public final com.airbnb.lottie.LottieAnimationView animationView;
    public final android.view.View bookCover2;
    public final androidx.appcompat.widget.AppCompatImageView bookCoverIv;
    public final com.google.android.material.button.MaterialButton btnCancel;
    public final android.widget.LinearLayout loadingLayout;
    /**
     * Typed for a ReaderViewModel but never assigned in this class, so it stays null until a
     * subclass sets it.
     */
    protected ReaderViewModel mViewModel;

    /**
     * Stores the six views in parameter order. bookCover2 is typed as a plain View, so whatever
     * view class the subclass finds for it is accepted.
     */
    protected BaseReaderPageBinding(Object bindingComponent, View root, int localFieldCount
        , FrameLayout activityContainer
        , LottieAnimationView animationView
        , View bookCover2
        , AppCompatImageView bookCoverIv
        , MaterialButton btnCancel
        , LinearLayout loadingLayout
    ) {
        super(bindingComponent, root, localFieldCount);
        this.activityContainer = activityContainer;
        this.animationView = animationView;
        this.bookCover2 = bookCover2;
        this.bookCoverIv = bookCoverIv;
        this.btnCancel = btnCancel;
        this.loadingLayout = loadingLayout;
    }

}
