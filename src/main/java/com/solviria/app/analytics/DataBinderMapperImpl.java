/*
 * Answers data-binding lookups with empty tables: layout tags resolve to 0, both binder lookups
 * return null, and only binding id 0 has a name. collectDependencies links it to the base adapters
 * mapper, building a new list and a new instance on every call.
 */
package com.solviria.app.analytics;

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
    List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int id) {
    // SparseArray.get yields null for keys it lacks, so id 0 gives "_all" and id 3 gives null.
    return BrIdNames.names.get(id);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if(tagRequiredIds.get(layoutId) > 0) {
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
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // This guard runs before views[0] is read, so a null or empty array returns null instead of
    // throwing.
    if(views == null || views.length == 0) {
        return null;
    }
    if(tagRequiredIds.get(layoutId) > 0) {
        if (views[0].getTag() == null) throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  private static class BrIdNames {
    /**
     * Sized for its single entry, which the static block fills the first time BrIdNames is
     * touched.
     */
    static final SparseArray<String> names = new SparseArray<String>(1);
    static {
        names.put(0, "_all");
    }
  }

  private static class LayoutIdMap {
    static final HashMap<String, Integer> ids = new HashMap<String, Integer>(0);
  }
}
