/*
 * Holds four included HomeStateBaseBinding items placed between a start and an end Guideline,
 * driven by a HomeAllBookGroupUiState. Subclasses implement setUiState, and getUiState returns the
 * stored state, which is null until one is set. The constructor stores each view once in a final
 * field, in the order start, end, then first to fourth.
 */
package app.binding3;

import android.view.View;

import androidx.constraintlayout.widget.Guideline;

import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState;

public abstract class HomeUiStateBinding extends androidx.databinding.ViewDataBinding {
    protected HomeAllBookGroupUiState mUiState;
    public final Guideline endGuideline;
    public final Guideline startGuideline;
    /**
     * Each item is an included layout's binding, so its views are reached through that binding
     * rather than through this one.
     */
    public final HomeStateBaseBinding firstItem;
    public final HomeStateBaseBinding fourthItem;
    public final HomeStateBaseBinding secondItem;
    public final HomeStateBaseBinding thirdItem;
    protected HomeUiStateBinding(Object _bindingComponent, View _root,int _localFieldCount
        ,androidx.constraintlayout.widget.Guideline startGuideline
        ,androidx.constraintlayout.widget.Guideline endGuideline
        ,HomeStateBaseBinding firstItem
        ,HomeStateBaseBinding secondItem
        ,HomeStateBaseBinding thirdItem
        ,HomeStateBaseBinding fourthItem
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.startGuideline = startGuideline;
        this.endGuideline = endGuideline;
        this.firstItem = firstItem;
        this.secondItem = secondItem;
        this.thirdItem = thirdItem;
        this.fourthItem = fourthItem;
    }
    public abstract void setUiState(HomeAllBookGroupUiState UiState);


    @androidx.annotation.Nullable
    public HomeAllBookGroupUiState getUiState() {
        return mUiState;
    }
}
