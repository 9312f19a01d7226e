package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.search.state.SearchRecommendUiState;

/**
 * Databinding code to assign values to views
 */
public abstract class ItemSearchRecommendPromptBinding extends androidx.databinding.ViewDataBinding {

    // Protected constructor for child classes
    protected ItemSearchRecommendPromptBinding(Object bindingComponent, View root, int localFieldCount, AppCompatTextView textView) {
        // Holds a single text view; item starts null until a subclass assigns it.
        super(bindingComponent, root, localFieldCount);
        this.textView = textView;
    }

    // View fields
    public final androidx.appcompat.widget.AppCompatTextView textView;

    // Accessor fields
    protected SearchRecommendUiState.PromptUiState item;

    @androidx.annotation.Nullable
    public SearchRecommendUiState.PromptUiState getItem() {
        return item;
    }
}
