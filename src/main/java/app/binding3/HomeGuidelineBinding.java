/*
 * Holds two guidelines and four panels, each a HomeStateBaseBinding, together with a
 * HomeAllBookGroupUiState. A subclass passes the views and included bindings positionally to the
 * protected constructor and implements setUiState. getUiState returns the stored state, which is
 * null until a subclass assigns mUiState.
 */
package app.binding3;

import android.view.View;

import androidx.constraintlayout.widget.Guideline;

import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState;

public abstract class HomeGuidelineBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.constraintlayout.widget.Guideline endGuideline;
    public final app.binding3.HomeStateBaseBinding firstPanel;
    public final app.binding3.HomeStateBaseBinding fourthPanel;
    public final androidx.constraintlayout.widget.Guideline startGuideline;
    public final app.binding3.HomeStateBaseBinding secondPanel;
    public final app.binding3.HomeStateBaseBinding thirdPanel;
    protected HomeAllBookGroupUiState mUiState;

    /**
     * Argument order differs from field order: endGuideline comes before startGuideline, and the
     * panels arrive as first, fourth, second, then third.
     */
    protected HomeGuidelineBinding(Object _bindingComponent, View _root, int _localFieldCount, androidx.constraintlayout.widget.Guideline endGuideline, Guideline startGuideline, app.binding3.HomeStateBaseBinding firstPanel, app.binding3.HomeStateBaseBinding fourthPanel, app.binding3.HomeStateBaseBinding secondPanel, app.binding3.HomeStateBaseBinding thirdPanel) {
        super(_bindingComponent, _root, _localFieldCount);
        this.endGuideline = endGuideline;
        this.startGuideline = startGuideline;
        this.firstPanel = firstPanel;
        this.fourthPanel = fourthPanel;
        this.secondPanel = secondPanel;
        this.thirdPanel = thirdPanel;
    }

    public abstract void setUiState(HomeAllBookGroupUiState uiState);

    @androidx.annotation.Nullable
    public HomeAllBookGroupUiState getUiState() {
        return mUiState;
    }
}
