/*
 * Base binding for a list screen with a RecyclerView and an empty-state layout, plus a
 * ReadNoteViewModel slot. getViewModel returns that protected field, which is null until assigned.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.page.note.ReadNoteViewModel;

public abstract class NoteListBinding extends ViewDataBinding {
    public final RecyclerView bookWithNotesRecyclerView;
    public final LinearLayout emptyView;
    protected ReadNoteViewModel viewModel;

    /**
     * The list argument becomes bookWithNotesRecyclerView; emptyView keeps its name.
     */
    protected NoteListBinding(Object _bindingComponent, View _root, int _localFieldCount,
        RecyclerView list, LinearLayout emptyView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bookWithNotesRecyclerView = list;
        this.emptyView = emptyView;
    }

    @androidx.annotation.Nullable
    public ReadNoteViewModel getViewModel() {
        return viewModel;
    }
}
