/*
 * Exposes the seventeen views of a search bar as public final fields so callers can use them
 * without lookups. A subclass finds and casts the views and passes them through the protected
 * constructor, which stores each one once. Most views come in five groups sharing a suffix
 * (Continue, NextResult, PreProgress, PreResult, StayHere): a LinearLayout, an AppCompatImageView
 * and an AppCompatTextView. A jump-bar LinearLayout and a ReaderBottomContainer complete the set.
 * No data is bound; rebinding lives in ViewDataBinding.
 */
package app.reader.databinding;

import android.view.View;

/**
 * Abstract; only a subclass can supply the views.
 */
public abstract class SearchBarBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatImageView ivSearchContinue;
    public final androidx.appcompat.widget.AppCompatImageView ivSearchNextResult;
    public final androidx.appcompat.widget.AppCompatImageView ivSearchPreProgress;
    public final androidx.appcompat.widget.AppCompatImageView ivSearchPreResult;
    public final androidx.appcompat.widget.AppCompatImageView ivSearchStayHere;
    /**
     * The one field not of a stock widget type; SearchBarBindingImpl passes the root view here.
     */
    public final com.solviria.app.reader.widget.ReaderBottomContainer searchBottomContainer;
    public final android.widget.LinearLayout searchContinue;
    /**
     * The only LinearLayout without an icon and a label of matching suffix.
     */
    public final android.widget.LinearLayout searchJumpBar;
    public final android.widget.LinearLayout searchNextResult;
    public final android.widget.LinearLayout searchPreProgress;
    public final android.widget.LinearLayout searchPreResult;
    public final android.widget.LinearLayout searchStayHere;
    public final androidx.appcompat.widget.AppCompatTextView tvSearchContinue;
    public final androidx.appcompat.widget.AppCompatTextView tvSearchNextResult;
    public final androidx.appcompat.widget.AppCompatTextView tvSearchPreProgress;
    public final androidx.appcompat.widget.AppCompatTextView tvSearchPreResult;
    public final androidx.appcompat.widget.AppCompatTextView tvSearchStayHere;

    /**
     * Arguments are positional, and many share a type: five image views, six LinearLayouts and
     * five text views. A swapped pair compiles yet wires, for example, the next-result icon into
     * ivSearchPreResult. Keep this order in step with the field list and with the subclass that
     * calls it.
     */
    protected SearchBarBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatImageView ivSearchContinue
        , androidx.appcompat.widget.AppCompatImageView ivSearchNextResult
        , androidx.appcompat.widget.AppCompatImageView ivSearchPreProgress
        , androidx.appcompat.widget.AppCompatImageView ivSearchPreResult
        , androidx.appcompat.widget.AppCompatImageView ivSearchStayHere
        , com.solviria.app.reader.widget.ReaderBottomContainer searchBottomContainer
        , android.widget.LinearLayout searchContinue
        , android.widget.LinearLayout searchJumpBar
        , android.widget.LinearLayout searchNextResult
        , android.widget.LinearLayout searchPreProgress
        , android.widget.LinearLayout searchPreResult
        , android.widget.LinearLayout searchStayHere
        , androidx.appcompat.widget.AppCompatTextView tvSearchContinue
        , androidx.appcompat.widget.AppCompatTextView tvSearchNextResult
        , androidx.appcompat.widget.AppCompatTextView tvSearchPreProgress
        , androidx.appcompat.widget.AppCompatTextView tvSearchPreResult
        , androidx.appcompat.widget.AppCompatTextView tvSearchStayHere
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.ivSearchContinue = ivSearchContinue;
        this.ivSearchNextResult = ivSearchNextResult;
        this.ivSearchPreProgress = ivSearchPreProgress;
        this.ivSearchPreResult = ivSearchPreResult;
        this.ivSearchStayHere = ivSearchStayHere;
        this.searchBottomContainer = searchBottomContainer;
        this.searchContinue = searchContinue;
        this.searchJumpBar = searchJumpBar;
        this.searchNextResult = searchNextResult;
        this.searchPreProgress = searchPreProgress;
        this.searchPreResult = searchPreResult;
        this.searchStayHere = searchStayHere;
        this.tvSearchContinue = tvSearchContinue;
        this.tvSearchNextResult = tvSearchNextResult;
        this.tvSearchPreProgress = tvSearchPreProgress;
        this.tvSearchPreResult = tvSearchPreResult;
        this.tvSearchStayHere = tvSearchStayHere;
    }

}
