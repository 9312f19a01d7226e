/*
 * Base for a loading screen binding. It stores the animation view and a button, and it keeps a
 * BookLoadingViewModel that a subclass assigns and getViewModel returns.
 */
package app.binding3;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.solviria.app.page.book.loading.BookLoadingViewModel;

public abstract class BookLoadingBaseBinding extends ViewDataBinding {
    public final LottieAnimationView animationView;
    public final MaterialButton button;

    protected BookLoadingBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
            , LottieAnimationView animationView
            , MaterialButton button
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.animationView = animationView;
        this.button = button;
    }

    /**
     * Stays null until a subclass sets it. BookLoadingBinding assigns it in setModel and reads it
     * again on every button tap.
     */
    protected BookLoadingViewModel viewModel;

    @androidx.annotation.Nullable
    public BookLoadingViewModel getViewModel() {
        return viewModel;
    }
}
