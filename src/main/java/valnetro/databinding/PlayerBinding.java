/*
 * Binds a DemoVoiceUIState to a player card layout. setPlayer stores the state, sets dirty bit 0x1
 * and requests a rebind. executeBindings then copies the state's accessibility label and selected
 * flag onto the inner LinearLayout. The card (slot 0) and that inner layout (slot 1) are reached
 * by position, while the play/pause frame and icon, the loading indicator and the waveform bar
 * come from the id map in slots 2 to 5 and are only exposed, never bound here. No click handling
 * is installed by this class.
 */
package valnetro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.card.MaterialCardView;
import com.masoudss.lib.WaveformSeekBar;
import com.solviria.app.core.uicommon.widget.LoadingIndicatorView;
import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;
import bririvo.DemoVoiceUIState;

public class PlayerBinding extends BasePlayerBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 2 to 5 are mapped here; mapBindings is sized 6 because slots 0 and 1 hold the card
        // and the inner layout.
        sViewsWithIds.put(R.id.playPauseLayout, 2);
        sViewsWithIds.put(R.id.playPauseIv, 3);
        sViewsWithIds.put(R.id.loadingView, 4);
        sViewsWithIds.put(R.id.waveformSeekBar, 5);
    }

    /**
     * The -1 start value is replaced by 0x2 when the constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1;

    public PlayerBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private PlayerBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base parameter order, so slot 1 comes first and the root card at
        // slot 0 comes third.
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[1]
            , (LoadingIndicatorView) bindings[4]
            , (MaterialCardView) bindings[0]
            , (AppCompatImageView) bindings[3]
            , (FrameLayout) bindings[2]
            , (WaveformSeekBar) bindings[5]
        );
        this.playerLayout.setTag(null);
        this.cardView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x2 is the full-invalidate bit. executeBindings tests mask 0x3, so this re-applies
            // the state just as setPlayer's bit 0x1 would.
            mDirtyFlags = 0b10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only BR.o is accepted and cast to DemoVoiceUIState. Any other id returns false, which
        // tells the caller the variable was not set.
        if (BR.o == variableId) {
            setPlayer((DemoVoiceUIState) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count is 0, so no observable is registered to report changes.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Snapshot and clear under the lock; a setPlayer that lands during the pass leaves 0x1
            // for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        DemoVoiceUIState player = mPlayer;
        long playerDirtyFlags = dirtyFlags & 0x3L;
        java.lang.String playerAccessibilityLabel;
        boolean playerSelected;

        // Worked case: flags 0b01 with a selected state give its label and selected=true. Flags
        // 0b01 after setPlayer(null) give a null label and selected=false, which clears the
        // previous values on the view.
        if (playerDirtyFlags != 0 && player != null) {
                playerAccessibilityLabel = player.getAccessibilityLabel();
                playerSelected = player.getSelected();
        }
        else {
            playerAccessibilityLabel = null;
            playerSelected = false;
        }
        // When neither bit is set, the layout keeps whatever it showed before.
        if (playerDirtyFlags != 0) {
            if(getBuildSdkInt() >= 4) {
                    this.playerLayout.setContentDescription(playerAccessibilityLabel);
            }
                this.playerLayout.setSelected(playerSelected);
        }
    }
    /**
     * Views change only when the requested rebind runs executeBindings, not inside this setter.
     */
    public void setPlayer(@Nullable DemoVoiceUIState Player) {
        this.mPlayer = Player;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.o);
        super.requestRebind();
    }
}
