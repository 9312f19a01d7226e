/*
 * Abstract ViewDataBinding base that keeps a SourceModel in a protected field for subclasses and
 * returns it from a nullable getter; no setter is declared here.
 */
package app.binding3;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import model.SourceModel;

public abstract class PlainBinding2 extends ViewDataBinding {

    protected SourceModel data;

    protected PlainBinding2(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }


    @androidx.annotation.Nullable
    public SourceModel getData() {
        return data;
    }
}
