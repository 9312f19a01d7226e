/*
 * Builds data binding objects for this module's layouts. A layout resource id is first turned into
 * a small internal id through INTERNAL_LAYOUT_ID_LOOKUP. That id picks one of two switch methods,
 * and the matching case checks the root view's tag against an expected string before it constructs
 * the binding class paired with the layout. InnerLayoutIdLookup runs the reverse path, from a tag
 * string back to a resource id, and InnerBrLookup turns binding variable ids into their names. An
 * unknown layout or tag yields null or 0, while a known layout whose view has a missing or
 * unexpected tag throws.
 */
package com.solviria.app.reader;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.reader.databinding.ActionItemBinding;
import app.reader.databinding.AiChatDialogBinding;
import app.reader.databinding.BackgroundPickerBinding;
import app.reader.databinding.BlurDialogBinding;
import app.reader.databinding.CatalogueSheetBinding;
import app.reader.databinding.ChapterTitleBindingImpl;
import app.reader.databinding.ItemSearchContentChapterBindingImpl;
import app.reader.databinding.ColorPickerBinding;
import app.reader.databinding.ConfirmDialogBinding;
import app.reader.databinding.CustomBackgroundColorBinding;
import app.reader.databinding.DeepReadAnswerBinding;
import app.reader.databinding.ButtonDialogBindingImpl;
import app.reader.databinding.DialogSettingsEpubBindingImpl;
import app.reader.databinding.DialogTranslationConfirmBindingImpl;
import app.reader.databinding.DividerContentBinding;
import app.reader.databinding.DragDismissDialogBindingImpl;
import app.reader.databinding.EditUsernameDialogBindingImpl;
import app.reader.databinding.ErrorOptionsDialogBindingImpl;
import app.reader.databinding.FileCardBinding;
import app.reader.databinding.CoverCardItemBindingImpl;
import app.reader.databinding.FilterChipBinding;
import app.reader.databinding.FilterSheetBindingImpl;
import app.reader.databinding.FontGroupHeaderBinding;
import app.reader.databinding.SingleTextViewBinding;
import app.reader.databinding.FontOptionItemBinding;
import app.reader.databinding.FontSelectionItemBindingImpl;
import app.reader.databinding.GestureSettingsBinding;
import app.reader.databinding.ItemBackgroundSoundBindingImpl;
import app.reader.databinding.ItemCustomBackgroundImageBindingImpl;
import app.reader.databinding.ItemIconTextBinding;
import app.reader.databinding.ItemTtsHighlightColorBindingImpl;
import app.reader.databinding.LanguageItemBinding;
import app.reader.databinding.LanguageSelectBindingImpl;
import app.reader.databinding.ListPageBinding;
import app.reader.databinding.LocalWebImportBinding;
import app.reader.databinding.LoopModeBindingImpl;
import app.reader.databinding.NoteCardBinding;
import app.reader.databinding.NoteEditDialogBinding;
import app.reader.databinding.NoteQuoteSheetBindingImpl;
import app.reader.databinding.NoteTabsSheetBinding;
import app.reader.databinding.PageTurnColorSheetBinding;
import app.reader.databinding.ParsingStateBinding;
import app.reader.databinding.PlaybackSettingsBindingImpl;
import app.reader.databinding.PopupSelectionMenuBinding;
import app.reader.databinding.ProgressDialogBindingImpl;
import app.reader.databinding.QuoteItemBinding;
import app.reader.databinding.ReaderBookUploadBinding;
import app.reader.databinding.ReaderBottomMenuBinding;
import app.reader.databinding.ReaderDisplaySettingBindingImpl;
import app.reader.databinding.ReaderLoadingBinding;
import app.reader.databinding.ReaderMoreMenuBinding;
import app.reader.databinding.ReaderMoreSettingsBindingImpl;
import app.reader.databinding.ReaderPageBinding;
import app.reader.databinding.ReaderSettingsBinding;
import app.reader.databinding.ReferenceInfoBindingImpl;
import app.reader.databinding.SearchBarBindingImpl;
import app.reader.databinding.SearchBooksBindingImpl;
import app.reader.databinding.SearchContentBindingImpl;
import app.reader.databinding.SensitiveBooksBindingImpl;
import app.reader.databinding.SettingsMainFragmentBinding;
import app.reader.databinding.SettingsMainFragmentBindingImpl;
import app.reader.databinding.ShareDeleteDialogBindingImpl;
import app.reader.databinding.ContentLabelBinding;
import app.reader.databinding.SoundPanelBindingImpl;
import app.reader.databinding.SpacingSettingBindingImpl;
import app.reader.databinding.TextStyleItemBindingImpl;
import app.reader.databinding.TimerDialogBinding;
import app.reader.databinding.TranslationDisplayModeBindingImpl;
import app.reader.databinding.TranslationMenuBinding;
import app.reader.databinding.TranslationSettingsBinding;
import app.reader.databinding.TtsNavigatorBindingImpl;
import app.reader.databinding.UploadFailedBinding;
import app.reader.databinding.UploadSuccessBinding;
import app.reader.databinding.UploadingItemBinding;
import app.reader.databinding.VoiceFilterBindingImpl;
import app.reader.databinding.VoiceItemBinding;
import app.reader.databinding.VoiceLanguageFilterBindingImpl;
import app.reader.databinding.VoiceSelectionDialogBindingImpl;

/**
 * Overrides the lookup methods of the androidx DataBinderMapper base class. Every table here is
 * static and filled at most once, so all instances share the same data and none carries instance
 * fields of its own.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal ids start at 1 and rise by one, following the alphabetical order of the layout names,
   * up to 76. Zero must stay unused, because SparseIntArray.get returns 0 for a missing key and
   * getDataBinder treats 0 as not one of these layouts.
   */
  private static final int LAYOUT_ACTIVITYMULTIROLEDIALOGUECONFIG = 1;

  private static final int LAYOUT_ACTIVITYREADER = 2;

  private static final int LAYOUT_ACTIVITYTRANSLATIONSETTINGS = 3;

  private static final int LAYOUT_ACTIVITYTTSDISPLAYSETTINGS = 4;

  private static final int LAYOUT_BASEREADERFRAGMENT = 5;

  private static final int LAYOUT_CATALOGUEDIALOG = 6;

  private static final int LAYOUT_DIALOGBACKGROUNDMUSIC = 7;

  private static final int LAYOUT_DIALOGEDITNOTE = 8;

  private static final int LAYOUT_DIALOGEDITUSERNAME = 9;

  private static final int LAYOUT_DIALOGFONTIMPORTOPTIONS = 10;

  private static final int LAYOUT_DIALOGGENERATESHARE = 11;

  private static final int LAYOUT_DIALOGLOOPPLAYBACK = 12;

  private static final int LAYOUT_DIALOGNOTEDELETECONFIRM = 13;

  private static final int LAYOUT_DIALOGNOTEEXPORT = 14;

  private static final int LAYOUT_DIALOGNOTEEXPORTGENERATING = 15;

  private static final int LAYOUT_DIALOGNOTEEXPORTSUCCESS = 16;

  private static final int LAYOUT_DIALOGNOTELIST = 17;

  private static final int LAYOUT_DIALOGPDFCONVERTCONFIRM = 18;

  private static final int LAYOUT_DIALOGREADERMOREMENU = 19;

  private static final int LAYOUT_DIALOGSEARCHCONTENT = 20;

  private static final int LAYOUT_DIALOGSETTINGSEPUB = 21;

  private static final int LAYOUT_DIALOGSETTINGSPDF = 22;

  private static final int LAYOUT_DIALOGSHAREDELETECONFIRM = 23;

  private static final int LAYOUT_DIALOGSHARESENSITIVECHECK = 24;

  private static final int LAYOUT_DIALOGSINGLENOTE = 25;

  private static final int LAYOUT_DIALOGTRANSLATIONCONFIRM = 26;

  private static final int LAYOUT_DIALOGTRANSLATIONDISPLAYMODE = 27;

  private static final int LAYOUT_FRAGMENTCUSTOMBACKGROUNDCOLOR = 28;

  private static final int LAYOUT_FRAGMENTCUSTOMBACKGROUNDIMAGE = 29;

  private static final int LAYOUT_FRAGMENTFONTCOLOR = 30;

  private static final int LAYOUT_FRAGMENTFONTSELECTION = 31;

  private static final int LAYOUT_FRAGMENTGESTURESELECTION = 32;

  private static final int LAYOUT_FRAGMENTREADERDISPLAYSETTING = 33;

  private static final int LAYOUT_FRAGMENTREADERMORESETTINGS = 34;

  private static final int LAYOUT_FRAGMENTSETTINGSMAIN = 35;

  private static final int LAYOUT_FRAGMENTSPACINGSETTING = 36;

  private static final int LAYOUT_INCLUDESEARCHOPERATEBAR = 37;

  private static final int LAYOUT_ITEMBACKGROUNDSOUND = 38;

  private static final int LAYOUT_ITEMCUSTOMBACKGROUNDIMAGE = 39;

  private static final int LAYOUT_ITEMDIALOGNOTECHAPTER = 40;

  private static final int LAYOUT_ITEMDIALOGNOTELIST = 41;

  private static final int LAYOUT_ITEMDIALOGUNDERLINELIST = 42;

  private static final int LAYOUT_ITEMERROROPTION = 43;

  private static final int LAYOUT_ITEMFONTACTION = 44;

  private static final int LAYOUT_ITEMFONTGROUPHEADER = 45;

  private static final int LAYOUT_ITEMFONTSELECTION = 46;

  private static final int LAYOUT_ITEMPOPUPSELECTIONMENU = 47;

  private static final int LAYOUT_ITEMPOPUPSELECTIONMENUWITHICON = 48;

  private static final int LAYOUT_ITEMSEARCHCONTENTCHAPTER = 49;

  /**
   * Id 50 is the last id served by getBinderGroupOne, since (50 - 1) / 50 = 0. If a new layout is
   * inserted alphabetically before this point, every later id shifts by one, and each shifted id
   * needs its case in the group its new value falls into.
   */
  private static final int LAYOUT_ITEMSEARCHCONTENTRESULT = 50;

  /**
   * Id 51 opens the second group, since (51 - 1) / 50 = 1. getBinderGroupTwo holds the cases for
   * 51 through 76.
   */
  private static final int LAYOUT_ITEMSHAREBOOK = 51;

  private static final int LAYOUT_ITEMTTSHIGHLIGHTCOLOR = 52;

  private static final int LAYOUT_ITEMTTSPARAGRAPHSTYLE = 53;

  private static final int LAYOUT_ITEMVOICEDATACLONEVOICE = 54;

  private static final int LAYOUT_ITEMVOICEFILTERCHIP = 55;

  private static final int LAYOUT_ITEMVOICELANGUAGEFILTER = 56;

  private static final int LAYOUT_LANGUAGESELECTACTIVITY = 57;

  private static final int LAYOUT_LAYOUTDIALOGAICONVERSATION = 58;

  private static final int LAYOUT_LAYOUTDIALOGERRORCOMMIT = 59;

  private static final int LAYOUT_LAYOUTITEMRAGMSG = 60;

  private static final int LAYOUT_LAYOUTITEMRECEIVEMSG = 61;

  private static final int LAYOUT_LAYOUTITEMSENDMSG = 62;

  private static final int LAYOUT_LAYOUTTTSNAVIGATOR = 63;

  private static final int LAYOUT_POPUPMULTIROLEVOICESELECTOR = 64;

  private static final int LAYOUT_POPUPSELECTIONMENU = 65;

  private static final int LAYOUT_READERBOOKUPLOADBAR = 66;

  private static final int LAYOUT_READERBOOKUPLOADSTATEFAILED = 67;

  private static final int LAYOUT_READERBOOKUPLOADSTATESUCCESS = 68;

  private static final int LAYOUT_READERBOOKUPLOADSTATEUPLOADING = 69;

  private static final int LAYOUT_READERTOPMENU = 70;

  private static final int LAYOUT_SETTINGTIMER = 71;

  private static final int LAYOUT_SETTINGTTSSPEED = 72;

  private static final int LAYOUT_TTSBOTTOMMENU = 73;

  private static final int LAYOUT_VOICEFILTERDIALOG = 74;

  private static final int LAYOUT_VOICELANGUAGEFILTERDIALOG = 75;

  /**
   * The highest id, 76, equals the number of layouts and the initial capacity given to both lookup
   * tables below. (76 - 1) / 50 = 1 keeps it in the second group.
   */
  private static final int LAYOUT_VOICESELECTDIALOG = 76;

  /**
   * Maps R.layout resource ids to the internal ids above. Resource ids are large, scattered
   * integers, so a SparseIntArray stores only the 76 pairs, and get on a key it lacks returns 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(76);

  static {
    // Unqualified R resolves to this package's R class, because nothing imports another one. The
    // block runs once, when the class is initialized, so the table is full before any
    // getDataBinder call can read it. Each resource id is put once here; SparseIntArray.put on a
    // repeated key would replace the earlier internal id.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_multi_role_dialogue_config, LAYOUT_ACTIVITYMULTIROLEDIALOGUECONFIG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_reader, LAYOUT_ACTIVITYREADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_translation_settings, LAYOUT_ACTIVITYTRANSLATIONSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_tts_display_settings, LAYOUT_ACTIVITYTTSDISPLAYSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.base_reader_fragment, LAYOUT_BASEREADERFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.catalogue_dialog, LAYOUT_CATALOGUEDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_background_music, LAYOUT_DIALOGBACKGROUNDMUSIC);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_edit_note, LAYOUT_DIALOGEDITNOTE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_edit_username, LAYOUT_DIALOGEDITUSERNAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_font_import_options, LAYOUT_DIALOGFONTIMPORTOPTIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_generate_share, LAYOUT_DIALOGGENERATESHARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_loop_playback, LAYOUT_DIALOGLOOPPLAYBACK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_note_delete_confirm, LAYOUT_DIALOGNOTEDELETECONFIRM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_note_export, LAYOUT_DIALOGNOTEEXPORT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_note_export_generating, LAYOUT_DIALOGNOTEEXPORTGENERATING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_note_export_success, LAYOUT_DIALOGNOTEEXPORTSUCCESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_note_list, LAYOUT_DIALOGNOTELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_pdf_convert_confirm, LAYOUT_DIALOGPDFCONVERTCONFIRM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_reader_more_menu, LAYOUT_DIALOGREADERMOREMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_search_content, LAYOUT_DIALOGSEARCHCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_settings_epub, LAYOUT_DIALOGSETTINGSEPUB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_settings_pdf, LAYOUT_DIALOGSETTINGSPDF);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_share_delete_confirm, LAYOUT_DIALOGSHAREDELETECONFIRM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_share_sensitive_check, LAYOUT_DIALOGSHARESENSITIVECHECK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_single_note, LAYOUT_DIALOGSINGLENOTE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_translation_confirm, LAYOUT_DIALOGTRANSLATIONCONFIRM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_translation_display_mode, LAYOUT_DIALOGTRANSLATIONDISPLAYMODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_custom_background_color, LAYOUT_FRAGMENTCUSTOMBACKGROUNDCOLOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_custom_background_image, LAYOUT_FRAGMENTCUSTOMBACKGROUNDIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_font_color, LAYOUT_FRAGMENTFONTCOLOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_font_selection, LAYOUT_FRAGMENTFONTSELECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_gesture_selection, LAYOUT_FRAGMENTGESTURESELECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_reader_display_setting, LAYOUT_FRAGMENTREADERDISPLAYSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_reader_more_settings, LAYOUT_FRAGMENTREADERMORESETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_settings_main, LAYOUT_FRAGMENTSETTINGSMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_spacing_setting, LAYOUT_FRAGMENTSPACINGSETTING);
    // From include_search_operate_bar at 37 onward, the ids continue through the item layouts.
    // Their order here has to stay in step with the constant values, not with the line order.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_search_operate_bar, LAYOUT_INCLUDESEARCHOPERATEBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_background_sound, LAYOUT_ITEMBACKGROUNDSOUND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_custom_background_image, LAYOUT_ITEMCUSTOMBACKGROUNDIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_dialog_note_chapter, LAYOUT_ITEMDIALOGNOTECHAPTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_dialog_note_list, LAYOUT_ITEMDIALOGNOTELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_dialog_underline_list, LAYOUT_ITEMDIALOGUNDERLINELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_error_option, LAYOUT_ITEMERROROPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_font_action, LAYOUT_ITEMFONTACTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_font_group_header, LAYOUT_ITEMFONTGROUPHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_font_selection, LAYOUT_ITEMFONTSELECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_popup_selection_menu, LAYOUT_ITEMPOPUPSELECTIONMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_popup_selection_menu_with_icon, LAYOUT_ITEMPOPUPSELECTIONMENUWITHICON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_content_chapter, LAYOUT_ITEMSEARCHCONTENTCHAPTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_content_result, LAYOUT_ITEMSEARCHCONTENTRESULT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_share_book, LAYOUT_ITEMSHAREBOOK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_tts_highlight_color, LAYOUT_ITEMTTSHIGHLIGHTCOLOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_tts_paragraph_style, LAYOUT_ITEMTTSPARAGRAPHSTYLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_voice_data_clone_voice, LAYOUT_ITEMVOICEDATACLONEVOICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_voice_filter_chip, LAYOUT_ITEMVOICEFILTERCHIP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_voice_language_filter, LAYOUT_ITEMVOICELANGUAGEFILTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.language_select_activity, LAYOUT_LANGUAGESELECTACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_dialog_ai_conversation, LAYOUT_LAYOUTDIALOGAICONVERSATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_dialog_error_commit, LAYOUT_LAYOUTDIALOGERRORCOMMIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_item_rag_msg, LAYOUT_LAYOUTITEMRAGMSG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_item_receive_msg, LAYOUT_LAYOUTITEMRECEIVEMSG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_item_send_msg, LAYOUT_LAYOUTITEMSENDMSG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_tts_navigator, LAYOUT_LAYOUTTTSNAVIGATOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.popup_multi_role_voice_selector, LAYOUT_POPUPMULTIROLEVOICESELECTOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.popup_selection_menu, LAYOUT_POPUPSELECTIONMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reader_book_upload_bar, LAYOUT_READERBOOKUPLOADBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reader_book_upload_state_failed, LAYOUT_READERBOOKUPLOADSTATEFAILED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reader_book_upload_state_success, LAYOUT_READERBOOKUPLOADSTATESUCCESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reader_book_upload_state_uploading, LAYOUT_READERBOOKUPLOADSTATEUPLOADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reader_top_menu, LAYOUT_READERTOPMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.setting_timer, LAYOUT_SETTINGTIMER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.setting_tts_speed, LAYOUT_SETTINGTTSSPEED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.tts_bottom_menu, LAYOUT_TTSBOTTOMMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voice_filter_dialog, LAYOUT_VOICEFILTERDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voice_language_filter_dialog, LAYOUT_VOICELANGUAGEFILTERDIALOG);
    // The last entry maps to 76. The puts here must cover every constant, or a layout would have a
    // case in a group method but no route to it from its resource id.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voice_select_dialog, LAYOUT_VOICESELECTDIALOG);
  }

  /**
   * Builds the binding for a single root view. The resource id becomes an internal id, the
   * internal id chooses a group method, and that method checks the view tag and constructs the
   * paired binding class. The result is null when layoutId belongs to none of these layouts, and
   * an exception when a known layout arrives with a missing or wrong tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layoutId belonging to another module, or any unknown value, is absent from the table and
    // comes back as 0.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only positive ids belong to this module. Anything else skips straight to the final return
    // null, and the view is never read.
    if(localizedLayoutId > 0) {
      // The tag is read before dispatch. A null tag therefore fails here with a plain
      // RuntimeException for every known layout, ahead of the per-layout check in the group
      // methods.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Integer division splits the ids into blocks of 50: ids 1 to 50 give 0 and ids 51 to 76
      // give 1. For example, id 11 gives 10 / 50 = 0 and id 60 gives 59 / 50 = 1. Subtracting 1
      // first keeps id 50 in block 0, where 50 / 50 would have sent it to block 1.
      int groupId = (localizedLayoutId - 1) / 50;
      // Only groups 0 and 1 have cases. An id of 101 or more would give a group of 2 or higher,
      // match no case and reach return null.
      switch(groupId) {
        case 0: {
          // Group 0 covers ids 1 to 50. The tag already read is passed along, so the group method
          // compares it without calling getTag again.
          return getBinderGroupOne(component, view, localizedLayoutId, tag);
        }
        case 1: {
          // Group 1 covers ids 51 to 76, the same tag being passed along.
          return getBinderGroupTwo(component, view, localizedLayoutId, tag);
        }
      }
    }
    // Null means this mapper has no binding for the layout. It is also the result for any positive
    // id whose group has no case.
    return null;
  }

  /**
   * Handles internal ids 1 to 50. Each case compares the tag with the literal layout/<name>_0
   * string for its layout. On a match it constructs the paired binding class with the given
   * component and view; on any other tag it throws IllegalArgumentException naming the layout and
   * the tag received.
   */
  private final ViewDataBinding getBinderGroupOne(DataBindingComponent component, View view,
      int internalId, Object tag) {
    // The switch labels are the constants above, so a constant's value and the group that holds
    // its case must change together if ids are renumbered.
    switch(internalId) {
      case LAYOUT_ACTIVITYMULTIROLEDIALOGUECONFIG: {
        // Calling equals on the string literal means a tag of another type, such as an Integer,
        // simply fails the comparison instead of raising a ClassCastException. The tag is known to
        // be non-null here, because getDataBinder checked it before dispatch.
        if ("layout/activity_multi_role_dialogue_config_0".equals(tag)) {
          return new ParsingStateBinding(component, view);
        }
        // String concatenation calls the tag's toString, so the message shows whatever object was
        // stored as the tag.
        throw new IllegalArgumentException("The tag for activity_multi_role_dialogue_config is invalid. Received: " + tag);
      }
      // Id 2, since (2 - 1) / 50 = 0. Which binding class a layout receives is fixed only by its
      // case here, so changing the class for a layout means editing this case.
      case LAYOUT_ACTIVITYREADER: {
        if ("layout/activity_reader_0".equals(tag)) {
          return new ReaderLoadingBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_reader is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYTRANSLATIONSETTINGS: {
        if ("layout/activity_translation_settings_0".equals(tag)) {
          return new TranslationSettingsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_translation_settings is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYTTSDISPLAYSETTINGS: {
        if ("layout/activity_tts_display_settings_0".equals(tag)) {
          return new ReaderSettingsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_tts_display_settings is invalid. Received: " + tag);
      }
      // Id 5, base_reader_fragment. A view inflated from this layout whose tag was later replaced
      // by other code, for instance with a position number, fails the comparison and throws rather
      // than returning null.
      case LAYOUT_BASEREADERFRAGMENT: {
        if ("layout/base_reader_fragment_0".equals(tag)) {
          return new ReaderPageBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for base_reader_fragment is invalid. Received: " + tag);
      }
      case LAYOUT_CATALOGUEDIALOG: {
        if ("layout/catalogue_dialog_0".equals(tag)) {
          return new CatalogueSheetBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for catalogue_dialog is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGBACKGROUNDMUSIC: {
        if ("layout/dialog_background_music_0".equals(tag)) {
          return new SoundPanelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_background_music is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGEDITNOTE: {
        if ("layout/dialog_edit_note_0".equals(tag)) {
          return new NoteEditDialogBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_edit_note is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGEDITUSERNAME: {
        if ("layout/dialog_edit_username_0".equals(tag)) {
          return new EditUsernameDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_edit_username is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGFONTIMPORTOPTIONS: {
        if ("layout/dialog_font_import_options_0".equals(tag)) {
          return new LocalWebImportBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_font_import_options is invalid. Received: " + tag);
      }
      // Id 11 reaches this case because (11 - 1) / 50 = 0. A tag of layout/dialog_generate_share_0
      // returns a ProgressDialogBindingImpl, while a tag such as layout/dialog_generate_share_1
      // throws, because the comparison accepts only the exact _0 string.
      case LAYOUT_DIALOGGENERATESHARE: {
        if ("layout/dialog_generate_share_0".equals(tag)) {
          return new ProgressDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_generate_share is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGLOOPPLAYBACK: {
        if ("layout/dialog_loop_playback_0".equals(tag)) {
          return new LoopModeBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_loop_playback is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGNOTEDELETECONFIRM: {
        if ("layout/dialog_note_delete_confirm_0".equals(tag)) {
          return new ButtonDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_note_delete_confirm is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGNOTEEXPORT: {
        if ("layout/dialog_note_export_0".equals(tag)) {
          return new DragDismissDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_note_export is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGNOTEEXPORTGENERATING: {
        if ("layout/dialog_note_export_generating_0".equals(tag)) {
          return new BlurDialogBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_note_export_generating is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGNOTEEXPORTSUCCESS: {
        if ("layout/dialog_note_export_success_0".equals(tag)) {
          return new FileCardBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_note_export_success is invalid. Received: " + tag);
      }
      // Id 17. The two failures use different exception types: a present but wrong tag gives
      // IllegalArgumentException here, and an absent tag gives the RuntimeException thrown earlier
      // in getDataBinder.
      case LAYOUT_DIALOGNOTELIST: {
        if ("layout/dialog_note_list_0".equals(tag)) {
          return new NoteTabsSheetBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_note_list is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGPDFCONVERTCONFIRM: {
        if ("layout/dialog_pdf_convert_confirm_0".equals(tag)) {
          return new ConfirmDialogBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_pdf_convert_confirm is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGREADERMOREMENU: {
        if ("layout/dialog_reader_more_menu_0".equals(tag)) {
          return new ReaderMoreMenuBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_reader_more_menu is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGSEARCHCONTENT: {
        if ("layout/dialog_search_content_0".equals(tag)) {
          return new SearchBooksBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_search_content is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGSETTINGSEPUB: {
        if ("layout/dialog_settings_epub_0".equals(tag)) {
          return new DialogSettingsEpubBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_settings_epub is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGSETTINGSPDF: {
        if ("layout/dialog_settings_pdf_0".equals(tag)) {
          return new PageTurnColorSheetBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_settings_pdf is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGSHAREDELETECONFIRM: {
        if ("layout/dialog_share_delete_confirm_0".equals(tag)) {
          return new ShareDeleteDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_share_delete_confirm is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGSHARESENSITIVECHECK: {
        if ("layout/dialog_share_sensitive_check_0".equals(tag)) {
          return new SensitiveBooksBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_share_sensitive_check is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGSINGLENOTE: {
        if ("layout/dialog_single_note_0".equals(tag)) {
          return new NoteQuoteSheetBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_single_note is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGTRANSLATIONCONFIRM: {
        if ("layout/dialog_translation_confirm_0".equals(tag)) {
          return new DialogTranslationConfirmBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_translation_confirm is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGTRANSLATIONDISPLAYMODE: {
        if ("layout/dialog_translation_display_mode_0".equals(tag)) {
          return new TranslationDisplayModeBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_translation_display_mode is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTCUSTOMBACKGROUNDCOLOR: {
        if ("layout/fragment_custom_background_color_0".equals(tag)) {
          return new CustomBackgroundColorBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_custom_background_color is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTCUSTOMBACKGROUNDIMAGE: {
        if ("layout/fragment_custom_background_image_0".equals(tag)) {
          return new BackgroundPickerBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_custom_background_image is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTFONTCOLOR: {
        if ("layout/fragment_font_color_0".equals(tag)) {
          return new ColorPickerBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_font_color is invalid. Received: " + tag);
      }
      // Id 31, since (31 - 1) / 50 = 0. Each case either returns or throws, so control never falls
      // from one case into the next.
      case LAYOUT_FRAGMENTFONTSELECTION: {
        if ("layout/fragment_font_selection_0".equals(tag)) {
          return new ListPageBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_font_selection is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTGESTURESELECTION: {
        if ("layout/fragment_gesture_selection_0".equals(tag)) {
          return new GestureSettingsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_gesture_selection is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTREADERDISPLAYSETTING: {
        if ("layout/fragment_reader_display_setting_0".equals(tag)) {
          return new ReaderDisplaySettingBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_reader_display_setting is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTREADERMORESETTINGS: {
        if ("layout/fragment_reader_more_settings_0".equals(tag)) {
          return new ReaderMoreSettingsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_reader_more_settings is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTSETTINGSMAIN: {
        if ("layout/fragment_settings_main_0".equals(tag)) {
          return new SettingsMainFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_settings_main is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTSPACINGSETTING: {
        if ("layout/fragment_spacing_setting_0".equals(tag)) {
          return new SpacingSettingBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_spacing_setting is invalid. Received: " + tag);
      }
      case LAYOUT_INCLUDESEARCHOPERATEBAR: {
        if ("layout/include_search_operate_bar_0".equals(tag)) {
          return new SearchBarBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for include_search_operate_bar is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMBACKGROUNDSOUND: {
        if ("layout/item_background_sound_0".equals(tag)) {
          return new ItemBackgroundSoundBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_background_sound is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMCUSTOMBACKGROUNDIMAGE: {
        if ("layout/item_custom_background_image_0".equals(tag)) {
          return new ItemCustomBackgroundImageBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_custom_background_image is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMDIALOGNOTECHAPTER: {
        if ("layout/item_dialog_note_chapter_0".equals(tag)) {
          return new ChapterTitleBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_dialog_note_chapter is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMDIALOGNOTELIST: {
        if ("layout/item_dialog_note_list_0".equals(tag)) {
          return new NoteCardBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for item_dialog_note_list is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMDIALOGUNDERLINELIST: {
        if ("layout/item_dialog_underline_list_0".equals(tag)) {
          return new QuoteItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for item_dialog_underline_list is invalid. Received: " + tag);
      }
      // Id 43, item_error_option. On failure the message reads The tag for item_error_option is
      // invalid. Received: followed by the tag's text.
      case LAYOUT_ITEMERROROPTION: {
        if ("layout/item_error_option_0".equals(tag)) {
          return new FontOptionItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for item_error_option is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMFONTACTION: {
        if ("layout/item_font_action_0".equals(tag)) {
          return new ActionItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for item_font_action is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMFONTGROUPHEADER: {
        if ("layout/item_font_group_header_0".equals(tag)) {
          return new SingleTextViewBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for item_font_group_header is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMFONTSELECTION: {
        if ("layout/item_font_selection_0".equals(tag)) {
          return new FontSelectionItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_font_selection is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMPOPUPSELECTIONMENU: {
        if ("layout/item_popup_selection_menu_0".equals(tag)) {
          return new DividerContentBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for item_popup_selection_menu is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMPOPUPSELECTIONMENUWITHICON: {
        if ("layout/item_popup_selection_menu_with_icon_0".equals(tag)) {
          return new ItemIconTextBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for item_popup_selection_menu_with_icon is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMSEARCHCONTENTCHAPTER: {
        if ("layout/item_search_content_chapter_0".equals(tag)) {
          return new ItemSearchContentChapterBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_search_content_chapter is invalid. Received: " + tag);
      }
      // Id 50 is the last case of this group; (50 - 1) / 50 = 0 keeps it here even though 50 / 50
      // would be 1.
      case LAYOUT_ITEMSEARCHCONTENTRESULT: {
        if ("layout/item_search_content_result_0".equals(tag)) {
          return new SearchContentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_search_content_result is invalid. Received: " + tag);
      }
    }
    // Ids without a case in this switch, such as 0 or 51, give null.
    return null;
  }

  /**
   * Handles internal ids 51 to 76 with the same check-tag-then-construct pattern as
   * getBinderGroupOne. Splitting the cases across two methods keeps each switch to at most 50
   * entries.
   */
  private final ViewDataBinding getBinderGroupTwo(DataBindingComponent component, View view,
      int internalId, Object tag) {
    switch(internalId) {
      // Id 51, since (51 - 1) / 50 = 1, which makes item_share_book the first layout of the second
      // group.
      case LAYOUT_ITEMSHAREBOOK: {
        if ("layout/item_share_book_0".equals(tag)) {
          return new CoverCardItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_share_book is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMTTSHIGHLIGHTCOLOR: {
        if ("layout/item_tts_highlight_color_0".equals(tag)) {
          return new ItemTtsHighlightColorBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_tts_highlight_color is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMTTSPARAGRAPHSTYLE: {
        if ("layout/item_tts_paragraph_style_0".equals(tag)) {
          return new TextStyleItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_tts_paragraph_style is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMVOICEDATACLONEVOICE: {
        if ("layout/item_voice_data_clone_voice_0".equals(tag)) {
          return new VoiceItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for item_voice_data_clone_voice is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMVOICEFILTERCHIP: {
        if ("layout/item_voice_filter_chip_0".equals(tag)) {
          return new FilterChipBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for item_voice_filter_chip is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMVOICELANGUAGEFILTER: {
        if ("layout/item_voice_language_filter_0".equals(tag)) {
          return new LanguageItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for item_voice_language_filter is invalid. Received: " + tag);
      }
      case LAYOUT_LANGUAGESELECTACTIVITY: {
        if ("layout/language_select_activity_0".equals(tag)) {
          return new LanguageSelectBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for language_select_activity is invalid. Received: " + tag);
      }
      // Id 58: (58 - 1) / 50 is 57 / 50, which truncates to 1, so this layout is served here in
      // the second group.
      case LAYOUT_LAYOUTDIALOGAICONVERSATION: {
        if ("layout/layout_dialog_ai_conversation_0".equals(tag)) {
          return new AiChatDialogBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_dialog_ai_conversation is invalid. Received: " + tag);
      }
      case LAYOUT_LAYOUTDIALOGERRORCOMMIT: {
        if ("layout/layout_dialog_error_commit_0".equals(tag)) {
          return new ErrorOptionsDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_dialog_error_commit is invalid. Received: " + tag);
      }
      case LAYOUT_LAYOUTITEMRAGMSG: {
        if ("layout/layout_item_rag_msg_0".equals(tag)) {
          return new ContentLabelBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_item_rag_msg is invalid. Received: " + tag);
      }
      case LAYOUT_LAYOUTITEMRECEIVEMSG: {
        if ("layout/layout_item_receive_msg_0".equals(tag)) {
          return new DeepReadAnswerBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_item_receive_msg is invalid. Received: " + tag);
      }
      case LAYOUT_LAYOUTITEMSENDMSG: {
        if ("layout/layout_item_send_msg_0".equals(tag)) {
          return new ReferenceInfoBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_item_send_msg is invalid. Received: " + tag);
      }
      case LAYOUT_LAYOUTTTSNAVIGATOR: {
        if ("layout/layout_tts_navigator_0".equals(tag)) {
          return new TtsNavigatorBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_tts_navigator is invalid. Received: " + tag);
      }
      case LAYOUT_POPUPMULTIROLEVOICESELECTOR: {
        if ("layout/popup_multi_role_voice_selector_0".equals(tag)) {
          return new VoiceSelectionDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for popup_multi_role_voice_selector is invalid. Received: " + tag);
      }
      // Id 65, popup_selection_menu. It is separate from item_popup_selection_menu at id 47 in the
      // first group; each has its own tag string and its own case.
      case LAYOUT_POPUPSELECTIONMENU: {
        if ("layout/popup_selection_menu_0".equals(tag)) {
          return new PopupSelectionMenuBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for popup_selection_menu is invalid. Received: " + tag);
      }
      case LAYOUT_READERBOOKUPLOADBAR: {
        if ("layout/reader_book_upload_bar_0".equals(tag)) {
          return new ReaderBookUploadBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for reader_book_upload_bar is invalid. Received: " + tag);
      }
      case LAYOUT_READERBOOKUPLOADSTATEFAILED: {
        if ("layout/reader_book_upload_state_failed_0".equals(tag)) {
          return new UploadFailedBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for reader_book_upload_state_failed is invalid. Received: " + tag);
      }
      case LAYOUT_READERBOOKUPLOADSTATESUCCESS: {
        if ("layout/reader_book_upload_state_success_0".equals(tag)) {
          return new UploadSuccessBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for reader_book_upload_state_success is invalid. Received: " + tag);
      }
      // Id 69. The three upload-state layouts at 67, 68 and 69 each need their own tag, so a view
      // from one cannot be bound through another's case.
      case LAYOUT_READERBOOKUPLOADSTATEUPLOADING: {
        if ("layout/reader_book_upload_state_uploading_0".equals(tag)) {
          return new UploadingItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for reader_book_upload_state_uploading is invalid. Received: " + tag);
      }
      case LAYOUT_READERTOPMENU: {
        if ("layout/reader_top_menu_0".equals(tag)) {
          return new TranslationMenuBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for reader_top_menu is invalid. Received: " + tag);
      }
      case LAYOUT_SETTINGTIMER: {
        if ("layout/setting_timer_0".equals(tag)) {
          return new TimerDialogBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for setting_timer is invalid. Received: " + tag);
      }
      case LAYOUT_SETTINGTTSSPEED: {
        if ("layout/setting_tts_speed_0".equals(tag)) {
          return new PlaybackSettingsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for setting_tts_speed is invalid. Received: " + tag);
      }
      // Id 73, since 72 / 50 = 1.
      case LAYOUT_TTSBOTTOMMENU: {
        if ("layout/tts_bottom_menu_0".equals(tag)) {
          return new ReaderBottomMenuBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for tts_bottom_menu is invalid. Received: " + tag);
      }
      case LAYOUT_VOICEFILTERDIALOG: {
        if ("layout/voice_filter_dialog_0".equals(tag)) {
          return new FilterSheetBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for voice_filter_dialog is invalid. Received: " + tag);
      }
      case LAYOUT_VOICELANGUAGEFILTERDIALOG: {
        if ("layout/voice_language_filter_dialog_0".equals(tag)) {
          return new VoiceLanguageFilterBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for voice_language_filter_dialog is invalid. Received: " + tag);
      }
      // Id 76, the last layout, since 75 / 50 = 1. A layout added after it alphabetically would
      // take 77 and still land in this group, as would any id up to 100.
      case LAYOUT_VOICESELECTDIALOG: {
        if ("layout/voice_select_dialog_0".equals(tag)) {
          return new VoiceFilterBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for voice_select_dialog is invalid. Received: " + tag);
      }
    }
    // Ids without a case here, such as 50 or 77, give null.
    return null;
  }

  /**
   * Overload for a binding that spans several root views. No layout here has a case in this form,
   * so it never builds a binding: it returns null, or throws when a known layout's first view has
   * no tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array gives null at once, before views[0] is read, so that index can never
    // go out of bounds.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same translation as in the single-view overload. An unknown layoutId gives 0, which skips
    // the tag check entirely.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is examined; the other views in the array are not read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // Known and unknown layouts alike end here with null once the tag check passes.
    return null;
  }

  /**
   * Turns a tag such as layout/activity_reader_0 back into the R.layout id of activity_reader. The
   * result is 0 for a null tag or for any tag not listed in InnerLayoutIdLookup, including a known
   * layout name with a different suffix.
   */
  @Override
  public int getLayoutId(String tag) {
    // Checked before the lookup, so a null tag returns 0 without touching the map;
    // HashMap.get(null) would otherwise just return null for a null key that was never stored.
    if (tag == null) {
      return 0;
    }
    // The first read of InnerLayoutIdLookup.sKeys initializes that nested class, so its 76 entries
    // are built on the first call here and not when this mapper is loaded.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // A missing key gives null, which maps to 0; a found Integer is unboxed. Testing for null
    // first avoids the NullPointerException that unboxing null would raise.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the name of a binding variable id: 5 gives offlineTtsSupported and 0 gives _all. Ids
   * outside 0 to 8 are absent, and SparseArray.get returns null for them.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // As with the layout table, InnerBrLookup is initialized by the first call that reads its
    // sKeys.
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * Returns a new list of twelve mapper instances on each call: the androidx base-adapters mapper
   * followed by eleven mappers from other packages. Each call allocates fresh mapper objects and a
   * fresh list, so nothing here is cached between calls.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // An initial capacity of 12 matches the number of add calls below, so the list never has to
    // grow.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(12);
    // The androidx.databinding base-adapters mapper comes first; the order of the add calls is the
    // order of the returned list.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    // These mappers are fully qualified because each shares the simple name DataBinderMapperImpl
    // with this class, so an import could not tell them apart.
    result.add(new com.ralravex.smartviewpager.DataBinderMapperImpl());
    result.add(new com.solviria.app.core.DataBinderMapperImpl());
    result.add(new com.solviria.app.reader.data.DataBinderMapperImpl());
    result.add(new com.solviria.app.resource.DataBinderMapperImpl());
    result.add(new com.solviria.data.model.DataBinderMapperImpl());
    result.add(new com.solviria.feature.valnetro.api.DataBinderMapperImpl());
    result.add(new com.solviria.mid.commonbiz.DataBinderMapperImpl());
    result.add(new com.solviria.mid.elk.DataBinderMapperImpl());
    result.add(new com.solviria.rn.bridge.impl.DataBinderMapperImpl());
    result.add(new com.solviria.rn.host.DataBinderMapperImpl());
    // Last of the twelve entries. If dependencies are added or removed, the capacity above only
    // affects how the list is first sized, since ArrayList grows as needed.
    result.add(new com.synerel.list.DataBinderMapperImpl());
    return result;
  }

  /**
   * Keeps the names of binding variable ids in a nested class, so the table is created only when
   * convertBrIdToString first reads it.
   */
  private static class InnerBrLookup {
    /**
     * A capacity of 9 covers ids 0 through 8, one slot for each put below.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(9);

    static {
      // Id 0 holds _all. The other names follow in character order, which places the upper-case
      // ReaderActivityViewModel at id 1, ahead of the lower-case names.
      sKeys.put(0, "_all");
      sKeys.put(1, "ReaderActivityViewModel");
      sKeys.put(2, "conversationDialogUiState");
      sKeys.put(3, "conversationItemUiState");
      sKeys.put(4, "myVoiceItemUiState");
      sKeys.put(5, "offlineTtsSupported");
      sKeys.put(6, "readerTopMenuUiState");
      sKeys.put(7, "readerViewModel");
      // The highest id is 8; convertBrIdToString returns null for any id above it.
      sKeys.put(8, "shareBookUiState");
    }
  }

  /**
   * Maps each expected tag string to its R.layout id, the reverse of the check the group methods
   * make. Its keys repeat the tag literals in getBinderGroupOne and getBinderGroupTwo, so renaming
   * a layout means changing the string in both places.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Initial capacity 76: HashMap rounds it up to a table of 128 buckets with a resize threshold
     * of 96 at the default load factor of 0.75, so the 76 puts never trigger a resize.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(76);

    static {
      // Each value is the resource id, not the internal id, so getLayoutId can return it directly;
      // that value, passed to getDataBinder, is then turned into an internal id through
      // INTERNAL_LAYOUT_ID_LOOKUP.
      sKeys.put("layout/activity_multi_role_dialogue_config_0", R.layout.activity_multi_role_dialogue_config);
      sKeys.put("layout/activity_reader_0", R.layout.activity_reader);
      sKeys.put("layout/activity_translation_settings_0", R.layout.activity_translation_settings);
      sKeys.put("layout/activity_tts_display_settings_0", R.layout.activity_tts_display_settings);
      sKeys.put("layout/base_reader_fragment_0", R.layout.base_reader_fragment);
      sKeys.put("layout/catalogue_dialog_0", R.layout.catalogue_dialog);
      sKeys.put("layout/dialog_background_music_0", R.layout.dialog_background_music);
      sKeys.put("layout/dialog_edit_note_0", R.layout.dialog_edit_note);
      sKeys.put("layout/dialog_edit_username_0", R.layout.dialog_edit_username);
      sKeys.put("layout/dialog_font_import_options_0", R.layout.dialog_font_import_options);
      sKeys.put("layout/dialog_generate_share_0", R.layout.dialog_generate_share);
      sKeys.put("layout/dialog_loop_playback_0", R.layout.dialog_loop_playback);
      sKeys.put("layout/dialog_note_delete_confirm_0", R.layout.dialog_note_delete_confirm);
      sKeys.put("layout/dialog_note_export_0", R.layout.dialog_note_export);
      sKeys.put("layout/dialog_note_export_generating_0", R.layout.dialog_note_export_generating);
      sKeys.put("layout/dialog_note_export_success_0", R.layout.dialog_note_export_success);
      sKeys.put("layout/dialog_note_list_0", R.layout.dialog_note_list);
      sKeys.put("layout/dialog_pdf_convert_confirm_0", R.layout.dialog_pdf_convert_confirm);
      sKeys.put("layout/dialog_reader_more_menu_0", R.layout.dialog_reader_more_menu);
      sKeys.put("layout/dialog_search_content_0", R.layout.dialog_search_content);
      sKeys.put("layout/dialog_settings_epub_0", R.layout.dialog_settings_epub);
      sKeys.put("layout/dialog_settings_pdf_0", R.layout.dialog_settings_pdf);
      sKeys.put("layout/dialog_share_delete_confirm_0", R.layout.dialog_share_delete_confirm);
      sKeys.put("layout/dialog_share_sensitive_check_0", R.layout.dialog_share_sensitive_check);
      sKeys.put("layout/dialog_single_note_0", R.layout.dialog_single_note);
      sKeys.put("layout/dialog_translation_confirm_0", R.layout.dialog_translation_confirm);
      sKeys.put("layout/dialog_translation_display_mode_0", R.layout.dialog_translation_display_mode);
      sKeys.put("layout/fragment_custom_background_color_0", R.layout.fragment_custom_background_color);
      sKeys.put("layout/fragment_custom_background_image_0", R.layout.fragment_custom_background_image);
      sKeys.put("layout/fragment_font_color_0", R.layout.fragment_font_color);
      sKeys.put("layout/fragment_font_selection_0", R.layout.fragment_font_selection);
      sKeys.put("layout/fragment_gesture_selection_0", R.layout.fragment_gesture_selection);
      sKeys.put("layout/fragment_reader_display_setting_0", R.layout.fragment_reader_display_setting);
      sKeys.put("layout/fragment_reader_more_settings_0", R.layout.fragment_reader_more_settings);
      sKeys.put("layout/fragment_settings_main_0", R.layout.fragment_settings_main);
      sKeys.put("layout/fragment_spacing_setting_0", R.layout.fragment_spacing_setting);
      sKeys.put("layout/include_search_operate_bar_0", R.layout.include_search_operate_bar);
      sKeys.put("layout/item_background_sound_0", R.layout.item_background_sound);
      sKeys.put("layout/item_custom_background_image_0", R.layout.item_custom_background_image);
      sKeys.put("layout/item_dialog_note_chapter_0", R.layout.item_dialog_note_chapter);
      sKeys.put("layout/item_dialog_note_list_0", R.layout.item_dialog_note_list);
      sKeys.put("layout/item_dialog_underline_list_0", R.layout.item_dialog_underline_list);
      sKeys.put("layout/item_error_option_0", R.layout.item_error_option);
      sKeys.put("layout/item_font_action_0", R.layout.item_font_action);
      sKeys.put("layout/item_font_group_header_0", R.layout.item_font_group_header);
      sKeys.put("layout/item_font_selection_0", R.layout.item_font_selection);
      sKeys.put("layout/item_popup_selection_menu_0", R.layout.item_popup_selection_menu);
      sKeys.put("layout/item_popup_selection_menu_with_icon_0", R.layout.item_popup_selection_menu_with_icon);
      sKeys.put("layout/item_search_content_chapter_0", R.layout.item_search_content_chapter);
      sKeys.put("layout/item_search_content_result_0", R.layout.item_search_content_result);
      sKeys.put("layout/item_share_book_0", R.layout.item_share_book);
      sKeys.put("layout/item_tts_highlight_color_0", R.layout.item_tts_highlight_color);
      sKeys.put("layout/item_tts_paragraph_style_0", R.layout.item_tts_paragraph_style);
      sKeys.put("layout/item_voice_data_clone_voice_0", R.layout.item_voice_data_clone_voice);
      sKeys.put("layout/item_voice_filter_chip_0", R.layout.item_voice_filter_chip);
      sKeys.put("layout/item_voice_language_filter_0", R.layout.item_voice_language_filter);
      sKeys.put("layout/language_select_activity_0", R.layout.language_select_activity);
      sKeys.put("layout/layout_dialog_ai_conversation_0", R.layout.layout_dialog_ai_conversation);
      sKeys.put("layout/layout_dialog_error_commit_0", R.layout.layout_dialog_error_commit);
      sKeys.put("layout/layout_item_rag_msg_0", R.layout.layout_item_rag_msg);
      sKeys.put("layout/layout_item_receive_msg_0", R.layout.layout_item_receive_msg);
      sKeys.put("layout/layout_item_send_msg_0", R.layout.layout_item_send_msg);
      sKeys.put("layout/layout_tts_navigator_0", R.layout.layout_tts_navigator);
      sKeys.put("layout/popup_multi_role_voice_selector_0", R.layout.popup_multi_role_voice_selector);
      sKeys.put("layout/popup_selection_menu_0", R.layout.popup_selection_menu);
      sKeys.put("layout/reader_book_upload_bar_0", R.layout.reader_book_upload_bar);
      sKeys.put("layout/reader_book_upload_state_failed_0", R.layout.reader_book_upload_state_failed);
      sKeys.put("layout/reader_book_upload_state_success_0", R.layout.reader_book_upload_state_success);
      sKeys.put("layout/reader_book_upload_state_uploading_0", R.layout.reader_book_upload_state_uploading);
      sKeys.put("layout/reader_top_menu_0", R.layout.reader_top_menu);
      sKeys.put("layout/setting_timer_0", R.layout.setting_timer);
      sKeys.put("layout/setting_tts_speed_0", R.layout.setting_tts_speed);
      sKeys.put("layout/tts_bottom_menu_0", R.layout.tts_bottom_menu);
      sKeys.put("layout/voice_filter_dialog_0", R.layout.voice_filter_dialog);
      sKeys.put("layout/voice_language_filter_dialog_0", R.layout.voice_language_filter_dialog);
      // Last of the 76 entries. A tag accepted by a group method but missing here would make
      // getLayoutId return 0 for it.
      sKeys.put("layout/voice_select_dialog_0", R.layout.voice_select_dialog);
    }
  }
}
