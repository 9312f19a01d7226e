/*
 * Holds typed, public references to thirteen views of a search dialog layout, so callers reach
 * them without looking them up by id. A concrete subclass finds each view in the inflated
 * hierarchy and hands them all to the constructor. The constructor passes its first three
 * arguments to ViewDataBinding and stores the rest unchanged.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.edittext.ActionEditText;

/**
 * Declares no binding variables or rebind logic, so a subclass must implement executeBindings and
 * the other abstract ViewDataBinding hooks.
 */
public abstract class AbstractAnnotationDialogBinding extends ViewDataBinding {

    /**
     * Each field is public and final: it is set once in the constructor, and callers read the view
     * directly rather than through a getter.
     */
    public final AppCompatTextView noSearchResultTv;
    public final AppCompatImageView searchBookClean;
    public final MaterialCardView searchBooksCardView;
    public final ActionEditText searchBooksEt;
    public final TextView searchCancel;
    public final FrameLayout searchCancelSlide;
    public final DragToDismissLayout searchGestureRootView;
    public final ConstraintLayout searchHistoryBar;
    public final AppCompatImageView searchHistoryClean;
    public final RecyclerView searchHistoryRecyclerView;
    public final AppCompatTextView searchHistoryTitle;
    public final RecyclerView searchRecyclerView;
    public final ShapeableImageView slideCloseIv;

    /**
     * _localFieldCount sets how many observable fields the base class can track. The views are
     * stored as given with no null checks, so a null argument leaves its field null.
     */
    protected AbstractAnnotationDialogBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatTextView noSearchResultTv, AppCompatImageView searchBookClean, MaterialCardView searchBooksCardView, ActionEditText searchBooksEt, TextView searchCancel, FrameLayout searchCancelSlide, DragToDismissLayout searchGestureRootView, ConstraintLayout searchHistoryBar, AppCompatImageView searchHistoryClean, RecyclerView searchHistoryRecyclerView, AppCompatTextView searchHistoryTitle, RecyclerView searchRecyclerView, ShapeableImageView slideCloseIv) {
        super(_bindingComponent, _root, _localFieldCount);
        this.noSearchResultTv = noSearchResultTv;
        this.searchBookClean = searchBookClean;
        this.searchBooksCardView = searchBooksCardView;
        this.searchBooksEt = searchBooksEt;
        this.searchCancel = searchCancel;
        this.searchCancelSlide = searchCancelSlide;
        this.searchGestureRootView = searchGestureRootView;
        this.searchHistoryBar = searchHistoryBar;
        this.searchHistoryClean = searchHistoryClean;
        this.searchHistoryRecyclerView = searchHistoryRecyclerView;
        this.searchHistoryTitle = searchHistoryTitle;
        this.searchRecyclerView = searchRecyclerView;
        this.slideCloseIv = slideCloseIv;
    }
}
