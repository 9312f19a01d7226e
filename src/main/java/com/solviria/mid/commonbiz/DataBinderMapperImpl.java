/*
 * Supplies the data-binding mapper for this module, which maps no layouts of its own.
 * collectDependencies returns the mappers of six other modules. Both getDataBinder overloads look
 * up the layout id in an empty table, so they return null for every id and never throw.
 * convertBrIdToString knows only id 0, and getLayoutId returns 0 for every tag because its map
 * holds no entries.
 */
package com.solviria.mid.commonbiz;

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
   * Holds the layout ids this module binds. It is created empty, so get returns the SparseIntArray
   * default of 0 for any id and the tag checks below never fire.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_IDS = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 6 matches the six mappers added. The list includes the elk module's mapper,
    // which the elk mapper's own list leaves out.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(6);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.ralravex.smartviewpager.DataBinderMapperImpl());
    result.add(new com.solviria.app.core.DataBinderMapperImpl());
    result.add(new com.solviria.app.resource.DataBinderMapperImpl());
    result.add(new com.solviria.mid.elk.DataBinderMapperImpl());
    result.add(new com.synerel.list.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    if (INTERNAL_LAYOUT_IDS.get(layoutId) > 0 && view.getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // Only the first view's tag is checked. A null or empty array skips the check before views[0]
    // is read.
    if (views != null && views.length != 0 && INTERNAL_LAYOUT_IDS.get(layoutId) > 0 && views[0].getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int id) {
    // SparseArray.get yields null for any id other than 0, and 0 maps to "_all".
    return CommonBizBrIds.brNames.get(id);
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = CommonBizLayoutIds.layoutIds.get(tag);
    // A missing tag falls back to 0 instead of unboxing a null Integer.
    return tmpVal == null ? 0 : tmpVal;
  }

  private static class CommonBizBrIds {
    static final SparseArray<String> brNames = new SparseArray<String>(1);

    static {
      brNames.put(0, "_all");
    }
  }

  private static class CommonBizLayoutIds {
    static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(0);
  }
}
