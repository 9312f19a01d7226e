/*
 * Exposes twenty views of a sheet layout as typed public fields for use by other code. The
 * constructor is the only behaviour: a concrete subclass finds the views in the inflated layout
 * and passes them in a fixed order, and each is stored in the field of the same name. No variables
 * or binding expressions are declared here.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.textview.DrawableCenterTextView;
import com.solviria.app.core.uicommon.widget.MidThicknessTextView;

/**
 * Abstract because the ViewDataBinding hooks, such as executeBindings and setVariable, are left to
 * the concrete binding.
 */
public abstract class AbstractCatalogueSheetBinding extends ViewDataBinding {

    public final RecyclerView bookmarkList;
    public final FrameLayout bookmarkListContainer;
    public final MaterialCardView bookmarkTabCard;
    public final DrawableCenterTextView bookmarkTabView;
    public final FrameLayout catalogueFastScrollThumb;
    public final FrameLayout catalogueFastScrollTrack;
    public final RecyclerView catalogueList;
    public final FrameLayout catalogueListContainer;
    public final MaterialCardView catalogueTabCard;
    public final DrawableCenterTextView catalogueTabView;
    public final FrameLayout cancelLayout;
    public final FrameLayout gestureRootView;
    public final LinearLayout emptyLayout;
    public final RelativeLayout topLayout;
    public final MaterialCardView searchBooksCard;
    public final DrawableCenterTextView searchBooksEditText;
    public final FrameLayout searchTabContainer;
    public final AppCompatTextView bookmarkCountText;
    public final AppCompatTextView emptyTitleText;
    public final MidThicknessTextView linkTitleText;

    /**
     * Parameter order must match the order the subclass passes views in. With seven FrameLayout,
     * three MaterialCardView and three DrawableCenterTextView parameters, swapped arguments of the
     * same type still compile but bind the wrong view.
     */
    protected AbstractCatalogueSheetBinding(Object _bindingComponent, View _root, int _localFieldCount, RecyclerView bookmarkList, FrameLayout bookmarkListContainer, MaterialCardView bookmarkTabCard, DrawableCenterTextView bookmarkTabView, FrameLayout catalogueFastScrollThumb, FrameLayout catalogueFastScrollTrack, RecyclerView catalogueList, FrameLayout catalogueListContainer, MaterialCardView catalogueTabCard, DrawableCenterTextView catalogueTabView, FrameLayout cancelLayout, FrameLayout gestureRootView, LinearLayout emptyLayout, RelativeLayout topLayout, MaterialCardView searchBooksCard, DrawableCenterTextView searchBooksEditText, FrameLayout searchTabContainer, AppCompatTextView bookmarkCountText, AppCompatTextView emptyTitleText, MidThicknessTextView linkTitleText) {
        // ViewDataBinding uses _localFieldCount to size its set of observed fields;
        // CatalogueSheetBinding passes 0, so none are observed.
        super(_bindingComponent, _root, _localFieldCount);
        this.bookmarkList = bookmarkList;
        this.bookmarkListContainer = bookmarkListContainer;
        this.bookmarkTabCard = bookmarkTabCard;
        this.bookmarkTabView = bookmarkTabView;
        this.catalogueFastScrollThumb = catalogueFastScrollThumb;
        this.catalogueFastScrollTrack = catalogueFastScrollTrack;
        this.catalogueList = catalogueList;
        this.catalogueListContainer = catalogueListContainer;
        this.catalogueTabCard = catalogueTabCard;
        this.catalogueTabView = catalogueTabView;
        this.cancelLayout = cancelLayout;
        this.gestureRootView = gestureRootView;
        this.emptyLayout = emptyLayout;
        this.topLayout = topLayout;
        this.searchBooksCard = searchBooksCard;
        this.searchBooksEditText = searchBooksEditText;
        this.searchTabContainer = searchTabContainer;
        this.bookmarkCountText = bookmarkCountText;
        this.emptyTitleText = emptyTitleText;
        this.linkTitleText = linkTitleText;
    }
}
