/*
 * Base for the save-voice binding. It exposes a title, a name field, a subtitle, a save button and
 * two RecyclerViews, and holds a SaveCloneVoiceViewModel. The constructor stores each view in a
 * public final field in parameter order, so callers reach the views directly. Both lists share one
 * type, so swapping the avatarList and demoList arguments would still compile and would bind the
 * wrong list.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice.SaveCloneVoiceViewModel;

public abstract class AbstractSaveVoiceBinding extends androidx.databinding.ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatTextView titleText;
    public final androidx.appcompat.widget.AppCompatEditText nameEditText;
    public final androidx.appcompat.widget.AppCompatTextView subtitleText;
    public final com.google.android.material.button.MaterialButton saveButton;
    public final androidx.recyclerview.widget.RecyclerView avatarList;
    public final androidx.recyclerview.widget.RecyclerView demoList;
    /**
     * Stays null until the subclass setter assigns it.
     */
    protected SaveCloneVoiceViewModel mModel;

    protected AbstractSaveVoiceBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatTextView titleText
        , androidx.appcompat.widget.AppCompatEditText nameEditText
        , androidx.appcompat.widget.AppCompatTextView subtitleText
        , com.google.android.material.button.MaterialButton saveButton
        , androidx.recyclerview.widget.RecyclerView avatarList
        , androidx.recyclerview.widget.RecyclerView demoList
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.nameEditText = nameEditText;
        this.subtitleText = subtitleText;
        this.saveButton = saveButton;
        this.avatarList = avatarList;
        this.demoList = demoList;
    }
}
