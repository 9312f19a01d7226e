/*
 * Data binding mapper for a module with two bound layouts, activity_rn_container and
 * dialog_rn_container. viewTypes first turns a layout resource id into a small internal code. The
 * view's tag is then checked against the expected layout tag before the matching binding class is
 * built. LayoutIds gives the reverse lookup from tag to resource id. The dependency list adds the
 * bridge implementation's mapper to the five shared ones.
 */
package com.solviria.rn.host;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import databinding.ActivityRnContainerBindingImpl;
import databinding.DialogRnContainerBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {


    /**
     * Codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means the
     * layout does not belong to this module.
     */
    private static final int LAYOUT_ACTIVITYRNCONTAINER = 1;

    private static final int LAYOUT_DIALOGRNCONTAINER = 2;

    private static final SparseIntArray viewTypes = new SparseIntArray(2);
    static {
        viewTypes.put(R.layout.activity_rn_container, LAYOUT_ACTIVITYRNCONTAINER);
        viewTypes.put(R.layout.dialog_rn_container, LAYOUT_DIALOGRNCONTAINER);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Six mappers are returned, including the bridge implementation's, and capacity 6 matches
        // that count.
        ArrayList<DataBinderMapper> list = new ArrayList<DataBinderMapper>(6);
        list.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        list.add(new com.ralravex.smartviewpager.DataBinderMapperImpl());
        list.add(new com.solviria.app.core.DataBinderMapperImpl());
        list.add(new com.solviria.app.resource.DataBinderMapperImpl());
        list.add(new com.solviria.rn.bridge.impl.DataBinderMapperImpl());
        list.add(new com.synerel.list.DataBinderMapperImpl());
        return list;
    }

    @Override
    public String convertBrIdToString(int localizedId) {
        return BrIdNames.names.get(localizedId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Example: for R.layout.dialog_rn_container, i is 2, and a view tagged
        // "layout/dialog_rn_container_0" yields a DialogRnContainerBindingImpl. An unknown layout
        // id gives 0 and falls through to null.
        int i = viewTypes.get(layoutId);
        if(i > 0) {
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (i) {
                case  LAYOUT_ACTIVITYRNCONTAINER: {
                    // Only the exact tag ending in _0 is accepted; any other non-null tag throws
                    // instead of returning null.
                    if ("layout/activity_rn_container_0".equals(tag)) {
                        return new ActivityRnContainerBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_rn_container is invalid. Received: " + tag);
                }
                case  LAYOUT_DIALOGRNCONTAINER: {
                    if ("layout/dialog_rn_container_0".equals(tag)) {
                        return new DialogRnContainerBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_rn_container is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // The null check comes before unboxing, so an unknown tag yields 0 rather than a
        // NullPointerException.
        Integer tmpVal = LayoutIds.layoutIds.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        if(views == null || views.length == 0) {
            return null;
        }
        // Only the first view's tag is checked, and null is returned even for the two known
        // layouts.
        int i = viewTypes.get(layoutId);
        if(i > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    private static class LayoutIds {
        static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(2);
        static {
            layoutIds.put("layout/activity_rn_container_0", R.layout.activity_rn_container);
            layoutIds.put("layout/dialog_rn_container_0", R.layout.dialog_rn_container);
        }
    }

    private static class BrIdNames {
        static final SparseArray<String> names = new SparseArray<String>(1);

        static {
            names.put(0, "_all");
        }
    }
}
