/*
 * A data binding mapper for a module with no binding layouts of its own. Its layout and tag tables
 * are empty, so getDataBinder returns null for every layout id and getLayoutId returns 0 for every
 * tag. Its real work is collectDependencies, which lists the mappers of eleven other modules and
 * libraries so the binding framework can look layouts up in them.
 */
package com.solviria.app.data.dbcore;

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
  static private class BrIds {
    /**
     * Only id 0 maps to "_all"; convertBrIdToString returns null for any other id.
     */
    static final SparseArray<String> brNames = new SparseArray<>(1);
    static {
      brNames.put(0, "_all");
    }
  }

  static private class LayoutIds {
    static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(0);
  }

  /**
   * This table is empty, so get() returns its default 0 and the tag check in both getDataBinder
   * methods never throws.
   */
  private static final SparseIntArray tagRequiredIds = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(11);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.ralravex.smartviewpager.DataBinderMapperImpl());
    result.add(new com.solviria.app.core.DataBinderMapperImpl());
    result.add(new com.solviria.app.reader.data.DataBinderMapperImpl());
    result.add(new com.solviria.app.resource.DataBinderMapperImpl());
    result.add(new com.solviria.data.model.DataBinderMapperImpl());
    result.add(new com.solviria.feature.valnetro.api.DataBinderMapperImpl());
    result.add(new com.solviria.feature.valnetro.data.DataBinderMapperImpl());
    result.add(new com.solviria.mid.commonbiz.DataBinderMapperImpl());
    result.add(new com.solviria.mid.elk.DataBinderMapperImpl());
    result.add(new com.synerel.list.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = tagRequiredIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // A null result tells the framework that this layout does not belong here, so it tries the
    // other mappers.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before the lookup; only the first view's tag would be
    // checked.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = tagRequiredIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutIds.layoutIds.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return BrIds.brNames.get(localId);
  }
}
