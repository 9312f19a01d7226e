/*
 * Data binding mapper for a module with no bound layouts of its own. It lists the same five
 * dependent mappers as the bridge implementation, names only BR id 0, and returns null from both
 * getDataBinder overloads for every layout id.
 */
package com.synerel.refresh;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Empty, so lookups return SparseIntArray's default 0 and the i > 0 branches never run.
     */
    private static final SparseIntArray viewTypes = new SparseIntArray(0);

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Lists the base adapters, smart view pager, app core, app resource and list mappers, in
        // that order.
        ArrayList<DataBinderMapper> list = new ArrayList<>(5);
        list.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        list.add(new com.ralravex.smartviewpager.DataBinderMapperImpl());
        list.add(new com.solviria.app.core.DataBinderMapperImpl());
        list.add(new com.solviria.app.resource.DataBinderMapperImpl());
        list.add(new com.synerel.list.DataBinderMapperImpl());
        return list;
    }

    @Override
    public String convertBrIdToString(int localizedId) {
        // Id 0 gives "_all"; SparseArray.get returns null for any id not stored.
        return BrIdNames.names.get(localizedId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        int i = viewTypes.get(layoutId);
        if (i > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag goes straight to 0, and other tags also get 0 because the map is empty.
        if (tag == null) {
            return 0;
        }
        Integer tmpVal = LayoutIds.layoutIds.get(tag);
        return tmpVal == null ? 0 : tmpVal.intValue();
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Guards views[0] against a null or empty array.
        if (views == null || views.length == 0) {
            return null;
        }
        int i = viewTypes.get(layoutId);
        if (i > 0) {
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    private static class LayoutIds {
        /**
         * Initial capacity 0; nothing is ever added.
         */
        static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(0);
    }

    private static class BrIdNames {
        static final SparseArray<String> names = new SparseArray<String>(1);

        static {
            names.put(0, "_all");
        }
    }
}
