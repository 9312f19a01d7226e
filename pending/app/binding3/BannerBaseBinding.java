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
    public final Banner banner;
    public final MaterialCardView cardView;
    public final Guideline topGuideline;
    public final RectangleIndicator indicator;
    public final MaterialButton button;
    public final MaterialCardView cardView2;
    public final AppCompatTextView textView;
    public final Guideline bottomGuideline;
    public final MaterialButton button2;
    public final RecyclerView recyclerView;
    public final AppCompatTextView textView2;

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
        this.banner = banner;
        this.cardView = cardView;
        this.topGuideline = topGuideline;
        this.indicator = indicator;
        this.button = button;
        this.cardView2 = cardView2;
        this.textView = textView;
        this.bottomGuideline = bottomGuideline;
        this.button2 = button2;
        this.recyclerView = recyclerView;
        this.textView2 = textView2;
    }
}
