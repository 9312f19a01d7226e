/*
 * Holds the reading goal views (card, goal text, progress view, duration, root container and
 * streak text) for a concrete binding to fill.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.widget.SemiCircleProgressView;

public abstract class ReadingGoalBindingBase extends ViewDataBinding {

    public final MaterialCardView goalCard;

    public final AppCompatTextView goalTv;

    public final SemiCircleProgressView progressView;

    public final AppCompatTextView readingDurationTv;

    public final LinearLayout container;

    public final AppCompatTextView streakTv;

    /**
     * The subclass passes views in this parameter order, cast from its bindings array.
     */
    protected ReadingGoalBindingBase(Object _bindingComponent, View _root, int _localFieldCount, MaterialCardView goalCard,
            AppCompatTextView goalTv, SemiCircleProgressView progressView, AppCompatTextView readingDurationTv,
            LinearLayout container, AppCompatTextView streakTv) {
        super(_bindingComponent, _root, _localFieldCount);
        this.goalCard=goalCard;
        this.goalTv=goalTv;
        this.progressView=progressView;
        this.readingDurationTv=readingDurationTv;
        this.container=container;
        this.streakTv=streakTv;
    }

}
