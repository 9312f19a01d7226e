/*
 * Turns a layout resource id and the root view inflated from it into that layout's binding object,
 * and answers the reverse questions of which layout a root tag names and which name a
 * binding-variable id has. INTERNAL_LAYOUT_ID_LOOKUP is filled when the class loads. The two
 * holder classes fill their tables only on first use. None of the three tables is written again
 * after that. A binding request either builds a new binding, returns null for a layout this module
 * does not list, or throws when a known layout's root view has a missing or different tag.
 * collectDependencies builds a fresh list of the other mappers on every call.
 */
package com.solviria.app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.binding3.AboutBinding;
import databinding.ActivityFeedbackBinding;
import app.binding3.ActionTextItemBinding;
import app.binding3.ActivityMyLibraryInGroupBinding;
import app.binding3.AddBookDialogBinding;
import app.binding3.AdvanceSearchBinding;
import app.binding3.AgreementBinding;
import app.binding3.AiSearchProcessBinding;
import app.binding3.FragmentAiSearchResultBindingImpl;
import app.binding3.AmazonCardBinding;
import app.binding3.AnimatedSearchBinding;
import app.binding3.BookCardBinding;
import app.binding3.BookCoverBinding;
import app.binding3.BookCoverCardBinding;
import app.binding3.BookCoverItemBinding;
import app.binding3.BookCoverLoadingBinding;
import app.binding3.BookDetailBindingImpl;
import app.binding3.BookDialogBinding;
import app.binding3.BookDirBinding;
import app.binding3.BookIntroductionBinding;
import app.binding3.BookItemCardBinding;
import app.binding3.BookLoadingBinding;
import app.binding3.BookRecommendDetailBinding;
import app.binding3.BookShelfItemBinding;
import app.binding3.BookSourceBinding;
import app.binding3.CategoryBookBinding;
import app.binding3.CategoryNameBinding;
import app.binding3.ChangeBookCoverBindingImpl;
import app.binding3.ChapterItemBinding;
import app.binding3.ChapterListBinding;
import app.binding3.CheckItemBinding;
import app.binding3.ComputerImportGuideBindingImpl;
import app.binding3.ConfigBinding;
import app.binding3.ConfirmDialogBinding;
import app.binding3.DebugBindingImpl;
import app.binding3.DialogAgreementBinding;
import app.binding3.DialogBinding;
import app.binding3.ViewAppUpgradeDialogBindingImpl;
import app.binding3.DialogDescriptionBinding;
import app.binding3.DirItemBinding;
import app.binding3.DirPanelBinding;
import app.binding3.DragSwitchItemBinding;
import app.binding3.DragToDismissBindingImpl;
import app.binding3.ErrorStateBinding;
import app.binding3.IncludeThirdPartyBookLoadTimeoutBindingImpl;
import app.binding3.FileBookItemBinding;
import app.binding3.FileStatusItemBinding;
import app.binding3.ActivityBookDetailBindingImpl;
import app.binding3.FragmentHostBinding;
import app.binding3.GotItDialogBinding;
import app.binding3.GroupItemBinding;
import app.binding3.GuideDialogBinding;
import app.binding3.GuideFragmentBinding;
import app.binding3.HomeActionsBinding;
import app.binding3.HomeActivityBinding;
import app.binding3.HomeBannerBinding;
import app.binding3.FragmentHomeBindingImpl;
import app.binding3.HomeBooksBinding;
import app.binding3.HomeCardBinding;
import app.binding3.HomeEmptyStateBinding;
import app.binding3.HomeHeaderBindingImpl;
import app.binding3.HomeItemBinding;
import app.binding3.HomeListBinding;
import app.binding3.HomeStateBinding;
import app.binding3.ImageCardBinding;
import app.binding3.ImportOptionsBinding;
import app.binding3.IncludeAiSearchResultEmptyBinding;
import app.binding3.ItemActionBinding;
import app.binding3.ItemAiSearchResultSuggestionBinding;
import app.binding3.ItemHomeGuestOnboardingPageBinding;
import app.binding3.ItemHomeSectionRecommendBookBarBinding;
import app.binding3.ItemShelvesSortTypeBinding;
import app.binding3.LabelCardBinding;
import app.binding3.LibraryGroupItemBinding;
import app.binding3.LibraryHomeBinding;
import app.binding3.ItemTraditionalSearchResultHeaderBindingImpl;
import app.binding3.LoadingItemBinding;
import app.binding3.ViewAddToBookshelfBindingImpl;
import app.binding3.LoginBindingImpl;
import app.binding3.MiddleLineBinding;
import app.binding3.MyLibraryBinding;
import app.binding3.NightModeBindingImpl;
import app.binding3.NoMorePromptBinding;
import app.binding3.NotMatchBookListBindingImpl;
import app.binding3.PlayerControlBinding;
import app.binding3.ReadNoteBinding;
import app.binding3.ReadingGoalBinding;
import app.binding3.RecommendBookItemBinding;
import app.binding3.ReviewDialogBinding;
import app.binding3.SearchBookBinding;
import app.binding3.SearchBarBindingImpl;
import app.binding3.SearchBooksBindingImpl;
import app.binding3.SearchPromptBinding;
import app.binding3.SearchRecommendBindingImpl;
import app.binding3.IncludeAiSearchErrorBindingImpl;
import app.binding3.SearchShelveBooksBindingImpl;
import app.binding3.SectionSheetBindingImpl;
import app.binding3.SelectGroupBinding;
import app.binding3.ActivitySettingsBindingImpl;
import app.binding3.ShimmerItemBinding;
import app.binding3.ItemSkeletonSearchBookBindingImpl;
import app.binding3.SkeletonListBinding;
import app.binding3.SkeletonSearchBinding;
import app.binding3.SourceOptionBinding;
import app.binding3.SourceSkeletonBinding;
import app.binding3.SplashBindingImpl;
import app.binding3.TextActionBinding;
import app.binding3.TextCardBinding;
import app.binding3.TextEditorBinding;
import app.binding3.TextItemBinding;
import app.binding3.ItemSearchRecommendPromptBindingImpl;
import app.binding3.ItemSearchResultSectionHeaderBindingImpl;
import app.binding3.ThirdPartyBookDetailBindingImpl;
import app.binding3.TitleArrowItemBinding;
import app.binding3.TitleItemBinding;
import app.binding3.TitleTextBinding;
import app.binding3.FragmentTraditionalSearchResultBindingImpl;
import app.binding3.TraditionalSearchResultBindingImpl;
import app.binding3.TtsParametersBinding;
import app.binding3.UpdateDialogBinding;
import app.binding3.UpdateTipDialogBinding;
import app.binding3.UrlCardItemBinding;
import app.binding3.WebBookDetailBindingImpl;
import app.binding3.ProfileBindingImpl;
import app.binding3.PromptBinding;
import app.binding3.ViewBookFileTypeLabelBinding;

/**
 * Maps this module's layout resource ids to their binding classes and points the data binding
 * library at the mappers of the modules it depends on. Each layout gets a local id from 1 to 126.
 * Lookups go from the resource id to the local id, then to a switch that checks the view's tag
 * before building the binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Local layout ids run 1 to 126 with no gaps, in the same order as the table below. The grouping
   * in getDataBinder relies on that: ids 1 to 50, 51 to 100 and 101 to 126 each go to their own
   * lookup method. Renumbering a constant moves its case into another group's range, and the
   * method it lands in returns null for it.
   */
  private static final int LAYOUT_ACTIVITYABOUT = 1;

  /**
   * Each constant appears in two places that must agree: as the value stored against its R.layout
   * id in the static block, and as a case label in one of the three lookup methods. If only one
   * place changes, the table sends the layout to a case that builds a different binding, or to no
   * case at all, and getDataBinder returns null.
   */
  private static final int LAYOUT_ACTIVITYADVANCESEARCH = 2;

  private static final int LAYOUT_ACTIVITYBOOKALLCATEGORY = 3;

  private static final int LAYOUT_ACTIVITYBOOKDETAIL = 4;

  private static final int LAYOUT_ACTIVITYBOOKLOADING = 5;

  private static final int LAYOUT_ACTIVITYCHANGEBOOKCOVER = 6;

  private static final int LAYOUT_ACTIVITYCOMPUTERIMPORTGUIDE = 7;

  private static final int LAYOUT_ACTIVITYCONFIG = 8;

  private static final int LAYOUT_ACTIVITYDEBUG = 9;

  private static final int LAYOUT_ACTIVITYGUIDE = 10;

  private static final int LAYOUT_ACTIVITYHOME = 11;

  private static final int LAYOUT_ACTIVITYHTMLBOOKTOC = 12;

  private static final int LAYOUT_ACTIVITYLOGIN = 13;

  private static final int LAYOUT_ACTIVITYMYLIBRARYINGROUP = 14;

  private static final int LAYOUT_ACTIVITYNIGHTMODE = 15;

  private static final int LAYOUT_ACTIVITYOFFLINETTSCONFIG = 16;

  private static final int LAYOUT_ACTIVITYPROFILE = 17;

  private static final int LAYOUT_ACTIVITYREADNOTE = 18;

  private static final int LAYOUT_ACTIVITYRECOMMENDBOOKDETAIL = 19;

  private static final int LAYOUT_ACTIVITYSEARCHBOOKS = 20;

  private static final int LAYOUT_ACTIVITYSEARCHSHELVEBOOKS = 21;

  private static final int LAYOUT_ACTIVITYSETTINGS = 22;

  private static final int LAYOUT_ACTIVITYSPLASH = 23;

  private static final int LAYOUT_ACTIVITYTEXTIMPORT = 24;

  private static final int LAYOUT_ACTIVITYTHIRDPARTYBOOKDETAIL = 25;

  private static final int LAYOUT_ACTIVITYWEBBOOKDETAIL = 26;

  /**
   * Ids follow the sorted layout names. Ids 1 to 26 are the activity_ layouts, and then audio_,
   * dialog_, fragment_, include_, item_ and view_ follow in turn, with activity_feedback placed
   * last at 126. Inserting a new layout in sorted position would renumber every later constant, so
   * all of them and their table entries would have to shift together.
   */
  private static final int LAYOUT_AUDIOCONTROLBAR = 27;

  private static final int LAYOUT_DIALOGACCOUNTBINDING = 28;

  private static final int LAYOUT_DIALOGBOOKDETAILMOREEDITION = 29;

  private static final int LAYOUT_DIALOGBOOKINFOEDIT = 30;

  private static final int LAYOUT_DIALOGBOTTOMIMPORTCHOICE = 31;

  private static final int LAYOUT_DIALOGHOMEGUESTONBOARDING = 32;

  private static final int LAYOUT_DIALOGHOMEMANAGE = 33;

  private static final int LAYOUT_DIALOGHOMEPOPUP = 34;

  private static final int LAYOUT_DIALOGLOGINAGREEMENT = 35;

  private static final int LAYOUT_DIALOGREVIEWRATING = 36;

  private static final int LAYOUT_DIALOGSELECTBOOKGROUP = 37;

  private static final int LAYOUT_DIALOGSHELVESEDITMENU = 38;

  private static final int LAYOUT_DIALOGSORTSHELVESBOOKS = 39;

  private static final int LAYOUT_DIALOGWEBIMPORTLEAVECONFIRMATION = 40;

  /**
   * Ids 41 to 50 are the fragment_ layouts, the last run of the first block. One more fragment_
   * layout in sorted position would push fragment_traditional_search_result_list to 51, and its
   * case would then belong in the second method.
   */
  private static final int LAYOUT_FRAGMENTADVANCELOADING = 41;

  private static final int LAYOUT_FRAGMENTAISEARCHRESULT = 42;

  private static final int LAYOUT_FRAGMENTBOOKDETAIL = 43;

  private static final int LAYOUT_FRAGMENTHOME = 44;

  private static final int LAYOUT_FRAGMENTMYLIBRARY = 45;

  private static final int LAYOUT_FRAGMENTNOTMATCHBOOKLIST = 46;

  private static final int LAYOUT_FRAGMENTSEARCHRECOMMEND = 47;

  private static final int LAYOUT_FRAGMENTTHIRDPARTYBOOKDETAIL = 48;

  private static final int LAYOUT_FRAGMENTTRADITIONALSEARCHRESULT = 49;

  /**
   * 50 closes the first block. getDataBinder computes (50 - 1) / 50 = 0, so
   * fragment_traditional_search_result_list is handled by the method for 1 to 50.
   */
  private static final int LAYOUT_FRAGMENTTRADITIONALSEARCHRESULTLIST = 50;

  /**
   * 51 opens the second block, since (51 - 1) / 50 = 1. Without the minus one, 50 would divide to
   * 1 and 100 to 2, and each would reach a method that has no case for it.
   */
  private static final int LAYOUT_INCLUDEAISEARCHERROR = 51;

  private static final int LAYOUT_INCLUDEAISEARCHRESULTEMPTY = 52;

  private static final int LAYOUT_INCLUDEAISEARCHRESULTSEARCHPROCESS = 53;

  private static final int LAYOUT_INCLUDEFOURBOOKINDIRITEMGRIDMODE = 54;

  private static final int LAYOUT_INCLUDEFOURBOOKINDIRITEMLISTMODE = 55;

  private static final int LAYOUT_INCLUDEHOMETITLEBAR = 56;

  private static final int LAYOUT_INCLUDEONEBOOKINDIRITEM = 57;

  private static final int LAYOUT_INCLUDESEARCHBAR = 58;

  private static final int LAYOUT_INCLUDESEARCHREGIONUNSUPPORTED = 59;

  private static final int LAYOUT_INCLUDETHIRDPARTYBOOKLOADTIMEOUT = 60;

  private static final int LAYOUT_INCLUDETRADITIONALSEARCHERROR = 61;

  private static final int LAYOUT_INCLUDETRADITIONALSEARCHNORESULT = 62;

  /**
   * Ids 63 to 112 are the item_ layouts, the longest run. It crosses the 100 boundary, so the
   * item_ cases are split between the second and third lookup methods.
   */
  private static final int LAYOUT_ITEMAISEARCHRESULTBOOKINFO = 63;

  private static final int LAYOUT_ITEMAISEARCHRESULTGROUPHEADER = 64;

  private static final int LAYOUT_ITEMAISEARCHRESULTSUGGESTION = 65;

  private static final int LAYOUT_ITEMBOOKCATEGORY = 66;

  private static final int LAYOUT_ITEMBOOKDETAILBOOKINFO = 67;

  private static final int LAYOUT_ITEMBOOKSOURCE = 68;

  private static final int LAYOUT_ITEMBOOKWITHNOTES = 69;

  private static final int LAYOUT_ITEMCATEGORYBOOKINFO = 70;

  private static final int LAYOUT_ITEMHOMEALLBOOKS = 71;

  private static final int LAYOUT_ITEMHOMEALLBOOKSGRID = 72;

  private static final int LAYOUT_ITEMHOMEALLBOOKSGROUPGRID = 73;

  private static final int LAYOUT_ITEMHOMEALLBOOKSGROUPLIST = 74;

  private static final int LAYOUT_ITEMHOMEBANNER = 75;

  private static final int LAYOUT_ITEMHOMECATEGORYINFO = 76;

  private static final int LAYOUT_ITEMHOMEEMPTYVIEW = 77;

  private static final int LAYOUT_ITEMHOMEGUESTONBOARDINGPAGE = 78;

  private static final int LAYOUT_ITEMHOMEGUESTONBOARDINGSOURCE = 79;

  private static final int LAYOUT_ITEMHOMEIMPORTHEADER = 80;

  private static final int LAYOUT_ITEMHOMEMANAGESECTION = 81;

  private static final int LAYOUT_ITEMHOMEPAGECOMMONHEADER = 82;

  private static final int LAYOUT_ITEMHOMEPAGEVIEWALLHEADER = 83;

  private static final int LAYOUT_ITEMHOMERECOMMENDBOOK = 84;

  private static final int LAYOUT_ITEMHOMERESUMEREADING = 85;

  private static final int LAYOUT_ITEMHOMESECTIONARROWTITLE = 86;

  private static final int LAYOUT_ITEMHOMESECTIONBANNER = 87;

  private static final int LAYOUT_ITEMHOMESECTIONBOOKLIBRARYHEADER = 88;

  private static final int LAYOUT_ITEMHOMESECTIONCATEGORYBAR = 89;

  private static final int LAYOUT_ITEMHOMESECTIONREADINGSTATS = 90;

  private static final int LAYOUT_ITEMHOMESECTIONRECOMMENDBOOKBAR = 91;

  private static final int LAYOUT_ITEMHOMESECTIONRESUMEREADINGBAR = 92;

  private static final int LAYOUT_ITEMHOMESECTIONSEARCHBAR = 93;

  private static final int LAYOUT_ITEMHOMESELECTGROUP = 94;

  private static final int LAYOUT_ITEMHTMLBOOKCHAPTER = 95;

  private static final int LAYOUT_ITEMSEARCHBOOKLIST = 96;

  private static final int LAYOUT_ITEMSEARCHRECOMMENDGROUP = 97;

  private static final int LAYOUT_ITEMSEARCHRECOMMENDPROMPT = 98;

  private static final int LAYOUT_ITEMSEARCHRECOMMENDRECORD = 99;

  /**
   * 100 closes the second block: (100 - 1) / 50 = 1 keeps item_search_result_book with the ids
   * from 51 upward.
   */
  private static final int LAYOUT_ITEMSEARCHRESULTBOOK = 100;

  /**
   * 101 opens the third block, since (101 - 1) / 50 = 2. This id and every later one are handled
   * by the method whose cases end with activity_feedback.
   */
  private static final int LAYOUT_ITEMSEARCHRESULTMORE = 101;

  private static final int LAYOUT_ITEMSEARCHRESULTSECTIONHEADER = 102;

  private static final int LAYOUT_ITEMSHELVESEARCHRESULTBOOKINFO = 103;

  private static final int LAYOUT_ITEMSHELVESSORTTYPE = 104;

  private static final int LAYOUT_ITEMSKELETONSEARCHBOOK = 105;

  private static final int LAYOUT_ITEMSKELETONSEARCHBOOKALL = 106;

  private static final int LAYOUT_ITEMSKELETONSEARCHRESULTSECTION = 107;

  private static final int LAYOUT_ITEMSKELETONSEARCHRESULTSECTIONALL = 108;

  private static final int LAYOUT_ITEMTRADITIONALSEARCHRESULTHEADER = 109;

  private static final int LAYOUT_ITEMWEBBOOKDETAILHEADER = 110;

  private static final int LAYOUT_ITEMWEBBOOKSOURCE = 111;

  private static final int LAYOUT_ITEMWEBIMPORTTRANSFER = 112;

  /**
   * Ids 113 to 125 are the view_ layouts, and all of them divide to 2.
   */
  private static final int LAYOUT_VIEWADDBOOKTOBOOKSHELFRESULTPROMPT = 113;

  private static final int LAYOUT_VIEWADDTOBOOKSHELF = 114;

  private static final int LAYOUT_VIEWAPPUPGRADEDIALOG = 115;

  private static final int LAYOUT_VIEWBOOKFILESIZELABEL = 116;

  private static final int LAYOUT_VIEWBOOKFILETYPELABEL = 117;

  private static final int LAYOUT_VIEWBOOKFILETYPELABELWITHTEXTRESOURCE = 118;

  private static final int LAYOUT_VIEWBOOKSOURCESETTINGDIALOG = 119;

  private static final int LAYOUT_VIEWBUTTONWITHLOADING = 120;

  private static final int LAYOUT_VIEWDISCLAIMERDIALOG = 121;

  private static final int LAYOUT_VIEWOPTIMIZEDBACKGROUNDPLAYDIALOG = 122;

  private static final int LAYOUT_VIEWOPTIMIZEDBACKGROUNDPLAYWAITDIALOG = 123;

  private static final int LAYOUT_VIEWPRIVACYPOLICYDIALOG = 124;

  private static final int LAYOUT_VIEWUPGRADEPROGRESSDIALOG = 125;

  /**
   * 126 is the highest local id, and (126 - 1) / 50 = 2. A new id from 127 to 150 would still
   * divide to 2 and only needs a case in the third method. An id of 151 divides to 3, which
   * matches no branch in getDataBinder, so such a layout would need a new method and branch before
   * it could bind.
   */
  private static final int LAYOUT_ACTIVITYFEEDBACK = 126;

  /**
   * Initial capacity 126 matches the number of entries put below, so filling it never has to grow
   * it. SparseIntArray.get returns 0 for a missing key, and no local id is 0, so 0 reliably means
   * "not a layout of this module".
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(126);

  static {
    // The static block runs once, during class initialization, so the table is complete before
    // getDataBinder can read it. The language's class initialization rules keep other threads from
    // seeing it half filled. SparseIntArray.put replaces the value of an existing key, so if two
    // lines named the same resource id, only the later local id would survive.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_about, LAYOUT_ACTIVITYABOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_advance_search, LAYOUT_ACTIVITYADVANCESEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_book_all_category, LAYOUT_ACTIVITYBOOKALLCATEGORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_book_detail, LAYOUT_ACTIVITYBOOKDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_book_loading, LAYOUT_ACTIVITYBOOKLOADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_change_book_cover, LAYOUT_ACTIVITYCHANGEBOOKCOVER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_computer_import_guide, LAYOUT_ACTIVITYCOMPUTERIMPORTGUIDE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_config, LAYOUT_ACTIVITYCONFIG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_debug, LAYOUT_ACTIVITYDEBUG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_guide, LAYOUT_ACTIVITYGUIDE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_home, LAYOUT_ACTIVITYHOME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_html_book_toc, LAYOUT_ACTIVITYHTMLBOOKTOC);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_login, LAYOUT_ACTIVITYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_my_library_in_group, LAYOUT_ACTIVITYMYLIBRARYINGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_night_mode, LAYOUT_ACTIVITYNIGHTMODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_offline_tts_config, LAYOUT_ACTIVITYOFFLINETTSCONFIG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_profile, LAYOUT_ACTIVITYPROFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_read_note, LAYOUT_ACTIVITYREADNOTE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_recommend_book_detail, LAYOUT_ACTIVITYRECOMMENDBOOKDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_search_books, LAYOUT_ACTIVITYSEARCHBOOKS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_search_shelve_books, LAYOUT_ACTIVITYSEARCHSHELVEBOOKS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings, LAYOUT_ACTIVITYSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_splash, LAYOUT_ACTIVITYSPLASH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_text_import, LAYOUT_ACTIVITYTEXTIMPORT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_third_party_book_detail, LAYOUT_ACTIVITYTHIRDPARTYBOOKDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_web_book_detail, LAYOUT_ACTIVITYWEBBOOKDETAIL);
    // From this entry on, the names leave the activity_ prefix. Keeping the put order equal to the
    // local id order makes it easy to check that no id was skipped or used twice.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.audio_control_bar, LAYOUT_AUDIOCONTROLBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_account_binding, LAYOUT_DIALOGACCOUNTBINDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_book_detail_more_edition, LAYOUT_DIALOGBOOKDETAILMOREEDITION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_book_info_edit, LAYOUT_DIALOGBOOKINFOEDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_bottom_import_choice, LAYOUT_DIALOGBOTTOMIMPORTCHOICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_home_guest_onboarding, LAYOUT_DIALOGHOMEGUESTONBOARDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_home_manage, LAYOUT_DIALOGHOMEMANAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_home_popup, LAYOUT_DIALOGHOMEPOPUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_login_agreement, LAYOUT_DIALOGLOGINAGREEMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_review_rating, LAYOUT_DIALOGREVIEWRATING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_select_book_group, LAYOUT_DIALOGSELECTBOOKGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_shelves_edit_menu, LAYOUT_DIALOGSHELVESEDITMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_sort_shelves_books, LAYOUT_DIALOGSORTSHELVESBOOKS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_web_import_leave_confirmation, LAYOUT_DIALOGWEBIMPORTLEAVECONFIRMATION);
    // Only the pairing matters here. The local ids do not depend on the numeric value of any
    // R.layout id.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_advance_loading, LAYOUT_FRAGMENTADVANCELOADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_ai_search_result, LAYOUT_FRAGMENTAISEARCHRESULT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_book_detail, LAYOUT_FRAGMENTBOOKDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_home, LAYOUT_FRAGMENTHOME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_my_library, LAYOUT_FRAGMENTMYLIBRARY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_not_match_book_list, LAYOUT_FRAGMENTNOTMATCHBOOKLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_search_recommend, LAYOUT_FRAGMENTSEARCHRECOMMEND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_third_party_book_detail, LAYOUT_FRAGMENTTHIRDPARTYBOOKDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_traditional_search_result, LAYOUT_FRAGMENTTRADITIONALSEARCHRESULT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_traditional_search_result_list, LAYOUT_FRAGMENTTRADITIONALSEARCHRESULTLIST);
    // From this entry on, the stored values exceed 50, so getDataBinder sends these layouts to the
    // second lookup method.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_ai_search_error, LAYOUT_INCLUDEAISEARCHERROR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_ai_search_result_empty, LAYOUT_INCLUDEAISEARCHRESULTEMPTY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_ai_search_result_search_process, LAYOUT_INCLUDEAISEARCHRESULTSEARCHPROCESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_four_book_in_dir_item_grid_mode, LAYOUT_INCLUDEFOURBOOKINDIRITEMGRIDMODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_four_book_in_dir_item_list_mode, LAYOUT_INCLUDEFOURBOOKINDIRITEMLISTMODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_home_title_bar, LAYOUT_INCLUDEHOMETITLEBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_one_book_in_dir_item, LAYOUT_INCLUDEONEBOOKINDIRITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_search_bar, LAYOUT_INCLUDESEARCHBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_search_region_unsupported, LAYOUT_INCLUDESEARCHREGIONUNSUPPORTED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_third_party_book_load_timeout, LAYOUT_INCLUDETHIRDPARTYBOOKLOADTIMEOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_traditional_search_error, LAYOUT_INCLUDETRADITIONALSEARCHERROR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_traditional_search_no_result, LAYOUT_INCLUDETRADITIONALSEARCHNORESULT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_ai_search_result_book_info, LAYOUT_ITEMAISEARCHRESULTBOOKINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_ai_search_result_group_header, LAYOUT_ITEMAISEARCHRESULTGROUPHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_ai_search_result_suggestion, LAYOUT_ITEMAISEARCHRESULTSUGGESTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_book_category, LAYOUT_ITEMBOOKCATEGORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_book_detail_book_info, LAYOUT_ITEMBOOKDETAILBOOKINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_book_source, LAYOUT_ITEMBOOKSOURCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_book_with_notes, LAYOUT_ITEMBOOKWITHNOTES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_category_book_info, LAYOUT_ITEMCATEGORYBOOKINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_all_books, LAYOUT_ITEMHOMEALLBOOKS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_all_books_grid, LAYOUT_ITEMHOMEALLBOOKSGRID);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_all_books_group_grid, LAYOUT_ITEMHOMEALLBOOKSGROUPGRID);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_all_books_group_list, LAYOUT_ITEMHOMEALLBOOKSGROUPLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_banner, LAYOUT_ITEMHOMEBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_category_info, LAYOUT_ITEMHOMECATEGORYINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_empty_view, LAYOUT_ITEMHOMEEMPTYVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_guest_onboarding_page, LAYOUT_ITEMHOMEGUESTONBOARDINGPAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_guest_onboarding_source, LAYOUT_ITEMHOMEGUESTONBOARDINGSOURCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_import_header, LAYOUT_ITEMHOMEIMPORTHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_manage_section, LAYOUT_ITEMHOMEMANAGESECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_page_common_header, LAYOUT_ITEMHOMEPAGECOMMONHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_page_view_all_header, LAYOUT_ITEMHOMEPAGEVIEWALLHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_recommend_book, LAYOUT_ITEMHOMERECOMMENDBOOK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_resume_reading, LAYOUT_ITEMHOMERESUMEREADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_section_arrow_title, LAYOUT_ITEMHOMESECTIONARROWTITLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_section_banner, LAYOUT_ITEMHOMESECTIONBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_section_book_library_header, LAYOUT_ITEMHOMESECTIONBOOKLIBRARYHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_section_category_bar, LAYOUT_ITEMHOMESECTIONCATEGORYBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_section_reading_stats, LAYOUT_ITEMHOMESECTIONREADINGSTATS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_section_recommend_book_bar, LAYOUT_ITEMHOMESECTIONRECOMMENDBOOKBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_section_resume_reading_bar, LAYOUT_ITEMHOMESECTIONRESUMEREADINGBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_section_search_bar, LAYOUT_ITEMHOMESECTIONSEARCHBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_select_group, LAYOUT_ITEMHOMESELECTGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_html_book_chapter, LAYOUT_ITEMHTMLBOOKCHAPTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_book_list, LAYOUT_ITEMSEARCHBOOKLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_recommend_group, LAYOUT_ITEMSEARCHRECOMMENDGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_recommend_prompt, LAYOUT_ITEMSEARCHRECOMMENDPROMPT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_recommend_record, LAYOUT_ITEMSEARCHRECOMMENDRECORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_result_book, LAYOUT_ITEMSEARCHRESULTBOOK);
    // From item_search_result_more on, the stored values exceed 100, so these layouts go to the
    // third lookup method.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_result_more, LAYOUT_ITEMSEARCHRESULTMORE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_result_section_header, LAYOUT_ITEMSEARCHRESULTSECTIONHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_shelve_search_result_book_info, LAYOUT_ITEMSHELVESEARCHRESULTBOOKINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_shelves_sort_type, LAYOUT_ITEMSHELVESSORTTYPE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_skeleton_search_book, LAYOUT_ITEMSKELETONSEARCHBOOK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_skeleton_search_book_all, LAYOUT_ITEMSKELETONSEARCHBOOKALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_skeleton_search_result_section, LAYOUT_ITEMSKELETONSEARCHRESULTSECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_skeleton_search_result_section_all, LAYOUT_ITEMSKELETONSEARCHRESULTSECTIONALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_traditional_search_result_header, LAYOUT_ITEMTRADITIONALSEARCHRESULTHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_web_book_detail_header, LAYOUT_ITEMWEBBOOKDETAILHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_web_book_source, LAYOUT_ITEMWEBBOOKSOURCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_web_import_transfer, LAYOUT_ITEMWEBIMPORTTRANSFER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_add_book_to_bookshelf_result_prompt, LAYOUT_VIEWADDBOOKTOBOOKSHELFRESULTPROMPT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_add_to_bookshelf, LAYOUT_VIEWADDTOBOOKSHELF);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_app_upgrade_dialog, LAYOUT_VIEWAPPUPGRADEDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_book_file_size_label, LAYOUT_VIEWBOOKFILESIZELABEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_book_file_type_label, LAYOUT_VIEWBOOKFILETYPELABEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_book_file_type_label_with_textresource, LAYOUT_VIEWBOOKFILETYPELABELWITHTEXTRESOURCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_book_source_setting_dialog, LAYOUT_VIEWBOOKSOURCESETTINGDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_button_with_loading, LAYOUT_VIEWBUTTONWITHLOADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_disclaimer_dialog, LAYOUT_VIEWDISCLAIMERDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_optimized_background_play_dialog, LAYOUT_VIEWOPTIMIZEDBACKGROUNDPLAYDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_optimized_background_play_wait_dialog, LAYOUT_VIEWOPTIMIZEDBACKGROUNDPLAYWAITDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_privacy_policy_dialog, LAYOUT_VIEWPRIVACYPOLICYDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_upgrade_progress_dialog, LAYOUT_VIEWUPGRADEPROGRESSDIALOG);
    // activity_feedback is put last, after the view_ layouts, with local id 126. So although it is
    // an activity layout, its case is in the third lookup method rather than with ids 1 to 26.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_feedback, LAYOUT_ACTIVITYFEEDBACK);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 21 equals the number of add calls below, so the list never grows. Every call builds
    // a new list holding new mapper instances, and nothing in this class keeps a reference to the
    // list or to the mappers in it.
    ArrayList<DataBinderMapper> arrayList = new ArrayList<DataBinderMapper>(21);
    // The androidx baseAdapters mapper comes first, and the other mappers follow in exactly this
    // add order. Each entry names another DataBinderMapperImpl by its fully qualified package, so
    // if a dependency is renamed or removed, this line must change too or the class will not
    // compile.
    arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    arrayList.add(new com.ralravex.smartviewpager.DataBinderMapperImpl());
    arrayList.add(new com.solviria.app.analytics.DataBinderMapperImpl());
    arrayList.add(new com.solviria.app.analytics.feature.DataBinderMapperImpl());
    arrayList.add(new com.solviria.app.auth.DataBinderMapperImpl());
    arrayList.add(new com.solviria.app.core.DataBinderMapperImpl());
    arrayList.add(new com.solviria.app.data.dbcore.DataBinderMapperImpl());
    arrayList.add(new com.solviria.app.reader.DataBinderMapperImpl());
    arrayList.add(new com.solviria.app.reader.data.DataBinderMapperImpl());
    arrayList.add(new com.solviria.app.resource.DataBinderMapperImpl());
    arrayList.add(new com.solviria.app.userservice.DataBinderMapperImpl());
    arrayList.add(new com.solviria.data.model.DataBinderMapperImpl());
    arrayList.add(new com.solviria.feature.valnetro.api.DataBinderMapperImpl());
    arrayList.add(new com.solviria.feature.valnetro.data.DataBinderMapperImpl());
    arrayList.add(new com.solviria.feature.valnetro.impl.DataBinderMapperImpl());
    arrayList.add(new com.solviria.mid.commonbiz.DataBinderMapperImpl());
    arrayList.add(new com.solviria.mid.elk.DataBinderMapperImpl());
    arrayList.add(new com.solviria.rn.bridge.impl.DataBinderMapperImpl());
    arrayList.add(new com.solviria.rn.host.DataBinderMapperImpl());
    arrayList.add(new com.synerel.list.DataBinderMapperImpl());
    arrayList.add(new com.synerel.refresh.DataBinderMapperImpl());
    // The concrete ArrayList is returned typed as List, so callers may modify it. Because the list
    // is rebuilt on each call, such changes never reach later callers.
    return arrayList;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Reading BrIdLookup.nameByBrId here is what first initializes that holder and fills its
    // table. SparseArray.get returns null for a key that was never put, so an id outside 0 to 79
    // yields null rather than a name or an exception. For example, convertBrIdToString(11) returns
    // bookInfo and convertBrIdToString(80) returns null.
    return BrIdLookup.nameByBrId.get(localId);
  }

  /**
   * Called with the R.layout id the root view was inflated from. It has three outcomes: a new
   * binding, null for a layout this mapper does not list, or an exception for a listed layout
   * whose root view has a missing or different tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // Worked: R.layout.fragment_home gives 44. A resource id from another module, or 0 itself,
    // gives 0, and the method goes straight to its final null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Every stored local id lies between 1 and 126, so greater than zero simply means found. For
    // an unknown layout the tag is never read, so even a view with no tag gets null instead of an
    // exception.
    if(localizedLayoutId > 0) {
      // For a known layout, the root view's tag must be the exact string its case expects, such as
      // layout/fragment_home_0 for local id 44.
      final Object tag = view.getTag();
      if(tag == null) {
        // A missing tag fails here with a plain RuntimeException, before any group method runs, so
        // the group methods never receive null. A tag that is present but different is rejected
        // later, inside the case, with IllegalArgumentException.
        throw new RuntimeException("view must have a tag");
      }
      // Layouts are handled in groups of 50 per lookup method.
      int groupId = (localizedLayoutId - 1) / 50;
      // Worked: fragment_home has local id 44, and (44 - 1) / 50 = 0 picks the first branch.
      // item_home_banner has 75, and (75 - 1) / 50 = 1 picks the second. view_app_upgrade_dialog
      // has 115, and (115 - 1) / 50 = 2 picks the third. Integer division drops the remainder, so
      // each block of fifty ids shares one quotient.
      switch(groupId) {
        case  0: {
          // The group method's result is returned unchanged: a new binding when the tag matches,
          // or null if the method has no case for the id. An IllegalArgumentException from a wrong
          // tag propagates to the caller of getDataBinder.
          return getBindingFor1To50(bindingComponent, view, localizedLayoutId, tag);
        }
        case  1: {
          // Receives only ids 51 to 100. An id from the first block passed here would fall through
          // to this method's null return rather than being bound.
          return getBindingFor51To100(bindingComponent, view, localizedLayoutId, tag);
        }
        case  2: {
          // Receives ids 101 to 126. The switch has no default, so a quotient of 3 or more skips
          // every branch and reaches the final return.
          return getBindingFor101To125(bindingComponent, view, localizedLayoutId, tag);
        }
      }
    }
    // Returned for layouts this mapper does not list and for a quotient with no branch. Returning
    // null, rather than throwing, reports that this mapper has no binding for the id without
    // failing the call.
    return null;
  }

  /**
   * Runs the reverse of the tag check in getDataBinder: it takes a root view tag to the R.layout
   * id registered for it.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 at once without touching LayoutIdLookup, so the holder class is not
    // initialized by this call.
    if (tag == null) {
      return 0;
    }
    // The first read of LayoutIdLookup.layoutIdsByTag runs its static block, and later calls only
    // read the map. The key must be the whole tag: layout/activity_home_0 is found, but
    // activity_home and layout/activity_home are not.
    Integer tmpVal = LayoutIdLookup.layoutIdsByTag.get(tag);
    // A missing key gives 0, the same no-layout value that INTERNAL_LAYOUT_ID_LOOKUP uses, and a
    // found Integer is unboxed to the R.layout id. Passing that id to getDataBinder, with a view
    // bearing the same tag, reaches that layout's case. For example, layout/activity_home_0 leads
    // to a HomeActivityBinding.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Shares the table lookup and the missing-tag check with the single-view overload, but
   * constructs nothing.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before any lookup, so neither the table nor any tag is
    // read.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same resource id to local id step as the single-view overload. Unknown layouts skip straight
    // to the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the tag of the first view is read. The other views are not examined.
      final Object tag = views[0].getTag();
      if(tag == null) {
        // Uses the same exception type and message as the single-view overload, so a missing tag
        // on the first root view fails the call.
        throw new RuntimeException("view must have a tag");
      }
    }
    // Every input that gets past the checks above ends here with null. No case in this class
    // builds a binding from several root views, so this overload either returns null or throws for
    // a missing tag.
    return null;
  }

  /**
   * Builds bindings for local ids 1 to 50. Each case pairs one local id with the single tag string
   * its root view must hold and with the binding class to construct. The component and the root
   * view go straight to that class's constructor.
   */
  private final ViewDataBinding getBindingFor1To50(DataBindingComponent bindingComponent, View view,
      int localizedLayout, Object tag) {
    // The case labels are the LAYOUT_ constants, so the switch matches the local id produced by
    // INTERNAL_LAYOUT_ID_LOOKUP, never the raw resource id.
    switch(localizedLayout) {
      // Every case follows this pattern. The string literal is the receiver of equals, so a tag of
      // a non-String type compares false instead of causing a cast error. A match constructs a new
      // binding on each call, and nothing is cached, so a caller that needs one binding per view
      // must keep the one it gets.
      case LAYOUT_ACTIVITYABOUT: {
        if ("layout/activity_about_0".equals(tag)) {
          return new AboutBinding(bindingComponent, view);
        }
        // A tag that is present but wrong lands here, for instance layout/activity_home_0 on a
        // view looked up as activity_about. The concatenation converts the tag with
        // String.valueOf, so the message shows whatever object was set as the tag.
        throw new IllegalArgumentException("The tag for activity_about is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYADVANCESEARCH: {
        if ("layout/activity_advance_search_0".equals(tag)) {
          return new AdvanceSearchBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_advance_search is invalid. Received: " + tag);
      }
      // activity_book_all_category, local id 3, is bound with CategoryBookBinding. The layout name
      // and the binding class name differ, so only this table and this case, not the names, show
      // which class a layout gets.
      case LAYOUT_ACTIVITYBOOKALLCATEGORY: {
        if ("layout/activity_book_all_category_0".equals(tag)) {
          return new CategoryBookBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_book_all_category is invalid. Received: " + tag);
      }
      // Worked: activity_book_detail is local id 4, and (4 - 1) / 50 = 0 sends it to this method.
      // Only the tag layout/activity_book_detail_0 yields ActivityBookDetailBindingImpl. The
      // similar tag layout/fragment_book_detail_0 belongs to id 43 and is rejected here.
      case LAYOUT_ACTIVITYBOOKDETAIL: {
        if ("layout/activity_book_detail_0".equals(tag)) {
          return new ActivityBookDetailBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_book_detail is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYBOOKLOADING: {
        if ("layout/activity_book_loading_0".equals(tag)) {
          return new BookLoadingBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_book_loading is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYCHANGEBOOKCOVER: {
        if ("layout/activity_change_book_cover_0".equals(tag)) {
          return new ChangeBookCoverBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_change_book_cover is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYCOMPUTERIMPORTGUIDE: {
        if ("layout/activity_computer_import_guide_0".equals(tag)) {
          return new ComputerImportGuideBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_computer_import_guide is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYCONFIG: {
        if ("layout/activity_config_0".equals(tag)) {
          return new ConfigBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_config is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYDEBUG: {
        if ("layout/activity_debug_0".equals(tag)) {
          return new DebugBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_debug is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYGUIDE: {
        if ("layout/activity_guide_0".equals(tag)) {
          return new GuideFragmentBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_guide is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYHOME: {
        if ("layout/activity_home_0".equals(tag)) {
          return new HomeActivityBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_home is invalid. Received: " + tag);
      }
      // activity_html_book_toc, local id 12, yields ChapterListBinding. As in every case, the
      // accepted tag is the layout name wrapped in the layout/ prefix and the _0 suffix, not the
      // binding's name.
      case LAYOUT_ACTIVITYHTMLBOOKTOC: {
        if ("layout/activity_html_book_toc_0".equals(tag)) {
          return new ChapterListBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_html_book_toc is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYLOGIN: {
        if ("layout/activity_login_0".equals(tag)) {
          return new LoginBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYMYLIBRARYINGROUP: {
        if ("layout/activity_my_library_in_group_0".equals(tag)) {
          return new ActivityMyLibraryInGroupBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_my_library_in_group is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYNIGHTMODE: {
        if ("layout/activity_night_mode_0".equals(tag)) {
          return new NightModeBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_night_mode is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYOFFLINETTSCONFIG: {
        if ("layout/activity_offline_tts_config_0".equals(tag)) {
          return new TtsParametersBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_offline_tts_config is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYPROFILE: {
        if ("layout/activity_profile_0".equals(tag)) {
          return new ProfileBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_profile is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYREADNOTE: {
        if ("layout/activity_read_note_0".equals(tag)) {
          return new ReadNoteBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_read_note is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYRECOMMENDBOOKDETAIL: {
        if ("layout/activity_recommend_book_detail_0".equals(tag)) {
          return new BookRecommendDetailBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_recommend_book_detail is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYSEARCHBOOKS: {
        if ("layout/activity_search_books_0".equals(tag)) {
          return new SearchBooksBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_search_books is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYSEARCHSHELVEBOOKS: {
        if ("layout/activity_search_shelve_books_0".equals(tag)) {
          return new SearchShelveBooksBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_search_shelve_books is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYSETTINGS: {
        if ("layout/activity_settings_0".equals(tag)) {
          return new ActivitySettingsBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_settings is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYSPLASH: {
        if ("layout/activity_splash_0".equals(tag)) {
          return new SplashBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_splash is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYTEXTIMPORT: {
        if ("layout/activity_text_import_0".equals(tag)) {
          return new TextEditorBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_text_import is invalid. Received: " + tag);
      }
      // activity_third_party_book_detail (25) and fragment_third_party_book_detail (48) are
      // distinct layouts with distinct tags and binding classes. equals requires the full string,
      // so neither case accepts the other's tag.
      case LAYOUT_ACTIVITYTHIRDPARTYBOOKDETAIL: {
        if ("layout/activity_third_party_book_detail_0".equals(tag)) {
          return new FragmentHostBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_third_party_book_detail is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYWEBBOOKDETAIL: {
        if ("layout/activity_web_book_detail_0".equals(tag)) {
          return new WebBookDetailBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_web_book_detail is invalid. Received: " + tag);
      }
      case LAYOUT_AUDIOCONTROLBAR: {
        if ("layout/audio_control_bar_0".equals(tag)) {
          return new PlayerControlBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for audio_control_bar is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGACCOUNTBINDING: {
        if ("layout/dialog_account_binding_0".equals(tag)) {
          return new DialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_account_binding is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGBOOKDETAILMOREEDITION: {
        if ("layout/dialog_book_detail_more_edition_0".equals(tag)) {
          return new BookDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_book_detail_more_edition is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGBOOKINFOEDIT: {
        if ("layout/dialog_book_info_edit_0".equals(tag)) {
          return new AddBookDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_book_info_edit is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGBOTTOMIMPORTCHOICE: {
        if ("layout/dialog_bottom_import_choice_0".equals(tag)) {
          return new ImportOptionsBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_bottom_import_choice is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGHOMEGUESTONBOARDING: {
        if ("layout/dialog_home_guest_onboarding_0".equals(tag)) {
          return new GuideDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_home_guest_onboarding is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGHOMEMANAGE: {
        if ("layout/dialog_home_manage_0".equals(tag)) {
          return new SectionSheetBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_home_manage is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGHOMEPOPUP: {
        if ("layout/dialog_home_popup_0".equals(tag)) {
          return new DialogDescriptionBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_home_popup is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGLOGINAGREEMENT: {
        if ("layout/dialog_login_agreement_0".equals(tag)) {
          return new AgreementBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_login_agreement is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGREVIEWRATING: {
        if ("layout/dialog_review_rating_0".equals(tag)) {
          return new ReviewDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_review_rating is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGSELECTBOOKGROUP: {
        if ("layout/dialog_select_book_group_0".equals(tag)) {
          return new SelectGroupBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_select_book_group is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGSHELVESEDITMENU: {
        if ("layout/dialog_shelves_edit_menu_0".equals(tag)) {
          return new BookShelfItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_shelves_edit_menu is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGSORTSHELVESBOOKS: {
        if ("layout/dialog_sort_shelves_books_0".equals(tag)) {
          return new DragToDismissBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_sort_shelves_books is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGWEBIMPORTLEAVECONFIRMATION: {
        if ("layout/dialog_web_import_leave_confirmation_0".equals(tag)) {
          return new ConfirmDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_web_import_leave_confirmation is invalid. Received: " + tag);
      }
      // fragment_advance_loading, local id 41, opens the fragment_ run. The ten cases from here to
      // id 50 are the last ones in this method.
      case LAYOUT_FRAGMENTADVANCELOADING: {
        if ("layout/fragment_advance_loading_0".equals(tag)) {
          return new AnimatedSearchBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_advance_loading is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTAISEARCHRESULT: {
        if ("layout/fragment_ai_search_result_0".equals(tag)) {
          return new FragmentAiSearchResultBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_ai_search_result is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTBOOKDETAIL: {
        if ("layout/fragment_book_detail_0".equals(tag)) {
          return new BookDetailBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_book_detail is invalid. Received: " + tag);
      }
      // fragment_home, local id 44, traced through: (44 - 1) / 50 = 0 picks this method, the tag
      // must be layout/fragment_home_0, and the result is a new FragmentHomeBindingImpl.
      case LAYOUT_FRAGMENTHOME: {
        if ("layout/fragment_home_0".equals(tag)) {
          return new FragmentHomeBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_home is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTMYLIBRARY: {
        if ("layout/fragment_my_library_0".equals(tag)) {
          return new HomeBooksBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_my_library is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTNOTMATCHBOOKLIST: {
        if ("layout/fragment_not_match_book_list_0".equals(tag)) {
          return new NotMatchBookListBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_not_match_book_list is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTSEARCHRECOMMEND: {
        if ("layout/fragment_search_recommend_0".equals(tag)) {
          return new SearchRecommendBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_search_recommend is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTTHIRDPARTYBOOKDETAIL: {
        if ("layout/fragment_third_party_book_detail_0".equals(tag)) {
          return new ThirdPartyBookDetailBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_third_party_book_detail is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTTRADITIONALSEARCHRESULT: {
        if ("layout/fragment_traditional_search_result_0".equals(tag)) {
          return new FragmentTraditionalSearchResultBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_traditional_search_result is invalid. Received: " + tag);
      }
      // Last case of the block, local id 50. Id 51 belongs to the next method and would reach this
      // method's null return if it were passed here.
      case LAYOUT_FRAGMENTTRADITIONALSEARCHRESULTLIST: {
        if ("layout/fragment_traditional_search_result_list_0".equals(tag)) {
          return new SearchBookBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_traditional_search_result_list is invalid. Received: " + tag);
      }
    }
    // Reached only for a local id outside 1 to 50, which getDataBinder never sends here. So every
    // routed call either returns a binding or throws from a case.
    return null;
  }

  /**
   * Builds bindings for local ids 51 to 100, with the same tag comparison, construction and
   * exception pattern as the method for 1 to 50.
   */
  private final ViewDataBinding getBindingFor51To100(DataBindingComponent bindingComponent,
      View view, int localizedLayout, Object tag) {
    switch(localizedLayout) {
      // Local id 51 is the first of this block. (51 - 1) / 50 = 1 makes getDataBinder call this
      // method, and the root view must carry layout/include_ai_search_error_0.
      case LAYOUT_INCLUDEAISEARCHERROR: {
        if ("layout/include_ai_search_error_0".equals(tag)) {
          return new IncludeAiSearchErrorBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_ai_search_error is invalid. Received: " + tag);
      }
      // layout/fragment_ai_search_result_0 (42) and layout/include_ai_search_result_empty_0 (52)
      // are handled by different methods. A view carrying the first tag but looked up with the
      // second layout's resource id reaches this case and throws below.
      case LAYOUT_INCLUDEAISEARCHRESULTEMPTY: {
        if ("layout/include_ai_search_result_empty_0".equals(tag)) {
          return new IncludeAiSearchResultEmptyBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_ai_search_result_empty is invalid. Received: " + tag);
      }
      case LAYOUT_INCLUDEAISEARCHRESULTSEARCHPROCESS: {
        if ("layout/include_ai_search_result_search_process_0".equals(tag)) {
          return new AiSearchProcessBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_ai_search_result_search_process is invalid. Received: " + tag);
      }
      case LAYOUT_INCLUDEFOURBOOKINDIRITEMGRIDMODE: {
        if ("layout/include_four_book_in_dir_item_grid_mode_0".equals(tag)) {
          return new BookDirBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_four_book_in_dir_item_grid_mode is invalid. Received: " + tag);
      }
      // Local ids 54 and 55 have tags that differ only in grid_mode versus list_mode. A view
      // inflated from one layout but looked up with the other's resource id throws instead of
      // getting the other binding.
      case LAYOUT_INCLUDEFOURBOOKINDIRITEMLISTMODE: {
        if ("layout/include_four_book_in_dir_item_list_mode_0".equals(tag)) {
          return new DirPanelBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_four_book_in_dir_item_list_mode is invalid. Received: " + tag);
      }
      case LAYOUT_INCLUDEHOMETITLEBAR: {
        if ("layout/include_home_title_bar_0".equals(tag)) {
          return new HomeHeaderBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_home_title_bar is invalid. Received: " + tag);
      }
      case LAYOUT_INCLUDEONEBOOKINDIRITEM: {
        if ("layout/include_one_book_in_dir_item_0".equals(tag)) {
          return new HomeStateBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_one_book_in_dir_item is invalid. Received: " + tag);
      }
      case LAYOUT_INCLUDESEARCHBAR: {
        if ("layout/include_search_bar_0".equals(tag)) {
          return new SearchBarBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_search_bar is invalid. Received: " + tag);
      }
      case LAYOUT_INCLUDESEARCHREGIONUNSUPPORTED: {
        if ("layout/include_search_region_unsupported_0".equals(tag)) {
          return new ErrorStateBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_search_region_unsupported is invalid. Received: " + tag);
      }
      case LAYOUT_INCLUDETHIRDPARTYBOOKLOADTIMEOUT: {
        if ("layout/include_third_party_book_load_timeout_0".equals(tag)) {
          return new IncludeThirdPartyBookLoadTimeoutBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_third_party_book_load_timeout is invalid. Received: " + tag);
      }
      // include_traditional_search_error (61) and include_traditional_search_no_result (62) are
      // adjacent ids with different tags. A view tagged for one but looked up with the other's
      // resource id throws below.
      case LAYOUT_INCLUDETRADITIONALSEARCHERROR: {
        if ("layout/include_traditional_search_error_0".equals(tag)) {
          return new TraditionalSearchResultBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_traditional_search_error is invalid. Received: " + tag);
      }
      case LAYOUT_INCLUDETRADITIONALSEARCHNORESULT: {
        if ("layout/include_traditional_search_no_result_0".equals(tag)) {
          return new AmazonCardBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_traditional_search_no_result is invalid. Received: " + tag);
      }
      // item_ai_search_result_book_info, local id 63, opens the item_ run, which continues past
      // 100 into the third method.
      case LAYOUT_ITEMAISEARCHRESULTBOOKINFO: {
        if ("layout/item_ai_search_result_book_info_0".equals(tag)) {
          return new ItemActionBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_ai_search_result_book_info is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMAISEARCHRESULTGROUPHEADER: {
        if ("layout/item_ai_search_result_group_header_0".equals(tag)) {
          return new TitleTextBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_ai_search_result_group_header is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMAISEARCHRESULTSUGGESTION: {
        if ("layout/item_ai_search_result_suggestion_0".equals(tag)) {
          return new ItemAiSearchResultSuggestionBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_ai_search_result_suggestion is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMBOOKCATEGORY: {
        if ("layout/item_book_category_0".equals(tag)) {
          return new CategoryNameBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_book_category is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMBOOKDETAILBOOKINFO: {
        if ("layout/item_book_detail_book_info_0".equals(tag)) {
          return new MiddleLineBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_book_detail_book_info is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMBOOKSOURCE: {
        if ("layout/item_book_source_0".equals(tag)) {
          return new CheckItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_book_source is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMBOOKWITHNOTES: {
        if ("layout/item_book_with_notes_0".equals(tag)) {
          return new BookCoverItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_book_with_notes is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMCATEGORYBOOKINFO: {
        if ("layout/item_category_book_info_0".equals(tag)) {
          return new RecommendBookItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_category_book_info is invalid. Received: " + tag);
      }
      // Worked: item_home_all_books is local id 71, and (71 - 1) / 50 = 1, so this method receives
      // 71. Only layout/item_home_all_books_0 yields a new HomeItemBinding. The tag
      // layout/item_home_all_books_grid_0 belongs to id 72 and fails here, because equals compares
      // whole strings, not prefixes.
      case LAYOUT_ITEMHOMEALLBOOKS: {
        if ("layout/item_home_all_books_0".equals(tag)) {
          return new HomeItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_all_books is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMEALLBOOKSGRID: {
        if ("layout/item_home_all_books_grid_0".equals(tag)) {
          return new BookCoverCardBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_all_books_grid is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMEALLBOOKSGROUPGRID: {
        if ("layout/item_home_all_books_group_grid_0".equals(tag)) {
          return new LibraryGroupItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_all_books_group_grid is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMEALLBOOKSGROUPLIST: {
        if ("layout/item_home_all_books_group_list_0".equals(tag)) {
          return new DirItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_all_books_group_list is invalid. Received: " + tag);
      }
      // item_home_banner, local id 75, as traced in getDataBinder: (75 - 1) / 50 = 1, the tag must
      // be layout/item_home_banner_0, and the result is ImageCardBinding.
      case LAYOUT_ITEMHOMEBANNER: {
        if ("layout/item_home_banner_0".equals(tag)) {
          return new ImageCardBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_banner is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMECATEGORYINFO: {
        if ("layout/item_home_category_info_0".equals(tag)) {
          return new BookCoverBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_category_info is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMEEMPTYVIEW: {
        if ("layout/item_home_empty_view_0".equals(tag)) {
          return new HomeEmptyStateBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_empty_view is invalid. Received: " + tag);
      }
      // item_home_guest_onboarding_page (78) and item_home_guest_onboarding_source (79) have tags
      // that differ only in the last word. Each case accepts just its own tag.
      case LAYOUT_ITEMHOMEGUESTONBOARDINGPAGE: {
        if ("layout/item_home_guest_onboarding_page_0".equals(tag)) {
          return new ItemHomeGuestOnboardingPageBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_guest_onboarding_page is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMEGUESTONBOARDINGSOURCE: {
        if ("layout/item_home_guest_onboarding_source_0".equals(tag)) {
          return new SourceOptionBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_guest_onboarding_source is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMEIMPORTHEADER: {
        if ("layout/item_home_import_header_0".equals(tag)) {
          return new HomeActionsBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_import_header is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMEMANAGESECTION: {
        if ("layout/item_home_manage_section_0".equals(tag)) {
          return new DragSwitchItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_manage_section is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMEPAGECOMMONHEADER: {
        if ("layout/item_home_page_common_header_0".equals(tag)) {
          return new TitleItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_page_common_header is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMEPAGEVIEWALLHEADER: {
        if ("layout/item_home_page_view_all_header_0".equals(tag)) {
          return new HomeCardBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_page_view_all_header is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMERECOMMENDBOOK: {
        if ("layout/item_home_recommend_book_0".equals(tag)) {
          return new BookCoverLoadingBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_recommend_book is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMERESUMEREADING: {
        if ("layout/item_home_resume_reading_0".equals(tag)) {
          return new BookItemCardBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_resume_reading is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMESECTIONARROWTITLE: {
        if ("layout/item_home_section_arrow_title_0".equals(tag)) {
          return new TitleArrowItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_arrow_title is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMESECTIONBANNER: {
        if ("layout/item_home_section_banner_0".equals(tag)) {
          return new HomeBannerBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_banner is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMESECTIONBOOKLIBRARYHEADER: {
        if ("layout/item_home_section_book_library_header_0".equals(tag)) {
          return new LibraryHomeBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_book_library_header is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMESECTIONCATEGORYBAR: {
        if ("layout/item_home_section_category_bar_0".equals(tag)) {
          return new HomeListBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_category_bar is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMESECTIONREADINGSTATS: {
        if ("layout/item_home_section_reading_stats_0".equals(tag)) {
          return new ReadingGoalBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_reading_stats is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMESECTIONRECOMMENDBOOKBAR: {
        if ("layout/item_home_section_recommend_book_bar_0".equals(tag)) {
          return new ItemHomeSectionRecommendBookBarBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_recommend_book_bar is invalid. Received: " + tag);
      }
      // Local id 92. Like every case, it throws rather than falling back, so a view tagged for
      // item_home_section_recommend_book_bar (91) but looked up as 92 fails instead of quietly
      // getting the other binding.
      case LAYOUT_ITEMHOMESECTIONRESUMEREADINGBAR: {
        if ("layout/item_home_section_resume_reading_bar_0".equals(tag)) {
          return new MyLibraryBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_resume_reading_bar is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMESECTIONSEARCHBAR: {
        if ("layout/item_home_section_search_bar_0".equals(tag)) {
          return new SearchPromptBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_search_bar is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHOMESELECTGROUP: {
        if ("layout/item_home_select_group_0".equals(tag)) {
          return new GroupItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_select_group is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMHTMLBOOKCHAPTER: {
        if ("layout/item_html_book_chapter_0".equals(tag)) {
          return new UrlCardItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_html_book_chapter is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMSEARCHBOOKLIST: {
        if ("layout/item_search_book_list_0".equals(tag)) {
          return new FileBookItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_search_book_list is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMSEARCHRECOMMENDGROUP: {
        if ("layout/item_search_recommend_group_0".equals(tag)) {
          return new TextItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_search_recommend_group is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMSEARCHRECOMMENDPROMPT: {
        if ("layout/item_search_recommend_prompt_0".equals(tag)) {
          return new ItemSearchRecommendPromptBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_search_recommend_prompt is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMSEARCHRECOMMENDRECORD: {
        if ("layout/item_search_recommend_record_0".equals(tag)) {
          return new ActionTextItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_search_recommend_record is invalid. Received: " + tag);
      }
      // Local id 100 ends this block. (100 - 1) / 50 = 1 is why it sits here and not in the method
      // for 101 onward.
      case LAYOUT_ITEMSEARCHRESULTBOOK: {
        if ("layout/item_search_result_book_0".equals(tag)) {
          return new BookCardBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_search_result_book is invalid. Received: " + tag);
      }
    }
    // Reached only for a local id outside 51 to 100, which getDataBinder does not route here.
    return null;
  }

  /**
   * Builds bindings for local ids 101 to 126, with the same tag check and exceptions as the other
   * groups. An id with no case here returns null.
   */
  private final ViewDataBinding getBindingFor101To125(DataBindingComponent bindingComponent,
      View view, int localizedLayout, Object tag) {
    // Cases run from 101 through 126. The last, activity_feedback, is the only activity layout
    // handled outside the first method.
    switch(localizedLayout) {
      // Local id 101 opens this block: (101 - 1) / 50 = 2.
      case LAYOUT_ITEMSEARCHRESULTMORE: {
        if ("layout/item_search_result_more_0".equals(tag)) {
          return new TextActionBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_search_result_more is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMSEARCHRESULTSECTIONHEADER: {
        if ("layout/item_search_result_section_header_0".equals(tag)) {
          return new ItemSearchResultSectionHeaderBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_search_result_section_header is invalid. Received: " + tag);
      }
      // The tags for ids 103 and 104 differ in shelve versus shelves. A single letter is enough
      // for one layout's tag to fail the other's case.
      case LAYOUT_ITEMSHELVESEARCHRESULTBOOKINFO: {
        if ("layout/item_shelve_search_result_book_info_0".equals(tag)) {
          return new ChapterItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_shelve_search_result_book_info is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMSHELVESSORTTYPE: {
        if ("layout/item_shelves_sort_type_0".equals(tag)) {
          return new ItemShelvesSortTypeBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_shelves_sort_type is invalid. Received: " + tag);
      }
      // The four skeleton layouts, local ids 105 to 108, each have their own tag. The tags of the
      // _all variants extend the shorter ones, and comparing whole strings keeps them from
      // matching each other.
      case LAYOUT_ITEMSKELETONSEARCHBOOK: {
        if ("layout/item_skeleton_search_book_0".equals(tag)) {
          return new ItemSkeletonSearchBookBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_skeleton_search_book is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMSKELETONSEARCHBOOKALL: {
        if ("layout/item_skeleton_search_book_all_0".equals(tag)) {
          return new ShimmerItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_skeleton_search_book_all is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMSKELETONSEARCHRESULTSECTION: {
        if ("layout/item_skeleton_search_result_section_0".equals(tag)) {
          return new SkeletonListBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_skeleton_search_result_section is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMSKELETONSEARCHRESULTSECTIONALL: {
        if ("layout/item_skeleton_search_result_section_all_0".equals(tag)) {
          return new SkeletonSearchBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_skeleton_search_result_section_all is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMTRADITIONALSEARCHRESULTHEADER: {
        if ("layout/item_traditional_search_result_header_0".equals(tag)) {
          return new ItemTraditionalSearchResultHeaderBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_traditional_search_result_header is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMWEBBOOKDETAILHEADER: {
        if ("layout/item_web_book_detail_header_0".equals(tag)) {
          return new BookIntroductionBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_web_book_detail_header is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMWEBBOOKSOURCE: {
        if ("layout/item_web_book_source_0".equals(tag)) {
          return new SourceSkeletonBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_web_book_source is invalid. Received: " + tag);
      }
      case LAYOUT_ITEMWEBIMPORTTRANSFER: {
        if ("layout/item_web_import_transfer_0".equals(tag)) {
          return new FileStatusItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_web_import_transfer is invalid. Received: " + tag);
      }
      // view_add_book_to_bookshelf_result_prompt, local id 113, opens the view_ run: (113 - 1) /
      // 50 = 2.
      case LAYOUT_VIEWADDBOOKTOBOOKSHELFRESULTPROMPT: {
        if ("layout/view_add_book_to_bookshelf_result_prompt_0".equals(tag)) {
          return new PromptBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_add_book_to_bookshelf_result_prompt is invalid. Received: " + tag);
      }
      case LAYOUT_VIEWADDTOBOOKSHELF: {
        if ("layout/view_add_to_bookshelf_0".equals(tag)) {
          return new ViewAddToBookshelfBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_add_to_bookshelf is invalid. Received: " + tag);
      }
      // view_app_upgrade_dialog, local id 115, as traced in getDataBinder: (115 - 1) / 50 = 2, the
      // tag must be layout/view_app_upgrade_dialog_0, and the result is
      // ViewAppUpgradeDialogBindingImpl.
      case LAYOUT_VIEWAPPUPGRADEDIALOG: {
        if ("layout/view_app_upgrade_dialog_0".equals(tag)) {
          return new ViewAppUpgradeDialogBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_app_upgrade_dialog is invalid. Received: " + tag);
      }
      case LAYOUT_VIEWBOOKFILESIZELABEL: {
        if ("layout/view_book_file_size_label_0".equals(tag)) {
          return new LabelCardBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_book_file_size_label is invalid. Received: " + tag);
      }
      case LAYOUT_VIEWBOOKFILETYPELABEL: {
        if ("layout/view_book_file_type_label_0".equals(tag)) {
          return new ViewBookFileTypeLabelBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_book_file_type_label is invalid. Received: " + tag);
      }
      // Local id 118. Its tag starts with the text of id 117's tag but is longer, so a view tagged
      // for 117 fails this equals test and throws below.
      case LAYOUT_VIEWBOOKFILETYPELABELWITHTEXTRESOURCE: {
        if ("layout/view_book_file_type_label_with_textresource_0".equals(tag)) {
          return new TextCardBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_book_file_type_label_with_textresource is invalid. Received: " + tag);
      }
      case LAYOUT_VIEWBOOKSOURCESETTINGDIALOG: {
        if ("layout/view_book_source_setting_dialog_0".equals(tag)) {
          return new BookSourceBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_book_source_setting_dialog is invalid. Received: " + tag);
      }
      case LAYOUT_VIEWBUTTONWITHLOADING: {
        if ("layout/view_button_with_loading_0".equals(tag)) {
          return new LoadingItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_button_with_loading is invalid. Received: " + tag);
      }
      case LAYOUT_VIEWDISCLAIMERDIALOG: {
        if ("layout/view_disclaimer_dialog_0".equals(tag)) {
          return new NoMorePromptBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_disclaimer_dialog is invalid. Received: " + tag);
      }
      // The tags for local ids 122 and 123 differ by the word wait before dialog. Comparing the
      // whole string keeps each case to its own layout.
      case LAYOUT_VIEWOPTIMIZEDBACKGROUNDPLAYDIALOG: {
        if ("layout/view_optimized_background_play_dialog_0".equals(tag)) {
          return new UpdateTipDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_optimized_background_play_dialog is invalid. Received: " + tag);
      }
      case LAYOUT_VIEWOPTIMIZEDBACKGROUNDPLAYWAITDIALOG: {
        if ("layout/view_optimized_background_play_wait_dialog_0".equals(tag)) {
          return new GotItDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_optimized_background_play_wait_dialog is invalid. Received: " + tag);
      }
      case LAYOUT_VIEWPRIVACYPOLICYDIALOG: {
        if ("layout/view_privacy_policy_dialog_0".equals(tag)) {
          return new DialogAgreementBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_privacy_policy_dialog is invalid. Received: " + tag);
      }
      case LAYOUT_VIEWUPGRADEPROGRESSDIALOG: {
        if ("layout/view_upgrade_progress_dialog_0".equals(tag)) {
          return new UpdateDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_upgrade_progress_dialog is invalid. Received: " + tag);
      }
      // Local id 126: (126 - 1) / 50 = 2 routes it here. Its binding class is imported from the
      // databinding package, while every other binding constructed in this class comes from
      // app.binding3.
      case LAYOUT_ACTIVITYFEEDBACK: {
        if ("layout/activity_feedback_0".equals(tag)) {
          return new ActivityFeedbackBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_feedback is invalid. Received: " + tag);
      }
    }
    // Reached only for a local id this block has no case for, such as one above 126.
    return null;
  }

  /**
   * Holder for the binding-variable name table. The JVM initializes a nested class only when it is
   * first used, so this table is filled the first time convertBrIdToString runs, not when the
   * mapper class loads.
   */
  private static class BrIdLookup {
    /**
     * Capacity 80 equals the number of entries, keys 0 to 79 without gaps, so the array does not
     * grow while the static block fills it.
     */
    static final SparseArray<String> nameByBrId = new SparseArray<String>(80);

    static {
      // Keys are binding-variable ids, and values are their names exactly as written here. For
      // example, convertBrIdToString(0) returns _all.
      nameByBrId.put(0, "_all");
      nameByBrId.put(1, "LoginVM");
      nameByBrId.put(2, "ReaderActivityViewModel");
      nameByBrId.put(3, "aboutVM");
      nameByBrId.put(4, "addVoiceAvatar");
      nameByBrId.put(5, "advanceLoadingVM");
      nameByBrId.put(6, "advanceSearchVM");
      nameByBrId.put(7, "bookCategory");
      nameByBrId.put(8, "bookCategoryVM");
      nameByBrId.put(9, "bookDetailVM");
      nameByBrId.put(10, "bookInCategoryUiState");
      nameByBrId.put(11, "bookInfo");
      nameByBrId.put(12, "bookInfoItem");
      nameByBrId.put(13, "bookLoadingVM");
      nameByBrId.put(14, "bookSource");
      nameByBrId.put(15, "bookSourceCapture");
      nameByBrId.put(16, "bookUiState");
      nameByBrId.put(17, "bookWithNote");
      nameByBrId.put(18, "categoryUiState");
      nameByBrId.put(19, "changeBookCoverVM");
      nameByBrId.put(20, "cloneFailedVM");
      nameByBrId.put(21, "computerImportGuideVM");
      nameByBrId.put(22, "configVM");
      nameByBrId.put(23, "conversationDialogUiState");
      nameByBrId.put(24, "conversationItemUiState");
      nameByBrId.put(25, "customVoiceAvatar");
      nameByBrId.put(26, "debugVM");
      nameByBrId.put(27, "groupHeader");
      nameByBrId.put(28, "groupUiState");
      nameByBrId.put(29, "guideVM");
      nameByBrId.put(30, "header");
      nameByBrId.put(31, "homeTtsControlUiState");
      nameByBrId.put(32, "homeVM");
      nameByBrId.put(33, "introVM");
      nameByBrId.put(34, "itemUiState");
      nameByBrId.put(35, "langSelectItemUIState");
      nameByBrId.put(36, "mediaFilePickVM");
      nameByBrId.put(37, "mediaFilePreviewVM");
      nameByBrId.put(38, "more");
      nameByBrId.put(39, "myLibraryActivityViewModel");
      nameByBrId.put(40, "myVoiceItemUiState");
      nameByBrId.put(41, "myVoicesVM");
      nameByBrId.put(42, "nightModeVM");
      nameByBrId.put(43, "notMatchBookListVM");
      nameByBrId.put(44, "offlineTtsSupported");
      nameByBrId.put(45, "profileVM");
      nameByBrId.put(46, "readNoteVM");
      nameByBrId.put(47, "readerTopMenuUiState");
      nameByBrId.put(48, "readerViewModel");
      nameByBrId.put(49, "recommendBookDetailVM");
      nameByBrId.put(50, "recommendBookUiState");
      nameByBrId.put(51, "recordVM");
      nameByBrId.put(52, "sampleVoiceAvatar");
      nameByBrId.put(53, "saveCloneVoiceVM");
      nameByBrId.put(54, "searchBookItem");
      nameByBrId.put(55, "searchBooksVM");
      nameByBrId.put(56, "searchGroup");
      nameByBrId.put(57, "searchPrompt");
      nameByBrId.put(58, "searchRecommendVM");
      nameByBrId.put(59, "searchRecord");
      nameByBrId.put(60, "searchResultHeader");
      nameByBrId.put(61, "searchResultVM");
      nameByBrId.put(62, "searchShelveBooksVM");
      nameByBrId.put(63, "section");
      nameByBrId.put(64, "settingsVM");
      nameByBrId.put(65, "shareBookUiState");
      nameByBrId.put(66, "showRegionUnsupported");
      nameByBrId.put(67, "sortUiState");
      nameByBrId.put(68, "source");
      nameByBrId.put(69, "splashVM");
      nameByBrId.put(70, "suggestion");
      nameByBrId.put(71, "textResource");
      nameByBrId.put(72, "thirdPartyBookDetailVM");
      nameByBrId.put(73, "transfer");
      nameByBrId.put(74, "ttsDurationUiState");
      nameByBrId.put(75, "valneTroFlowVM");
      nameByBrId.put(76, "voiceCloningVM");
      nameByBrId.put(77, "bririVoUIState");
      nameByBrId.put(78, "voiceSamplePreviewVM");
      // 79 is the highest key, so convertBrIdToString returns null for 80 or above and for any
      // negative id.
      nameByBrId.put(79, "webBookDetailVM");
    }
  }

  /**
   * Maps each root view tag back to its layout resource id. It is loaded on first use by
   * getLayoutId. It holds the same 126 layouts as INTERNAL_LAYOUT_ID_LOOKUP, and its keys are the
   * same strings the switch cases accept.
   */
  private static class LayoutIdLookup {
    /**
     * Capacity 126 is the entry count. With the default 0.75 load factor the map resizes once
     * while it fills, which has no effect on lookups.
     */
    static final HashMap<String, Integer> layoutIdsByTag = new HashMap<String, Integer>(126);

    static {
      // Each key wraps a layout name as layout/<name>_0, the same literal that the matching switch
      // case tests. If a key here differed from its case, getLayoutId would either return an id
      // whose binding then fails the tag check, or return 0 for a tag that getDataBinder accepts.
      layoutIdsByTag.put("layout/activity_about_0", R.layout.activity_about);
      layoutIdsByTag.put("layout/activity_advance_search_0", R.layout.activity_advance_search);
      layoutIdsByTag.put("layout/activity_book_all_category_0", R.layout.activity_book_all_category);
      layoutIdsByTag.put("layout/activity_book_detail_0", R.layout.activity_book_detail);
      layoutIdsByTag.put("layout/activity_book_loading_0", R.layout.activity_book_loading);
      layoutIdsByTag.put("layout/activity_change_book_cover_0", R.layout.activity_change_book_cover);
      layoutIdsByTag.put("layout/activity_computer_import_guide_0", R.layout.activity_computer_import_guide);
      layoutIdsByTag.put("layout/activity_config_0", R.layout.activity_config);
      layoutIdsByTag.put("layout/activity_debug_0", R.layout.activity_debug);
      layoutIdsByTag.put("layout/activity_guide_0", R.layout.activity_guide);
      layoutIdsByTag.put("layout/activity_home_0", R.layout.activity_home);
      layoutIdsByTag.put("layout/activity_html_book_toc_0", R.layout.activity_html_book_toc);
      layoutIdsByTag.put("layout/activity_login_0", R.layout.activity_login);
      layoutIdsByTag.put("layout/activity_my_library_in_group_0", R.layout.activity_my_library_in_group);
      layoutIdsByTag.put("layout/activity_night_mode_0", R.layout.activity_night_mode);
      layoutIdsByTag.put("layout/activity_offline_tts_config_0", R.layout.activity_offline_tts_config);
      layoutIdsByTag.put("layout/activity_profile_0", R.layout.activity_profile);
      layoutIdsByTag.put("layout/activity_read_note_0", R.layout.activity_read_note);
      layoutIdsByTag.put("layout/activity_recommend_book_detail_0", R.layout.activity_recommend_book_detail);
      layoutIdsByTag.put("layout/activity_search_books_0", R.layout.activity_search_books);
      layoutIdsByTag.put("layout/activity_search_shelve_books_0", R.layout.activity_search_shelve_books);
      layoutIdsByTag.put("layout/activity_settings_0", R.layout.activity_settings);
      layoutIdsByTag.put("layout/activity_splash_0", R.layout.activity_splash);
      layoutIdsByTag.put("layout/activity_text_import_0", R.layout.activity_text_import);
      layoutIdsByTag.put("layout/activity_third_party_book_detail_0", R.layout.activity_third_party_book_detail);
      layoutIdsByTag.put("layout/activity_web_book_detail_0", R.layout.activity_web_book_detail);
      layoutIdsByTag.put("layout/audio_control_bar_0", R.layout.audio_control_bar);
      layoutIdsByTag.put("layout/dialog_account_binding_0", R.layout.dialog_account_binding);
      layoutIdsByTag.put("layout/dialog_book_detail_more_edition_0", R.layout.dialog_book_detail_more_edition);
      layoutIdsByTag.put("layout/dialog_book_info_edit_0", R.layout.dialog_book_info_edit);
      layoutIdsByTag.put("layout/dialog_bottom_import_choice_0", R.layout.dialog_bottom_import_choice);
      layoutIdsByTag.put("layout/dialog_home_guest_onboarding_0", R.layout.dialog_home_guest_onboarding);
      layoutIdsByTag.put("layout/dialog_home_manage_0", R.layout.dialog_home_manage);
      layoutIdsByTag.put("layout/dialog_home_popup_0", R.layout.dialog_home_popup);
      layoutIdsByTag.put("layout/dialog_login_agreement_0", R.layout.dialog_login_agreement);
      layoutIdsByTag.put("layout/dialog_review_rating_0", R.layout.dialog_review_rating);
      layoutIdsByTag.put("layout/dialog_select_book_group_0", R.layout.dialog_select_book_group);
      layoutIdsByTag.put("layout/dialog_shelves_edit_menu_0", R.layout.dialog_shelves_edit_menu);
      layoutIdsByTag.put("layout/dialog_sort_shelves_books_0", R.layout.dialog_sort_shelves_books);
      layoutIdsByTag.put("layout/dialog_web_import_leave_confirmation_0", R.layout.dialog_web_import_leave_confirmation);
      layoutIdsByTag.put("layout/fragment_advance_loading_0", R.layout.fragment_advance_loading);
      layoutIdsByTag.put("layout/fragment_ai_search_result_0", R.layout.fragment_ai_search_result);
      layoutIdsByTag.put("layout/fragment_book_detail_0", R.layout.fragment_book_detail);
      layoutIdsByTag.put("layout/fragment_home_0", R.layout.fragment_home);
      layoutIdsByTag.put("layout/fragment_my_library_0", R.layout.fragment_my_library);
      layoutIdsByTag.put("layout/fragment_not_match_book_list_0", R.layout.fragment_not_match_book_list);
      layoutIdsByTag.put("layout/fragment_search_recommend_0", R.layout.fragment_search_recommend);
      layoutIdsByTag.put("layout/fragment_third_party_book_detail_0", R.layout.fragment_third_party_book_detail);
      layoutIdsByTag.put("layout/fragment_traditional_search_result_0", R.layout.fragment_traditional_search_result);
      // Tags for local ids 1 to 50 end here. The put order follows the local ids, but HashMap
      // keeps no order, so the grouping only helps when comparing this map with the other table.
      layoutIdsByTag.put("layout/fragment_traditional_search_result_list_0", R.layout.fragment_traditional_search_result_list);
      // From here the keys belong to local ids 51 onward. The map itself knows nothing of local
      // ids and returns only R.layout ids.
      layoutIdsByTag.put("layout/include_ai_search_error_0", R.layout.include_ai_search_error);
      layoutIdsByTag.put("layout/include_ai_search_result_empty_0", R.layout.include_ai_search_result_empty);
      layoutIdsByTag.put("layout/include_ai_search_result_search_process_0", R.layout.include_ai_search_result_search_process);
      layoutIdsByTag.put("layout/include_four_book_in_dir_item_grid_mode_0", R.layout.include_four_book_in_dir_item_grid_mode);
      layoutIdsByTag.put("layout/include_four_book_in_dir_item_list_mode_0", R.layout.include_four_book_in_dir_item_list_mode);
      layoutIdsByTag.put("layout/include_home_title_bar_0", R.layout.include_home_title_bar);
      layoutIdsByTag.put("layout/include_one_book_in_dir_item_0", R.layout.include_one_book_in_dir_item);
      layoutIdsByTag.put("layout/include_search_bar_0", R.layout.include_search_bar);
      layoutIdsByTag.put("layout/include_search_region_unsupported_0", R.layout.include_search_region_unsupported);
      layoutIdsByTag.put("layout/include_third_party_book_load_timeout_0", R.layout.include_third_party_book_load_timeout);
      layoutIdsByTag.put("layout/include_traditional_search_error_0", R.layout.include_traditional_search_error);
      layoutIdsByTag.put("layout/include_traditional_search_no_result_0", R.layout.include_traditional_search_no_result);
      layoutIdsByTag.put("layout/item_ai_search_result_book_info_0", R.layout.item_ai_search_result_book_info);
      layoutIdsByTag.put("layout/item_ai_search_result_group_header_0", R.layout.item_ai_search_result_group_header);
      layoutIdsByTag.put("layout/item_ai_search_result_suggestion_0", R.layout.item_ai_search_result_suggestion);
      layoutIdsByTag.put("layout/item_book_category_0", R.layout.item_book_category);
      layoutIdsByTag.put("layout/item_book_detail_book_info_0", R.layout.item_book_detail_book_info);
      layoutIdsByTag.put("layout/item_book_source_0", R.layout.item_book_source);
      layoutIdsByTag.put("layout/item_book_with_notes_0", R.layout.item_book_with_notes);
      layoutIdsByTag.put("layout/item_category_book_info_0", R.layout.item_category_book_info);
      layoutIdsByTag.put("layout/item_home_all_books_0", R.layout.item_home_all_books);
      layoutIdsByTag.put("layout/item_home_all_books_grid_0", R.layout.item_home_all_books_grid);
      layoutIdsByTag.put("layout/item_home_all_books_group_grid_0", R.layout.item_home_all_books_group_grid);
      layoutIdsByTag.put("layout/item_home_all_books_group_list_0", R.layout.item_home_all_books_group_list);
      layoutIdsByTag.put("layout/item_home_banner_0", R.layout.item_home_banner);
      layoutIdsByTag.put("layout/item_home_category_info_0", R.layout.item_home_category_info);
      layoutIdsByTag.put("layout/item_home_empty_view_0", R.layout.item_home_empty_view);
      layoutIdsByTag.put("layout/item_home_guest_onboarding_page_0", R.layout.item_home_guest_onboarding_page);
      layoutIdsByTag.put("layout/item_home_guest_onboarding_source_0", R.layout.item_home_guest_onboarding_source);
      layoutIdsByTag.put("layout/item_home_import_header_0", R.layout.item_home_import_header);
      layoutIdsByTag.put("layout/item_home_manage_section_0", R.layout.item_home_manage_section);
      layoutIdsByTag.put("layout/item_home_page_common_header_0", R.layout.item_home_page_common_header);
      layoutIdsByTag.put("layout/item_home_page_view_all_header_0", R.layout.item_home_page_view_all_header);
      layoutIdsByTag.put("layout/item_home_recommend_book_0", R.layout.item_home_recommend_book);
      layoutIdsByTag.put("layout/item_home_resume_reading_0", R.layout.item_home_resume_reading);
      layoutIdsByTag.put("layout/item_home_section_arrow_title_0", R.layout.item_home_section_arrow_title);
      layoutIdsByTag.put("layout/item_home_section_banner_0", R.layout.item_home_section_banner);
      layoutIdsByTag.put("layout/item_home_section_book_library_header_0", R.layout.item_home_section_book_library_header);
      layoutIdsByTag.put("layout/item_home_section_category_bar_0", R.layout.item_home_section_category_bar);
      layoutIdsByTag.put("layout/item_home_section_reading_stats_0", R.layout.item_home_section_reading_stats);
      layoutIdsByTag.put("layout/item_home_section_recommend_book_bar_0", R.layout.item_home_section_recommend_book_bar);
      layoutIdsByTag.put("layout/item_home_section_resume_reading_bar_0", R.layout.item_home_section_resume_reading_bar);
      layoutIdsByTag.put("layout/item_home_section_search_bar_0", R.layout.item_home_section_search_bar);
      layoutIdsByTag.put("layout/item_home_select_group_0", R.layout.item_home_select_group);
      layoutIdsByTag.put("layout/item_html_book_chapter_0", R.layout.item_html_book_chapter);
      layoutIdsByTag.put("layout/item_search_book_list_0", R.layout.item_search_book_list);
      layoutIdsByTag.put("layout/item_search_recommend_group_0", R.layout.item_search_recommend_group);
      layoutIdsByTag.put("layout/item_search_recommend_prompt_0", R.layout.item_search_recommend_prompt);
      layoutIdsByTag.put("layout/item_search_recommend_record_0", R.layout.item_search_recommend_record);
      layoutIdsByTag.put("layout/item_search_result_book_0", R.layout.item_search_result_book);
      // Tags for local ids 101 to 126 start here. getLayoutId returns their R.layout ids, which
      // INTERNAL_LAYOUT_ID_LOOKUP then turns into local ids that divide to 2.
      layoutIdsByTag.put("layout/item_search_result_more_0", R.layout.item_search_result_more);
      layoutIdsByTag.put("layout/item_search_result_section_header_0", R.layout.item_search_result_section_header);
      layoutIdsByTag.put("layout/item_shelve_search_result_book_info_0", R.layout.item_shelve_search_result_book_info);
      layoutIdsByTag.put("layout/item_shelves_sort_type_0", R.layout.item_shelves_sort_type);
      layoutIdsByTag.put("layout/item_skeleton_search_book_0", R.layout.item_skeleton_search_book);
      layoutIdsByTag.put("layout/item_skeleton_search_book_all_0", R.layout.item_skeleton_search_book_all);
      layoutIdsByTag.put("layout/item_skeleton_search_result_section_0", R.layout.item_skeleton_search_result_section);
      layoutIdsByTag.put("layout/item_skeleton_search_result_section_all_0", R.layout.item_skeleton_search_result_section_all);
      layoutIdsByTag.put("layout/item_traditional_search_result_header_0", R.layout.item_traditional_search_result_header);
      layoutIdsByTag.put("layout/item_web_book_detail_header_0", R.layout.item_web_book_detail_header);
      layoutIdsByTag.put("layout/item_web_book_source_0", R.layout.item_web_book_source);
      layoutIdsByTag.put("layout/item_web_import_transfer_0", R.layout.item_web_import_transfer);
      layoutIdsByTag.put("layout/view_add_book_to_bookshelf_result_prompt_0", R.layout.view_add_book_to_bookshelf_result_prompt);
      layoutIdsByTag.put("layout/view_add_to_bookshelf_0", R.layout.view_add_to_bookshelf);
      layoutIdsByTag.put("layout/view_app_upgrade_dialog_0", R.layout.view_app_upgrade_dialog);
      layoutIdsByTag.put("layout/view_book_file_size_label_0", R.layout.view_book_file_size_label);
      layoutIdsByTag.put("layout/view_book_file_type_label_0", R.layout.view_book_file_type_label);
      layoutIdsByTag.put("layout/view_book_file_type_label_with_textresource_0", R.layout.view_book_file_type_label_with_textresource);
      layoutIdsByTag.put("layout/view_book_source_setting_dialog_0", R.layout.view_book_source_setting_dialog);
      layoutIdsByTag.put("layout/view_button_with_loading_0", R.layout.view_button_with_loading);
      layoutIdsByTag.put("layout/view_disclaimer_dialog_0", R.layout.view_disclaimer_dialog);
      layoutIdsByTag.put("layout/view_optimized_background_play_dialog_0", R.layout.view_optimized_background_play_dialog);
      layoutIdsByTag.put("layout/view_optimized_background_play_wait_dialog_0", R.layout.view_optimized_background_play_wait_dialog);
      layoutIdsByTag.put("layout/view_privacy_policy_dialog_0", R.layout.view_privacy_policy_dialog);
      layoutIdsByTag.put("layout/view_upgrade_progress_dialog_0", R.layout.view_upgrade_progress_dialog);
      // activity_feedback comes last here as well. HashMap.put replaces the value of an existing
      // key, so a repeated tag would keep only the later resource id, and getLayoutId would never
      // return the earlier one.
      layoutIdsByTag.put("layout/activity_feedback_0", R.layout.activity_feedback);
    }
  }
}
