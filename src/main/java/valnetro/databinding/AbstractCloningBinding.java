/*
 * Base for a binding that exposes an animation, a card and two text views, and keeps a
 * VoiceCloningViewModel. The constructor takes the views in a fixed order and stores each in a
 * public final field. The subclass decides which mapped view goes into which slot, so the field
 * names reflect only the order of the parameters.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.cloning.VoiceCloningViewModel;

public abstract class AbstractCloningBinding extends androidx.databinding.ViewDataBinding {
    public final com.airbnb.lottie.LottieAnimationView animation;
    public final com.google.android.material.card.MaterialCardView card;
    public final androidx.appcompat.widget.AppCompatTextView titleText;
    public final androidx.appcompat.widget.AppCompatTextView subtitleText;
    /**
     * Set by the subclass setter, and null until that setter runs.
     */
    protected VoiceCloningViewModel mModel;

    protected AbstractCloningBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.airbnb.lottie.LottieAnimationView animation
        , com.google.android.material.card.MaterialCardView card
        , androidx.appcompat.widget.AppCompatTextView titleText
        , androidx.appcompat.widget.AppCompatTextView subtitleText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.animation = animation;
        this.card = card;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }
}
