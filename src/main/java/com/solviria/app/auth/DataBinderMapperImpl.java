/*
 * Handles data-binding lookups for a module with no bound layouts: every tag maps to 0, both
 * binder lookups return null, and binding id 0 alone has the name "_all". It depends on five
 * mappers, leaving out the analytics ones, and collectDependencies builds them afresh on each
 * call.
 */
package com.solviria.app.auth;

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
  private static final SparseIntArray tagRequiredIds = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 5 fits the five adds, in the order base adapters, smartviewpager, core, resource,
    // list.
    List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(5);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.ralravex.smartviewpager.DataBinderMapperImpl());
    result.add(new com.solviria.app.core.DataBinderMapperImpl());
    result.add(new com.solviria.app.resource.DataBinderMapperImpl());
    result.add(new com.synerel.list.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int id) {
    return BrIdNames.names.get(id);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if(tagRequiredIds.get(layoutId) > 0) {
        // Unreachable while tagRequiredIds is empty, since its get then returns 0 for every
        // layoutId.
        if(view.getTag() == null) throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutIdMap.ids.get(tag);
    // Unboxing a null Integer would throw, so a missing tag is turned into 0 first.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
        return null;
    }
    if(tagRequiredIds.get(layoutId) > 0) {
        if (views[0].getTag() == null) throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  private static class BrIdNames {
    static final SparseArray<String> names = new SparseArray<String>(1);
    static {
        // Key 0 is the only entry, so convertBrIdToString returns null for every other id.
        names.put(0, "_all");
    }
  }

  private static class LayoutIdMap {
    static final HashMap<String, Integer> ids = new HashMap<String, Integer>(0);
  }
}
