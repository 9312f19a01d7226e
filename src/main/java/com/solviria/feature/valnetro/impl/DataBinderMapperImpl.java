/*
 * Resolves data-binding objects for this module's 22 layouts. getDataBinder first turns a raw
 * R.layout id into a local code from 1 to 22 through layoutCodes. For a known code, the root
 * view's tag must equal that layout's "layout/<name>_0" string, and then the matching binding
 * class is constructed. getLayoutId goes the other way, from tag string to R.layout id through
 * LayoutIdMap, and convertBrIdToString turns binding-variable ids 0–16 into names through
 * BrIdNames. All tables are filled once in static initializers and are only read afterwards.
 */
package com.solviria.feature.valnetro.impl;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The class keeps no state apart from the static tables, so every instance shares the same
 * lookups.
 */
@SuppressWarnings("unchecked")
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes run from 1 to 22 with no gaps. None of them is 0, because SparseIntArray.get
   * returns 0 for a missing key and getDataBinder treats 0 as a layout this mapper does not
   * handle. A new layout needs a new unique code here, a put in layoutCodes, a switch case and a
   * LayoutIdMap entry.
   */
  private static final int LAYOUT_ACTIVITYMYVOICES = 1;

  private static final int LAYOUT_ACTIVITYVOICECLONEFLOW = 2;

  private static final int LAYOUT_DIALOGCLONEMETHODSELECT = 3;

  private static final int LAYOUT_DIALOGCLONEUSAGENOTICE = 4;

  private static final int LAYOUT_DIALOGLANGSELECTSHEET = 5;

  private static final int LAYOUT_DIALOGPICSELECTMETHOD = 6;

  private static final int LAYOUT_FRAGMENTCLONEFAILED = 7;

  private static final int LAYOUT_FRAGMENTMEDIAFILEPICK = 8;

  private static final int LAYOUT_FRAGMENTMEDIAFILEPREVIEW = 9;

  private static final int LAYOUT_FRAGMENTSAVECLONEVOICE = 10;

  private static final int LAYOUT_FRAGMENTVOICECLONEINTRO = 11;

  private static final int LAYOUT_FRAGMENTVOICECLONING = 12;

  private static final int LAYOUT_FRAGMENTVOICESAMPLEPREVIEW = 13;

  private static final int LAYOUT_FRAGMENTVOICESAMPLERECORD = 14;

  private static final int LAYOUT_ITEMMYVOICES = 15;

  private static final int LAYOUT_ITEMVOICEAVATARADD = 16;

  private static final int LAYOUT_ITEMVOICEAVATARCUSTOM = 17;

  private static final int LAYOUT_ITEMVOICEAVATARDEFAULTVOICE = 18;

  private static final int LAYOUT_ITEMVOICEDEMO = 19;

  private static final int LAYOUT_ITEMVOICESAMPLERECORDLANG = 20;

  private static final int LAYOUT_LAYOUTSAMPLETEXTTV = 21;

  private static final int LAYOUT_VIEWMYVOICESMOREMENU = 22;

  /**
   * The array is keyed by R.layout resource id and holds the local codes above. Its capacity of 22
   * fits the 22 puts, so it does not need to grow.
   */
  private static final SparseIntArray layoutCodes = new SparseIntArray(22);

  static {
    // Each put pairs one layout resource with its own code. Reusing a code would send two layouts
    // to the same switch case and the same binding class.
    layoutCodes.put(R.layout.activity_my_voices, LAYOUT_ACTIVITYMYVOICES);
    layoutCodes.put(R.layout.activity_voice_clone_flow, LAYOUT_ACTIVITYVOICECLONEFLOW);
    layoutCodes.put(R.layout.dialog_clone_method_select, LAYOUT_DIALOGCLONEMETHODSELECT);
    layoutCodes.put(R.layout.dialog_clone_usage_notice, LAYOUT_DIALOGCLONEUSAGENOTICE);
    layoutCodes.put(R.layout.dialog_lang_select_sheet, LAYOUT_DIALOGLANGSELECTSHEET);
    layoutCodes.put(R.layout.dialog_pic_select_method, LAYOUT_DIALOGPICSELECTMETHOD);
    layoutCodes.put(R.layout.fragment_clone_failed, LAYOUT_FRAGMENTCLONEFAILED);
    layoutCodes.put(R.layout.fragment_media_file_pick, LAYOUT_FRAGMENTMEDIAFILEPICK);
    layoutCodes.put(R.layout.fragment_media_file_preview, LAYOUT_FRAGMENTMEDIAFILEPREVIEW);
    layoutCodes.put(R.layout.fragment_save_clone_voice, LAYOUT_FRAGMENTSAVECLONEVOICE);
    layoutCodes.put(R.layout.fragment_voice_clone_intro, LAYOUT_FRAGMENTVOICECLONEINTRO);
    layoutCodes.put(R.layout.fragment_voice_cloning, LAYOUT_FRAGMENTVOICECLONING);
    layoutCodes.put(R.layout.fragment_voice_sample_preview, LAYOUT_FRAGMENTVOICESAMPLEPREVIEW);
    layoutCodes.put(R.layout.fragment_voice_sample_record, LAYOUT_FRAGMENTVOICESAMPLERECORD);
    layoutCodes.put(R.layout.item_my_voices, LAYOUT_ITEMMYVOICES);
    layoutCodes.put(R.layout.item_voice_avatar_add, LAYOUT_ITEMVOICEAVATARADD);
    layoutCodes.put(R.layout.item_voice_avatar_custom, LAYOUT_ITEMVOICEAVATARCUSTOM);
    layoutCodes.put(R.layout.item_voice_avatar_default_voice, LAYOUT_ITEMVOICEAVATARDEFAULTVOICE);
    layoutCodes.put(R.layout.item_voice_demo, LAYOUT_ITEMVOICEDEMO);
    layoutCodes.put(R.layout.item_voice_sample_record_lang, LAYOUT_ITEMVOICESAMPLERECORDLANG);
    layoutCodes.put(R.layout.layout_sample_text_tv, LAYOUT_LAYOUTSAMPLETEXTTV);
    layoutCodes.put(R.layout.view_my_voices_more_menu, LAYOUT_VIEWMYVOICESMOREMENU);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 13 equals the number of mappers added below, and the list includes the data
    // module's mapper.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(13);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.masoudss.waveformseekbar.DataBinderMapperImpl());
    result.add(new com.ralravex.smartviewpager.DataBinderMapperImpl());
    result.add(new com.solviria.app.analytics.DataBinderMapperImpl());
    result.add(new com.solviria.app.analytics.feature.DataBinderMapperImpl());
    result.add(new com.solviria.app.core.DataBinderMapperImpl());
    result.add(new com.solviria.app.resource.DataBinderMapperImpl());
    result.add(new com.solviria.feature.valnetro.api.DataBinderMapperImpl());
    result.add(new com.solviria.feature.valnetro.data.DataBinderMapperImpl());
    result.add(new com.solviria.mid.commonbiz.DataBinderMapperImpl());
    result.add(new com.solviria.mid.elk.DataBinderMapperImpl());
    result.add(new com.solviria.mid.mediaprocessor.DataBinderMapperImpl());
    result.add(new com.synerel.list.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // Example: R.layout.item_voice_demo gives code 19. An id with no put above gives 0, skips the
    // whole block and returns null.
    int localizedLayoutId = layoutCodes.get(layoutId);
    if(localizedLayoutId > 0) {
      // A missing tag is only an error once the id is known to be one of this module's layouts.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts exactly one tag string. Under code 19, a view tagged
      // "layout/item_voice_demo_0" yields a PlayerBinding. Any other non-null tag throws an
      // IllegalArgumentException that names the layout and the received tag, instead of returning
      // null.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYMYVOICES: {
          if ("layout/activity_my_voices_0".equals(tag)) {
            // The binding is built on the given view itself, with bindingComponent handed to its
            // constructor.
            return new valnetro.databinding.MyVoicesBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_my_voices is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVOICECLONEFLOW: {
          if ("layout/activity_voice_clone_flow_0".equals(tag)) {
            return new valnetro.databinding.ValneTroFlowBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_voice_clone_flow is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGCLONEMETHODSELECT: {
          if ("layout/dialog_clone_method_select_0".equals(tag)) {
            return new valnetro.databinding.MethodSelectBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_clone_method_select is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGCLONEUSAGENOTICE: {
          if ("layout/dialog_clone_usage_notice_0".equals(tag)) {
            return new valnetro.databinding.NoticeDialogBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_clone_usage_notice is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGLANGSELECTSHEET: {
          if ("layout/dialog_lang_select_sheet_0".equals(tag)) {
            return new valnetro.databinding.LanguageSheetBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_lang_select_sheet is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGPICSELECTMETHOD: {
          if ("layout/dialog_pic_select_method_0".equals(tag)) {
            return new valnetro.databinding.DragDismissPickerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_pic_select_method is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCLONEFAILED: {
          if ("layout/fragment_clone_failed_0".equals(tag)) {
            return new valnetro.databinding.CloneAgainButtonBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_clone_failed is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMEDIAFILEPICK: {
          if ("layout/fragment_media_file_pick_0".equals(tag)) {
            return new valnetro.databinding.PickFrameBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_media_file_pick is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMEDIAFILEPREVIEW: {
          if ("layout/fragment_media_file_preview_0".equals(tag)) {
            return new valnetro.databinding.PreviewBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_media_file_preview is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSAVECLONEVOICE: {
          if ("layout/fragment_save_clone_voice_0".equals(tag)) {
            return new valnetro.databinding.SaveVoiceBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_save_clone_voice is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVOICECLONEINTRO: {
          if ("layout/fragment_voice_clone_intro_0".equals(tag)) {
            return new valnetro.databinding.StartRecordingBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_voice_clone_intro is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVOICECLONING: {
          if ("layout/fragment_voice_cloning_0".equals(tag)) {
            return new valnetro.databinding.CloningBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_voice_cloning is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVOICESAMPLEPREVIEW: {
          if ("layout/fragment_voice_sample_preview_0".equals(tag)) {
            return new valnetro.databinding.FragmentVoiceSamplePreviewBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_voice_sample_preview is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVOICESAMPLERECORD: {
          if ("layout/fragment_voice_sample_record_0".equals(tag)) {
            return new valnetro.databinding.VoiceSampleRecordBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_voice_sample_record is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMYVOICES: {
          if ("layout/item_my_voices_0".equals(tag)) {
            return new valnetro.databinding.MyVoiceItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_my_voices is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVOICEAVATARADD: {
          if ("layout/item_voice_avatar_add_0".equals(tag)) {
            return new valnetro.databinding.VoiceAvatarBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_voice_avatar_add is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVOICEAVATARCUSTOM: {
          if ("layout/item_voice_avatar_custom_0".equals(tag)) {
            return new valnetro.databinding.SelectableAvatarItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_voice_avatar_custom is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVOICEAVATARDEFAULTVOICE: {
          if ("layout/item_voice_avatar_default_voice_0".equals(tag)) {
            return new valnetro.databinding.LanguageItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_voice_avatar_default_voice is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVOICEDEMO: {
          if ("layout/item_voice_demo_0".equals(tag)) {
            return new valnetro.databinding.PlayerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_voice_demo is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVOICESAMPLERECORDLANG: {
          if ("layout/item_voice_sample_record_lang_0".equals(tag)) {
            return new valnetro.databinding.TextImageBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_voice_sample_record_lang is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTSAMPLETEXTTV: {
          if ("layout/layout_sample_text_tv_0".equals(tag)) {
            return new valnetro.databinding.TextBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for layout_sample_text_tv is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWMYVOICESMOREMENU: {
          if ("layout/view_my_voices_more_menu_0".equals(tag)) {
            return new valnetro.databinding.DeleteEditBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for view_my_voices_more_menu is invalid. Received: " + tag);
        }
      }
    }
    // This line is reached only when the id has no local code, because the switch covers all 22
    // codes and every case either returns or throws.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0 without touching the map.
    if (tag == null) {
      return 0;
    }
    // Example: "layout/item_voice_demo_0" gives R.layout.item_voice_demo, and any tag not in
    // LayoutIdMap gives 0. The Integer is unboxed only after the null check, so a missing key
    // cannot cause a NullPointerException.
    Integer tmpVal = LayoutIdMap.layoutIdsByTag.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids 0–16 map to the names in BrIdNames, so 10 gives "recordVM". SparseArray.get returns null
    // for any other id.
    return BrIdNames.brIdNames.get(localId);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before views[0] is read, so this method cannot fail with
    // an index error.
    if(views == null || views.length == 0)  {
      return null;
    }
    // Only the first view's tag is checked, and only for this module's layouts. No case builds a
    // binding from several views, so this overload returns null whenever it does not throw.
    int localizedLayoutId = layoutCodes.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  private static class BrIdNames {
    /**
     * Holds one name for each binding-variable id from 0 to 16, and the capacity of 17 matches the
     * 17 puts. As a nested holder class, it is initialized the first time convertBrIdToString
     * reads it.
     */
    static final SparseArray<String> brIdNames = new SparseArray<String>(17);

    static {
      brIdNames.put(0, "_all");
      brIdNames.put(1, "addVoiceAvatar");
      brIdNames.put(2, "cloneFailedVM");
      brIdNames.put(3, "customVoiceAvatar");
      brIdNames.put(4, "introVM");
      brIdNames.put(5, "langSelectItemUIState");
      brIdNames.put(6, "mediaFilePickVM");
      brIdNames.put(7, "mediaFilePreviewVM");
      brIdNames.put(8, "myVoiceItemUiState");
      brIdNames.put(9, "myVoicesVM");
      brIdNames.put(10, "recordVM");
      brIdNames.put(11, "sampleVoiceAvatar");
      brIdNames.put(12, "saveCloneVoiceVM");
      brIdNames.put(13, "valneTroFlowVM");
      brIdNames.put(14, "voiceCloningVM");
      brIdNames.put(15, "bririVoUIState");
      brIdNames.put(16, "voiceSamplePreviewVM");
    }
  }

  private static class LayoutIdMap {
    /**
     * Works as the inverse of the tag checks in getDataBinder. Each key is the exact string a
     * switch case compares, and it maps to the same R.layout id that layoutCodes is keyed on. The
     * capacity of 22 matches the 22 entries, and the class is loaded on the first getLayoutId call
     * that has a non-null tag.
     */
    static final HashMap<String, Integer> layoutIdsByTag = new HashMap<String, Integer>(22);

    static {
      // A layout added to getDataBinder but missing here would still bind, yet getLayoutId would
      // return 0 for its tag.
      layoutIdsByTag.put("layout/activity_my_voices_0", R.layout.activity_my_voices);
      layoutIdsByTag.put("layout/activity_voice_clone_flow_0", R.layout.activity_voice_clone_flow);
      layoutIdsByTag.put("layout/dialog_clone_method_select_0", R.layout.dialog_clone_method_select);
      layoutIdsByTag.put("layout/dialog_clone_usage_notice_0", R.layout.dialog_clone_usage_notice);
      layoutIdsByTag.put("layout/dialog_lang_select_sheet_0", R.layout.dialog_lang_select_sheet);
      layoutIdsByTag.put("layout/dialog_pic_select_method_0", R.layout.dialog_pic_select_method);
      layoutIdsByTag.put("layout/fragment_clone_failed_0", R.layout.fragment_clone_failed);
      layoutIdsByTag.put("layout/fragment_media_file_pick_0", R.layout.fragment_media_file_pick);
      layoutIdsByTag.put("layout/fragment_media_file_preview_0", R.layout.fragment_media_file_preview);
      layoutIdsByTag.put("layout/fragment_save_clone_voice_0", R.layout.fragment_save_clone_voice);
      layoutIdsByTag.put("layout/fragment_voice_clone_intro_0", R.layout.fragment_voice_clone_intro);
      layoutIdsByTag.put("layout/fragment_voice_cloning_0", R.layout.fragment_voice_cloning);
      layoutIdsByTag.put("layout/fragment_voice_sample_preview_0", R.layout.fragment_voice_sample_preview);
      layoutIdsByTag.put("layout/fragment_voice_sample_record_0", R.layout.fragment_voice_sample_record);
      layoutIdsByTag.put("layout/item_my_voices_0", R.layout.item_my_voices);
      layoutIdsByTag.put("layout/item_voice_avatar_add_0", R.layout.item_voice_avatar_add);
      layoutIdsByTag.put("layout/item_voice_avatar_custom_0", R.layout.item_voice_avatar_custom);
      layoutIdsByTag.put("layout/item_voice_avatar_default_voice_0", R.layout.item_voice_avatar_default_voice);
      layoutIdsByTag.put("layout/item_voice_demo_0", R.layout.item_voice_demo);
      layoutIdsByTag.put("layout/item_voice_sample_record_lang_0", R.layout.item_voice_sample_record_lang);
      layoutIdsByTag.put("layout/layout_sample_text_tv_0", R.layout.layout_sample_text_tv);
      layoutIdsByTag.put("layout/view_my_voices_more_menu_0", R.layout.view_my_voices_more_menu);
    }
  }
}
