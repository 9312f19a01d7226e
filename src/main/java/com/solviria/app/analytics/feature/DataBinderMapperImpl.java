/*
 * Resolves data-binding lookups for a module with no bound layouts while naming seven other
 * mappers it depends on. Layout tags resolve to 0, both binder lookups return null, and binding id
 * 0 is named "_all". Each call to collectDependencies builds a new list of fresh mapper instances
 * in a fixed order.
 */
package com.solviria.app.analytics.feature;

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
    // Capacity 7 matches the seven add calls below, so the list never grows while it is filled.
    List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(7);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.ralravex.smartviewpager.DataBinderMapperImpl());
    result.add(new com.solviria.app.analytics.DataBinderMapperImpl());
    result.add(new com.solviria.app.analytics.firebase.DataBinderMapperImpl());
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
    // tagRequiredIds holds no entries, so get returns its default of 0 and this check never
    // reaches the throw.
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
    if(views == null || views.length == 0) {
        return null;
    }
    if(tagRequiredIds.get(layoutId) > 0) {
        // Only the first view's tag is checked; the remaining views are not inspected.
        if (views[0].getTag() == null) throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  private static class BrIdNames {
    static final SparseArray<String> names = new SparseArray<String>(1);
    static {
        names.put(0, "_all");
    }
  }

  private static class LayoutIdMap {
    /**
     * Left empty at capacity 0, so getLayoutId finds nothing and returns 0 for every tag.
     */
    static final HashMap<String, Integer> ids = new HashMap<String, Integer>(0);
  }
}
