/*
 * Exposes a book RecyclerView and an icon view by final reference. It also holds a
 * NotMatchBookListViewModel in a protected field that subclasses assign and getViewModel returns,
 * which is null until then.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.page.search.advance.fragment.notmatch.NotMatchBookListViewModel;

/**
 * Databinding code to assign values to views
 */
public abstract class NotMatchBookListBinding extends androidx.databinding.ViewDataBinding {

    // Protected constructor for child classes
    protected NotMatchBookListBinding(Object bindingComponent, View root, int localFieldCount, RecyclerView recyclerView, AppCompatImageView iconView) {
        super(bindingComponent, root, localFieldCount);
        // The recyclerView argument is stored as bookRecyclerView.
        this.bookRecyclerView = recyclerView;
        this.iconView = iconView;
    }

    // View fields
    protected NotMatchBookListViewModel viewModel;
    public final androidx.recyclerview.widget.RecyclerView bookRecyclerView;
    public final androidx.appcompat.widget.AppCompatImageView iconView;

    @androidx.annotation.Nullable
    public NotMatchBookListViewModel getViewModel() {
        return viewModel;
    }
}
