/*
 * Binds the audio control bar to two UI states. HomeTtsControlUiState supplies the title, cover,
 * play state, visibility and click actions, and HomeTtsDurationUiState supplies the remaining-time
 * text. Bit 0x1 marks a new player model, 0x2 a new playlist model and 0x4 a full invalidate.
 * executeBindings uses masks 0x5 and 0x6, so each model's views are rewritten only when that model
 * changed or an invalidate ran. Three IndexedClickListener objects route clicks back to
 * onItemClick by index, which reads a Kotlin function from the player model at click time and
 * invokes it if present.
 */
package app.binding3;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;

import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;
import app.binding.click.IndexedClickListener;
import app.ui.state.HomeTtsControlUiState;
import app.ui.state.HomeTtsDurationUiState;

public class PlayerControlBinding extends AudioControlBarBinding implements IndexedClickListener.ClickCallback {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Only the cover card has an id entry; slots 0 to 6 are the root and six views found by
        // tag, whose tags the constructor clears.
        sViewsWithIds.put(com.solviria.app.R.id.coverContainerCardView, 7);
    }
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    private final android.view.View.OnClickListener previousClickListener;
    private final android.view.View.OnClickListener nextClickListener;
    private final android.view.View.OnClickListener playClickListener;
    private long mDirtyFlags = -1L;

    public PlayerControlBinding(@androidx.annotation.NonNull androidx.databinding.DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        // The size 8 covers slots 0 to 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private PlayerControlBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // With 0 observed fields, both models are plain objects, so their changes reach the views
        // only through the setters.
        super(bindingComponent, root, 0
            , (com.google.android.material.card.MaterialCardView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            );
        this.coverTitleText.setTag(null);
        this.stopButton.setTag(null);
        this.coverImageView.setTag(null);
        this.playPauseButton.setTag(null);
        // The root is slot 0 and is kept in this class, while the other views are exposed through
        // the superclass.
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.durationText.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        // listeners
        this.previousClickListener = new IndexedClickListener(this, 3);
        this.nextClickListener = new IndexedClickListener(this, 2);
        this.playClickListener = new IndexedClickListener(this, 1);
        // Overwrites the all-ones starting value with 0x4, so the first pass attaches the
        // listeners and, through masks 0x5 and 0x6, also fills both models' views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 31 and 74 are the ids of the two variables; any other id returns false, so the caller
        // knows it was not taken.
        if (31 == variableId) {
            setPlayerModel((HomeTtsControlUiState) variable);
        }
        else if (74 == variableId) {
            setPlaylistModel((HomeTtsDurationUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setPlayerModel(@Nullable HomeTtsControlUiState PlayerModel) {
        // Bit 0x1 triggers only the 0x5 branch, so the duration text is left as is.
        this.mPlayerModel = PlayerModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of this binding under id 31 before scheduling the rebind.
        notifyPropertyChanged(31);
        super.requestRebind();
    }
    public void setPlaylistModel(@Nullable HomeTtsDurationUiState PlaylistModel) {
        // Bit 0x2 triggers only the 0x6 branch, so the title, cover, play state and listeners are
        // untouched.
        this.mPlaylistModel = PlaylistModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(74);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * sourceView is the index given to the IndexedClickListener; any index other than 1 to 3
     * matches no case and nothing runs.
     */
    @Override
    public final void onItemClick(int sourceView, android.view.View callbackArg_0) {
        switch(sourceView) {
            case 1: {
                // localize variables for thread safety
                HomeTtsControlUiState PlayerModel = mPlayerModel;
                boolean PlayerModelPlayPauseActionJavaLangObjectNull = false;
                kotlin.jvm.functions.Function0<kotlin.Unit> PlayerModelPlayPauseAction = null;



                // Both the model and its action must be non-null; otherwise the click is ignored.
                PlayerModelPlayPauseActionJavaLangObjectNull = (PlayerModel) != (null);
                if (PlayerModelPlayPauseActionJavaLangObjectNull) {


                    // The action is read from the current model at click time, so a new model
                    // takes effect without re-attaching listeners.
                    PlayerModelPlayPauseAction = PlayerModel.getPlayPauseAction();

                    boolean PlayerModelPlayPauseActionGetJavaLangObjectNull = (PlayerModelPlayPauseAction) != (null);
                    if (PlayerModelPlayPauseActionGetJavaLangObjectNull) {



                        PlayerModelPlayPauseAction.invoke();
                    }
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                HomeTtsControlUiState PlayerModel = mPlayerModel;
                boolean PlayerModelStopActionJavaLangObjectNull = false;
                kotlin.jvm.functions.Function0<kotlin.Unit> PlayerModelStopAction = null;



                PlayerModelStopActionJavaLangObjectNull = (PlayerModel) != (null);
                if (PlayerModelStopActionJavaLangObjectNull) {


                    PlayerModelStopAction = PlayerModel.getStopAction();

                    boolean PlayerModelStopActionGetJavaLangObjectNull = (PlayerModelStopAction) != (null);
                    if (PlayerModelStopActionGetJavaLangObjectNull) {



                        PlayerModelStopAction.invoke();
                    }
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                HomeTtsControlUiState PlayerModel = mPlayerModel;
                boolean PlayerModelOnClickJavaLangObjectNull = false;
                kotlin.jvm.functions.Function0<kotlin.Unit> PlayerModelOnClick = null;



                PlayerModelOnClickJavaLangObjectNull = (PlayerModel) != (null);
                if (PlayerModelOnClickJavaLangObjectNull) {


                    PlayerModelOnClick = PlayerModel.getOnClick();

                    boolean PlayerModelOnClickGetJavaLangObjectNull = (PlayerModelOnClick) != (null);
                    if (PlayerModelOnClickGetJavaLangObjectNull) {



                        PlayerModelOnClick.invoke();
                    }
                }
                break;
            }
        }
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Both fields are read once into locals, so the whole pass works from a single reading of
        // each model.
        HomeTtsControlUiState PlayerModel = mPlayerModel;
        HomeTtsDurationUiState PlaylistModel = mPlaylistModel;
        java.lang.String PlayerModelTitle = null;
        int JavaLangObjectRPlayerModelCoverNullViewVISIBLEViewGONE = 0;
        boolean PlayerModelIsVisible = false;
        boolean PlayerModelIsPlaying = false;
        java.lang.String JavaLangObjectRPlayerModelIsPlaying = null;
        Drawable PlayerModelIsPlayingDrawable = null;
        java.lang.String JavaLangObjectRPlaylistModelGetDurationR = null;
        boolean PlaylistModelIsVisible = false;
        ImageResData PlayerModelCover = null;
        boolean RPlayerModelCoverNull = false;

        // For example, after setPlayerModel alone the flags are 0x1: 0x1 & 0x5 is non-zero, so
        // this branch runs, while 0x1 & 0x6 is 0, so the duration is left alone.
        long dirtyFlagsAndPLAYERMODEL = dirtyFlags & 0x5L;
        if (dirtyFlagsAndPLAYERMODEL != 0) {



                // With a null model, the title stays null, isVisible and isPlaying stay false and
                // the cover stays null, which below gives the play icon and a visible cover title.
                if (PlayerModel != null) {
                    // read title
                    PlayerModelTitle = PlayerModel.getTitle();
                    // read isVisible
                    PlayerModelIsVisible = PlayerModel.isVisible();
                    // read isPlaying
                    PlayerModelIsPlaying = PlayerModel.isPlaying();
                    // read cover
                    PlayerModelCover = PlayerModel.getCover();
                }
            // isPlaying picks the pair below: true gives the pause description and pause icon,
            // false gives the play ones. The strings come from the play/pause button's resources,
            // and the drawables come through AppCompatResources with its context.
            if((dirtyFlagsAndPLAYERMODEL) != 0) {
                if(PlayerModelIsPlaying) {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x8L;
                }
            }


                // read isPlaying ? str_a11y_pause : str_a11y_play
                JavaLangObjectRPlayerModelIsPlaying = ((PlayerModelIsPlaying) ? (playPauseButton.getResources().getString(com.solviria.app.resource.R.string.str_a11y_pause)) : (playPauseButton.getResources().getString(com.solviria.app.resource.R.string.str_a11y_play)));


                // read isPlaying ? ic_audio_control_pause : ic_audio_control_play
                PlayerModelIsPlayingDrawable = ((PlayerModelIsPlaying) ? (androidx.appcompat.content.res.AppCompatResources.getDrawable(playPauseButton.getContext(), com.solviria.app.R.drawable.ic_audio_control_pause)) : (androidx.appcompat.content.res.AppCompatResources.getDrawable(playPauseButton.getContext(), com.solviria.app.R.drawable.ic_audio_control_play)));

                // A null cover counts as no image; otherwise hasImage decides between the two
                // visibilities below.
                if (PlayerModelCover != null) {
                    // read cover.exists()
                    RPlayerModelCoverNull = PlayerModelCover.hasImage();
                }
            // For example, hasImage true sets the cover title text to GONE because the image
            // shows, while false or a null cover leaves it VISIBLE.
            if((dirtyFlagsAndPLAYERMODEL) != 0) {
                if(RPlayerModelCoverNull) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }


                // read cover.exists() ? View.GONE : View.VISIBLE
                JavaLangObjectRPlayerModelCoverNullViewVISIBLEViewGONE = ((RPlayerModelCoverNull) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        // 0x6 covers a new playlist model or an invalidate; a lone player-model change (0x1) skips
        // it.
        long dirtyFlagsAndPLAYLISTMODEL = dirtyFlags & 0x6L;
        if (dirtyFlagsAndPLAYLISTMODEL != 0) {



                // With a null playlist model, the duration text is null and its visibility false;
                // otherwise getShow gives the visibility and formatRemainingText builds the text
                // with the root view's context.
                if (PlaylistModel != null) {
                    // read isVisible()
                    PlaylistModelIsVisible = PlaylistModel.getShow();
                    // read getDuration()
                    JavaLangObjectRPlaylistModelGetDurationR = PlaylistModel.formatRemainingText(getRoot().getContext());
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // The title goes to both coverTitleText and titleText, and loadImage receives
            // coverTitleText together with the cover.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.coverTitleText, PlayerModelTitle);
            this.coverTitleText.setVisibility(JavaLangObjectRPlayerModelCoverNullViewVISIBLEViewGONE);
            ViewBindings.loadImage(this.coverImageView, PlayerModelCover, this.coverTitleText);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.playPauseButton, PlayerModelIsPlayingDrawable);
            // The whole bar's visibility follows isVisible, so a null model gives false.
            ViewBindings.setVisible(this.rootLayout, PlayerModelIsVisible);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, PlayerModelTitle);
            // setContentDescription needs API level 4, so the description is set only at or above
            // it.
            if (androidx.databinding.ViewDataBinding.getBuildSdkInt() >= 4) {
            this.playPauseButton.setContentDescription(JavaLangObjectRPlayerModelIsPlaying);
            }
        }
        // Listeners are attached only when 0x4 is set, which happens on the first pass and after
        // invalidateAll; the setters never re-attach them.
        if ((dirtyFlags & 0x4L) != 0) {

            // The stop button gets index 2, which runs getStopAction.
            ViewBindings.setClickListener(this.stopButton, this.nextClickListener);
            // The play/pause button gets index 1's listener and the root gets index 3's, so the
            // onClick cases do not follow all of the listener field names.
            ViewBindings.setClickListener(this.playPauseButton, this.playClickListener);
            ViewBindings.setClickListener(this.rootLayout, this.previousClickListener);
        }
        // Uses the value masked before the player branch; the bits added there all lie outside
        // 0x6, so they could not change this test anyway.
        if (dirtyFlagsAndPLAYLISTMODEL != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.durationText, JavaLangObjectRPlaylistModelGetDurationR);
            // The text and its visibility come from the same playlist model and are updated
            // together, only under 0x6.
            ViewBindings.setVisible(this.durationText, PlaylistModelIsVisible);
        }
    }
}
