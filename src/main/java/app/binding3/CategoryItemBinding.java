/*
 * Abstract base for a category list item, exposing the item's root RelativeLayout, the category
 * name text view and a nullable BookCategoryInfoUiState. It declares no setter, so subclasses
 * store the state and getCategoryViewModel returns it as is.
 */
package app.binding3;

import android.view.View;

public abstract class CategoryItemBinding extends androidx.databinding.ViewDataBinding {

    public final android.widget.RelativeLayout cateRoot;
    public final androidx.appcompat.widget.AppCompatTextView cateNameView;
    @androidx.annotation.Nullable
    protected com.solviria.app.page.category.BookCategoryInfoUiState mCategoryViewModel;

    protected CategoryItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.RelativeLayout cateRoot
        , androidx.appcompat.widget.AppCompatTextView cateNameView
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cateRoot = cateRoot;
        this.cateNameView = cateNameView;
    }

    @androidx.annotation.Nullable
    public com.solviria.app.page.category.BookCategoryInfoUiState getCategoryViewModel() {
        return mCategoryViewModel;
    }
}
