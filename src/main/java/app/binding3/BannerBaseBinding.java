/*
 * Holds typed references to eleven views: two cards, one with a banner, a rectangle indicator and
 * a next button, and one with a list, its own next button and two text views, plus two guidelines.
 * The class is abstract and has no variables, setters or binding logic, so a concrete subclass
 * must supply every view through the constructor, which stores each one in a public final field.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.youth.banner.Banner;
import com.youth.banner.indicator.RectangleIndicator;

public abstract class BannerBaseBinding extends ViewDataBinding {

    // views
    public final Banner guideBanner;
    public final MaterialCardView guideCard;
    public final Guideline topGuideline;
    public final RectangleIndicator indicator;
    public final MaterialButton nextBtn;
    public final MaterialCardView sourceCard;
    public final AppCompatTextView textView;
    public final Guideline bottomGuideline;
    public final MaterialButton sourceNextBtn;
    public final RecyclerView sourceRecyclerView;
    public final AppCompatTextView textView2;

    /**
     * Arguments are matched by position, not by name, and several names differ from their fields.
     * For example, banner becomes guideBanner, button becomes nextBtn, cardView2 becomes
     * sourceCard and button2 becomes sourceNextBtn. A caller must keep this exact order.
     */
    protected BannerBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
                ,Banner banner
                ,MaterialCardView cardView
                ,Guideline topGuideline
                ,RectangleIndicator indicator
                ,MaterialButton button
                ,MaterialCardView cardView2
                ,AppCompatTextView textView
                ,Guideline bottomGuideline
                ,MaterialButton button2
                ,RecyclerView recyclerView
                ,AppCompatTextView textView2
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.guideBanner = banner;
        this.guideCard = cardView;
        this.topGuideline = topGuideline;
        this.indicator = indicator;
        this.nextBtn = button;
        this.sourceCard = cardView2;
        this.textView = textView;
        this.bottomGuideline = bottomGuideline;
        this.sourceNextBtn = button2;
        this.sourceRecyclerView = recyclerView;
        this.textView2 = textView2;
    }
}
