/*
 * Answers data-binding lookups for a module that declares no bound layouts of its own: every
 * layout tag maps to 0, every binder lookup returns null, and the only named binding id is 0,
 * called "_all". Its one dependency is the base adapters mapper, and each call hands out a fresh
 * instance of it.
 */
package com.ralravex.smartviewpager;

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
   * Empty and never written to, so get falls back to 0 for any layout id and the tag checks below
   * never throw.
   */
  private static final SparseIntArray tagRequiredIds = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int id) {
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
    // The map is empty, so any non-null tag, such as "main", also ends as 0.
    Integer tmpVal = LayoutIdMap.ids.get(tag);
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
        names.put(0, "_all");
    }
  }

  private static class LayoutIdMap {
    static final HashMap<String, Integer> ids = new HashMap<String, Integer>(0);
  }
}
