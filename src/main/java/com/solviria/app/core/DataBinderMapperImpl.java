/*
 * Maps this module's seven layout resource ids to their binding classes. getDataBinder goes from a
 * layout id to a binding, and getLayoutId goes from a root view's tag string back to a layout id.
 * Both lookups rest on the same tag strings such as "layout/core_item_line_0", and the two tables
 * have to stay in step. collectDependencies names further mappers that cover layouts this one
 * leaves out.
 */
package com.solviria.app.core;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding4.ActionEditTextBindingImpl;
import app.binding4.DialogBindingImpl;
import app.binding4.EmptyBindingImpl;
import app.binding4.PermissionExplanationBindingImpl;
import app.binding4.ProgressCardBindingImpl;
import app.binding4.ProgressWebViewBindingImpl;
import app.binding4.TextViewBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Numbering starts at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can mean
   * "not a layout of this module".
   */
  private static final int LAYOUT_COREACTIVITYBROWSER = 1;

  private static final int LAYOUT_COREALERTDIALOGDESCRIPTION = 2;

  private static final int LAYOUT_COREALERTDIALOGEDITTEXT = 3;

  private static final int LAYOUT_COREITEMLINE = 4;

  private static final int LAYOUT_COREVIEWALERTDIALOG = 5;

  private static final int LAYOUT_COREVIEWLOADINGDIALOG = 6;

  private static final int LAYOUT_VIEWPERMISSIONEXPLANATION = 7;

  /**
   * Capacity 7 matches the seven layouts put into it below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(7);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.core_activity_browser, LAYOUT_COREACTIVITYBROWSER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.core_alert_dialog__description, LAYOUT_COREALERTDIALOGDESCRIPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.core_alert_dialog__edittext, LAYOUT_COREALERTDIALOGEDITTEXT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.core_item_line, LAYOUT_COREITEMLINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.core_view_alert_dialog, LAYOUT_COREVIEWALERTDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.core_view_loading_dialog, LAYOUT_COREVIEWLOADINGDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_permission_explanation, LAYOUT_VIEWPERMISSIONEXPLANATION);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent mapper, View view, int layoutId) {
    // A layout id from another module is missing here, so the lookup gives 0 and the method falls
    // through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root view's tag records which layout file inflated it, and it is checked before any
      // binding is built.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_COREACTIVITYBROWSER: {
          // The tag must match exactly, including the "_0" suffix. Any other value throws an
          // IllegalArgumentException that shows the tag it received.
          if ("layout/core_activity_browser_0".equals(tag)) {
            return new ProgressWebViewBindingImpl(mapper, view);
          }
          throw new IllegalArgumentException("The tag for core_activity_browser is invalid. Received: " + tag);
        }
        case  LAYOUT_COREALERTDIALOGDESCRIPTION: {
          if ("layout/core_alert_dialog__description_0".equals(tag)) {
            return new TextViewBindingImpl(mapper, view);
          }
          throw new IllegalArgumentException("The tag for core_alert_dialog__description is invalid. Received: " + tag);
        }
        case  LAYOUT_COREALERTDIALOGEDITTEXT: {
          if ("layout/core_alert_dialog__edittext_0".equals(tag)) {
            return new ActionEditTextBindingImpl(mapper, view);
          }
          throw new IllegalArgumentException("The tag for core_alert_dialog__edittext is invalid. Received: " + tag);
        }
        case  LAYOUT_COREITEMLINE: {
          if ("layout/core_item_line_0".equals(tag)) {
            return new EmptyBindingImpl(mapper, view);
          }
          throw new IllegalArgumentException("The tag for core_item_line is invalid. Received: " + tag);
        }
        case  LAYOUT_COREVIEWALERTDIALOG: {
          if ("layout/core_view_alert_dialog_0".equals(tag)) {
            return new DialogBindingImpl(mapper, view);
          }
          throw new IllegalArgumentException("The tag for core_view_alert_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_COREVIEWLOADINGDIALOG: {
          if ("layout/core_view_loading_dialog_0".equals(tag)) {
            return new ProgressCardBindingImpl(mapper, view);
          }
          throw new IllegalArgumentException("The tag for core_view_loading_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWPERMISSIONEXPLANATION: {
          if ("layout/view_permission_explanation_0".equals(tag)) {
            return new PermissionExplanationBindingImpl(mapper, view);
          }
          throw new IllegalArgumentException("The tag for view_permission_explanation is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent mapper, View[] views, int layoutId) {
    // Returning early on a null or empty array keeps the views[0] access below from failing.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // For a known layout it only checks that the first view has a tag and then returns null. No
    // case here builds a binding from several root views.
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
    // A null tag and an unknown tag both give 0. For example, "layout/core_item_line_0" gives
    // R.layout.core_item_line, while "layout/other_0" gives 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int id) {
    // Only id 0 is mapped, to "_all". SparseArray.get returns null for every other id.
    return BrStrings.sKeys.get(id);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Each listed mapper handles its own library's layouts, and this one handles only the seven
    // above.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(4);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.ralravex.smartviewpager.DataBinderMapperImpl());
    result.add(new com.solviria.app.resource.DataBinderMapperImpl());
    result.add(new com.synerel.list.DataBinderMapperImpl());
    return result;
  }

  /**
   * The JVM builds this nested class's table the first time convertBrIdToString reads it.
   */
  private static class BrStrings {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  /**
   * The JVM initializes this holder on first use of getLayoutId, so the map is built only when
   * needed.
   */
  private static class LayoutIdLookup {
    /**
     * The keys must stay identical to the tag strings checked in getDataBinder. If one changes
     * without the other, a view can get a layout id that getDataBinder then rejects.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(7);

    static {
      sKeys.put("layout/core_activity_browser_0", R.layout.core_activity_browser);
      sKeys.put("layout/core_alert_dialog__description_0", R.layout.core_alert_dialog__description);
      sKeys.put("layout/core_alert_dialog__edittext_0", R.layout.core_alert_dialog__edittext);
      sKeys.put("layout/core_item_line_0", R.layout.core_item_line);
      sKeys.put("layout/core_view_alert_dialog_0", R.layout.core_view_alert_dialog);
      sKeys.put("layout/core_view_loading_dialog_0", R.layout.core_view_loading_dialog);
      sKeys.put("layout/view_permission_explanation_0", R.layout.view_permission_explanation);
    }
  }
}
