/*
 * Maps data-binding layouts for this module and delegates to the five library mappers returned by
 * collectDependencies. Its own tables are almost empty. No layout ids are registered, so tag
 * lookups give 0 and both getDataBinder overloads return null. The only binding-resource name
 * known here is "_all" for id 0.
 */
package com.solviria.mid.mediaprocessor;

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
     * This table is created empty in the static block and nothing is added to it in this class, so
     * get returns the SparseIntArray default of 0 for every layoutId.
     */
    private static final SparseIntArray viewTagFlags;

    public DataBinderMapperImpl() {
    }

    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> mappers = new ArrayList<>(5);
        mappers.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        mappers.add(new com.ralravex.smartviewpager.DataBinderMapperImpl());
        mappers.add(new com.solviria.app.core.DataBinderMapperImpl());
        mappers.add(new com.solviria.app.resource.DataBinderMapperImpl());
        mappers.add(new com.synerel.list.DataBinderMapperImpl());
        return mappers;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // With the empty table, flag is 0, so the tag check is skipped and null is returned.
        int flag = viewTagFlags.get(layoutId);
        if (flag > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // A null or empty array short-circuits before views[0] is read, and the tag check looks
        // only at the first view.
        if (views != null && views.length != 0 && viewTagFlags.get(layoutId) > 0) {
            Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            return null;
        } else {
            return null;
        }
    }

    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        } else {
            // An unknown tag resolves to 0, just as null does; because the map is empty, every tag
            // does.
            Integer layoutId = DataBinderMapperImpl.LayoutIdMap.layoutIds.get(tag);
            return layoutId != null ? layoutId : 0;
        }
    }

    public String convertBrIdToString(int brId) {
        // SparseArray.get returns null for ids that were never stored, so any brId other than 0
        // gives null.
        return DataBinderMapperImpl.BrIdNames.brIdNames.get(brId);
    }

    static {
        viewTagFlags = new SparseIntArray(0);
    }

    private static class BrIdNames {

        static final SparseArray<String> brIdNames = new SparseArray<>(1);

        static {
            brIdNames.put(0, "_all");
        }
    }

    private static class LayoutIdMap {

        static final HashMap<String, Integer> layoutIds = new HashMap<>(0);
    }
}
