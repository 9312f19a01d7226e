/*
 * Abstract holder for a Lottie animation view and a material button, plus a nullable
 * AdvanceSearchFragment kept in the view model field. No setter is declared here, so mViewModel
 * stays null unless a subclass assigns it, and getViewModel returns it as is.
 */
package app.binding3;

import android.view.View;

import app.search.advance.AdvanceSearchFragment;

public abstract class LottieButtonBinding extends androidx.databinding.ViewDataBinding {

    public final com.airbnb.lottie.LottieAnimationView animationView;
    public final com.google.android.material.button.MaterialButton actionButton;
    @androidx.annotation.Nullable
    protected AdvanceSearchFragment mViewModel;

    protected LottieButtonBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.airbnb.lottie.LottieAnimationView animationView
        , com.google.android.material.button.MaterialButton actionButton
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.animationView = animationView;
        this.actionButton = actionButton;
    }

    @androidx.annotation.Nullable
    public AdvanceSearchFragment getViewModel() {
        return mViewModel;
    }
}
