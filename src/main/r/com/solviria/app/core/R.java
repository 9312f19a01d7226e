package com.solviria.app.core;

public final class R {

    private R() {
    }

    public static final class anim {
        public static final int core_dialog_ios_enter = 2130772017;

        public static final int core_dialog_ios_exit = 2130772018;

        public static final int core_dialog_slide_in_from_bottom = 2130772019;

        public static final int core_dialog_slide_out_to_bottom = 2130772020;

        public static final int core_fade_in = 2130772021;

        public static final int core_fade_out = 2130772022;

        public static final int core_slide_in_from_bottom = 2130772023;

        public static final int core_slide_in_from_left = 2130772024;

        public static final int core_slide_in_from_right = 2130772025;

        public static final int core_slide_in_from_top = 2130772026;

        public static final int core_slide_out_in_keep = 2130772027;

        public static final int core_slide_out_to_bottom = 2130772028;

        public static final int core_slide_out_to_left = 2130772029;

        public static final int core_slide_out_to_right = 2130772030;

        public static final int core_slide_out_to_top = 2130772031;

        private anim() {
        }
    }

    public static final class attr {
        public static final int colors = 2130903652;

        public static final int corner = 2130903682;

        public static final int endColor = 2130903785;

        public static final int gradientOrientation = 2130903907;

        public static final int isTop = 2130903987;

        public static final int itemSpacing = 2130904009;

        public static final int liv_backgroundColor = 2130904152;

        public static final int liv_indicatorColor = 2130904153;

        public static final int liv_indicatorSize = 2130904154;

        public static final int liv_indicatorThickness = 2130904155;

        public static final int liv_loadingSize = 2130904156;

        public static final int liv_showBackground = 2130904157;

        public static final int loadingSrc = 2130904158;

        public static final int menuDrawableNormal = 2130904261;

        public static final int menuDrawableSelected = 2130904262;

        public static final int menuIconWidth = 2130904264;

        public static final int menuName = 2130904265;

        public static final int menuNameColorNormal = 2130904266;

        public static final int menuNameColorSelected = 2130904267;

        public static final int menuNameSize = 2130904268;

        public static final int normalBgColor = 2130904344;

        public static final int normalDrawable = 2130904345;

        public static final int normalStrokeColor = 2130904346;

        public static final int normalStrokeWidth = 2130904347;

        public static final int selectable = 2130904508;

        public static final int selectedBgColor = 2130904511;

        public static final int selectedDrawable = 2130904512;

        public static final int selectedStrokeColor = 2130904513;

        public static final int selectedStrokeWidth = 2130904514;

        public static final int startColor = 2130904654;

        public static final int supportStatusChange = 2130904698;

        public static final int textFontWidth = 2130904787;

        private attr() {
        }
    }

    public static final class color {
        public static final int change_cover_cover_surface = 2131034172;

        public static final int change_cover_header_scrim_end = 2131034173;

        public static final int change_cover_header_scrim_start = 2131034174;

        public static final int change_cover_page_background = 2131034175;

        public static final int change_cover_section_divider = 2131034176;

        public static final int change_cover_section_label = 2131034177;

        public static final int change_cover_text_primary = 2131034178;

        public static final int change_cover_text_secondary = 2131034179;

        public static final int change_cover_upload_border = 2131034180;

        public static final int change_cover_upload_end = 2131034181;

        public static final int change_cover_upload_start = 2131034182;

        public static final int change_cover_upload_surface = 2131034183;

        public static final int color_color_drawable_tint = 2131034196;

        public static final int color_gray_button_bg = 2131034200;

        public static final int color_gray_button_bg_2 = 2131034201;

        public static final int color_gray_button_txt = 2131034202;

        public static final int core_color_000000_10 = 2131034234;

        public static final int core_color_000000_65 = 2131034235;

        public static final int core_color_006CFF = 2131034236;

        public static final int core_color_007BFF = 2131034237;

        public static final int core_color_007BFF_20 = 2131034238;

        public static final int core_color_007BFF_50 = 2131034239;

        public static final int core_color_09090B = 2131034240;

        public static final int core_color_12D079 = 2131034241;

        public static final int core_color_131316 = 2131034242;

        public static final int core_color_131316_40 = 2131034243;

        public static final int core_color_131316_45 = 2131034244;

        public static final int core_color_131316_8 = 2131034245;

        public static final int core_color_131316_90 = 2131034246;

        public static final int core_color_18181B = 2131034247;

        public static final int core_color_191919 = 2131034248;

        public static final int core_color_212124 = 2131034249;

        public static final int core_color_27272A = 2131034250;

        public static final int core_color_27272A_20 = 2131034251;

        public static final int core_color_27272A_30 = 2131034252;

        public static final int core_color_27272A_70 = 2131034253;

        public static final int core_color_27272A_CC = 2131034254;

        public static final int core_color_29292E = 2131034255;

        public static final int core_color_2F2F32 = 2131034256;

        public static final int core_color_323233 = 2131034257;

        public static final int core_color_393941 = 2131034258;

        public static final int core_color_3F3F46 = 2131034259;

        public static final int core_color_402727 = 2131034260;

        public static final int core_color_40414C = 2131034261;

        public static final int core_color_421B79 = 2131034262;

        public static final int core_color_424CAA = 2131034263;

        public static final int core_color_4B4C59 = 2131034264;

        public static final int core_color_4B4C59_40 = 2131034265;

        public static final int core_color_4E3D22 = 2131034266;

        public static final int core_color_52525A = 2131034267;

        public static final int core_color_52525B = 2131034268;

        public static final int core_color_661ED9 = 2131034269;

        public static final int core_color_6B79FB = 2131034270;

        public static final int core_color_6E3131 = 2131034271;

        public static final int core_color_71717A = 2131034272;

        public static final int core_color_742BDA = 2131034273;

        public static final int core_color_752BDA = 2131034274;

        public static final int core_color_752BDA_33 = 2131034275;

        public static final int core_color_759379 = 2131034276;

        public static final int core_color_768693 = 2131034277;

        public static final int core_color_80F8A055 = 2131034278;

        public static final int core_color_8731FF_14 = 2131034279;

        public static final int core_color_8731ff = 2131034280;

        public static final int core_color_8731ff_1A = 2131034281;

        public static final int core_color_8731ff_33 = 2131034282;

        public static final int core_color_8731ff_8 = 2131034283;

        public static final int core_color_876FFF = 2131034284;

        public static final int core_color_8793B8 = 2131034285;

        public static final int core_color_8B61BA = 2131034286;

        public static final int core_color_8F90A1 = 2131034287;

        public static final int core_color_9551E7 = 2131034288;

        public static final int core_color_999482 = 2131034289;

        public static final int core_color_A1A1AA = 2131034290;

        public static final int core_color_A459FF = 2131034291;

        public static final int core_color_B57CF3 = 2131034292;

        public static final int core_color_B7B8C2 = 2131034293;

        public static final int core_color_C3C9FF = 2131034294;

        public static final int core_color_C60B0B = 2131034295;

        public static final int core_color_C9AA76 = 2131034296;

        public static final int core_color_D0A6F8 = 2131034297;

        public static final int core_color_D4D4D8 = 2131034298;

        public static final int core_color_D4D4D8_40 = 2131034299;

        public static final int core_color_D6ABFF = 2131034300;

        public static final int core_color_D8D8DF = 2131034301;

        public static final int core_color_E2E4F9 = 2131034302;

        public static final int core_color_E9E9E9 = 2131034303;

        public static final int core_color_EBD4FF = 2131034304;

        public static final int core_color_EBEBF3 = 2131034305;

        public static final int core_color_EBEBF3_80 = 2131034306;

        public static final int core_color_F0F0F5 = 2131034307;

        public static final int core_color_F35EFF = 2131034308;

        public static final int core_color_F4F4F5 = 2131034309;

        public static final int core_color_F53F3F = 2131034310;

        public static final int core_color_F53F3F_40 = 2131034311;

        public static final int core_color_F53F3F_55 = 2131034312;

        public static final int core_color_F5E7FF = 2131034313;

        public static final int core_color_F5F5FA = 2131034314;

        public static final int core_color_F5F5FA_80 = 2131034315;

        public static final int core_color_F7C7FF = 2131034316;

        public static final int core_color_F7F7F8 = 2131034317;

        public static final int core_color_F9F0FF = 2131034318;

        public static final int core_color_FAE9CE = 2131034319;

        public static final int core_color_FEEDED = 2131034320;

        public static final int core_color_FF2EE8 = 2131034321;

        public static final int core_color_FF3155 = 2131034322;

        public static final int core_color_FF4343 = 2131034323;

        public static final int core_color_FF4539 = 2131034324;

        public static final int core_color_FF6969 = 2131034325;

        public static final int core_color_FF862C = 2131034326;

        public static final int core_color_FFEEEE = 2131034327;

        public static final int core_color_FFFFFF_10 = 2131034328;

        public static final int core_color_ai_search_understand_end = 2131034329;

        public static final int core_color_ai_search_understand_start = 2131034330;

        public static final int core_color_almost_transparent = 2131034331;

        public static final int core_color_be82ff = 2131034332;

        public static final int core_color_black = 2131034333;

        public static final int core_color_black_25 = 2131034334;

        public static final int core_color_black_40 = 2131034335;

        public static final int core_color_black_45 = 2131034336;

        public static final int core_color_black_5 = 2131034337;

        public static final int core_color_black_50 = 2131034338;

        public static final int core_color_black_70 = 2131034339;

        public static final int core_color_black_80 = 2131034340;

        public static final int core_color_black_90 = 2131034341;

        public static final int core_color_book_cover_diffusion_end = 2131034342;

        public static final int core_color_book_cover_diffusion_start = 2131034343;

        public static final int core_color_border_primary = 2131034344;

        public static final int core_color_btn_select_bg = 2131034345;

        public static final int core_color_btn_selected_bg = 2131034346;

        public static final int core_color_btn_unselect_bg = 2131034347;

        public static final int core_color_card_page_bg = 2131034348;

        public static final int core_color_card_page_bg_2 = 2131034349;

        public static final int core_color_card_page_bg_3 = 2131034350;

        public static final int core_color_card_page_bg_4 = 2131034351;

        public static final int core_color_card_page_bg_5 = 2131034352;

        public static final int core_color_card_page_bg_6 = 2131034353;

        public static final int core_color_card_page_bg_7 = 2131034354;

        public static final int core_color_card_page_bg_night = 2131034355;

        public static final int core_color_color_accent = 2131034356;

        public static final int core_color_describe = 2131034357;

        public static final int core_color_dialog_bg = 2131034358;

        public static final int core_color_dialog_item_txt = 2131034359;

        public static final int core_color_dialog_negative_btn_bg = 2131034360;

        public static final int core_color_divider = 2131034361;

        public static final int core_color_divider2 = 2131034362;

        public static final int core_color_divider3 = 2131034363;

        public static final int core_color_feedback_link = 2131034364;

        public static final int core_color_guide_btn_bg = 2131034365;

        public static final int core_color_guide_btn_bg_disable = 2131034366;

        public static final int core_color_guide_btn_text = 2131034367;

        public static final int core_color_guide_btn_text_disable = 2131034368;

        public static final int core_color_guide_indicator_normal_bg = 2131034369;

        public static final int core_color_guide_indicator_selected_bg = 2131034370;

        public static final int core_color_guide_source_desc_text = 2131034371;

        public static final int core_color_guide_source_item_text = 2131034372;

        public static final int core_color_item_select_bg = 2131034373;

        public static final int core_color_item_text_select = 2131034374;

        public static final int core_color_item_text_unselect = 2131034375;

        public static final int core_color_item_unselect_bg = 2131034376;

        public static final int core_color_item_unselect_bg_2 = 2131034377;

        public static final int core_color_item_unselect_bg_3 = 2131034378;

        public static final int core_color_main_txt_select = 2131034379;

        public static final int core_color_main_txt_unselect = 2131034380;

        public static final int core_color_multi_select_bar_bg = 2131034381;

        public static final int core_color_page_bg = 2131034382;

        public static final int core_color_page_bg2 = 2131034383;

        public static final int core_color_primary = 2131034384;

        public static final int core_color_primary_1A = 2131034385;

        public static final int core_color_primary_33 = 2131034386;

        public static final int core_color_primary_btn_bg_disabled = 2131034387;

        public static final int core_color_primary_btn_bg_normal = 2131034388;

        public static final int core_color_primary_btn_bg_pressed = 2131034389;

        public static final int core_color_primary_btn_text_color = 2131034390;

        public static final int core_color_primary_night = 2131034391;

        public static final int core_color_primary_night_33 = 2131034392;

        public static final int core_color_primary_variant = 2131034393;

        public static final int core_color_scroll_thumb = 2131034394;

        public static final int core_color_scroll_thumb_bg = 2131034395;

        public static final int core_color_secondary_btn_bg_disabled = 2131034396;

        public static final int core_color_secondary_btn_bg_normal = 2131034397;

        public static final int core_color_secondary_btn_bg_pressed = 2131034398;

        public static final int core_color_secondary_btn_text_color = 2131034399;

        public static final int core_color_shimmer_bg = 2131034400;

        public static final int core_color_shimmer_bg2 = 2131034401;

        public static final int core_color_shimmer_bg3 = 2131034402;

        public static final int core_color_small_player_bg = 2131034403;

        public static final int core_color_status_bar_bg = 2131034404;

        public static final int core_color_switcher = 2131034405;

        public static final int core_color_text_1 = 2131034406;

        public static final int core_color_text_10 = 2131034407;

        public static final int core_color_text_11 = 2131034408;

        public static final int core_color_text_1_night = 2131034409;

        public static final int core_color_text_2 = 2131034410;

        public static final int core_color_text_2_40 = 2131034411;

        public static final int core_color_text_3 = 2131034412;

        public static final int core_color_text_3_night = 2131034413;

        public static final int core_color_text_4 = 2131034414;

        public static final int core_color_text_5 = 2131034415;

        public static final int core_color_text_6 = 2131034416;

        public static final int core_color_text_7 = 2131034417;

        public static final int core_color_text_8 = 2131034418;

        public static final int core_color_text_9 = 2131034419;

        public static final int core_color_text_auxiliary_2 = 2131034420;

        public static final int core_color_text_primary = 2131034421;

        public static final int core_color_text_waring = 2131034422;

        public static final int core_color_text_white = 2131034423;

        public static final int core_color_title_bar_bg = 2131034424;

        public static final int core_color_title_bar_title = 2131034425;

        public static final int core_color_transparent = 2131034426;

        public static final int core_color_transparent_white = 2131034427;

        public static final int core_color_txt_ai_search_think_end = 2131034428;

        public static final int core_color_txt_ai_search_think_mid = 2131034429;

        public static final int core_color_txt_ai_search_think_start = 2131034430;

        public static final int core_color_virtual_navigation_bar_bg = 2131034431;

        public static final int core_color_warning_btn_bg_disabled = 2131034432;

        public static final int core_color_warning_btn_bg_normal = 2131034433;

        public static final int core_color_warning_btn_bg_pressed = 2131034434;

        public static final int core_color_warning_btn_text_color = 2131034435;

        public static final int core_color_warning_red_text = 2131034436;

        public static final int core_color_white = 2131034437;

        public static final int core_color_white_15 = 2131034438;

        public static final int core_color_white_20 = 2131034439;

        public static final int core_color_white_25 = 2131034440;

        public static final int core_color_white_30 = 2131034441;

        public static final int core_color_white_35 = 2131034442;

        public static final int core_color_white_5 = 2131034443;

        public static final int core_color_white_50 = 2131034444;

        public static final int core_color_white_55 = 2131034445;

        public static final int core_color_white_65 = 2131034446;

        public static final int core_color_white_70 = 2131034447;

        public static final int core_color_white_80 = 2131034448;

        public static final int core_color_white_90 = 2131034449;

        public static final int core_color_white_b3 = 2131034450;

        public static final int core_color_white_bg_ripple_color = 2131034451;

        public static final int core_color_white_cc = 2131034452;

        public static final int reader_common_color_dialog_bg = 2131035338;

        public static final int reader_common_color_dialog_bg2 = 2131035339;

        public static final int reader_common_color_dialog_divider = 2131035340;

        public static final int reader_common_color_draggable_down_arrow_bg = 2131035341;

        public static final int reader_common_color_primary_btn_bg_disabled = 2131035342;

        public static final int reader_common_color_primary_btn_bg_normal = 2131035343;

        public static final int reader_common_color_primary_btn_bg_pressed = 2131035344;

        public static final int reader_common_color_primary_btn_text_color = 2131035345;

        public static final int reader_common_color_primary_text_selected = 2131035346;

        public static final int reader_common_color_secondary_btn_bg_disabled = 2131035347;

        public static final int reader_common_color_secondary_btn_bg_normal = 2131035348;

        public static final int reader_common_color_secondary_btn_bg_pressed = 2131035349;

        public static final int reader_common_color_secondary_btn_text_color = 2131035350;

        public static final int reader_common_color_warning_btn_2_bg_disabled = 2131035351;

        public static final int reader_common_color_warning_btn_2_bg_normal = 2131035352;

        public static final int reader_common_color_warning_btn_2_bg_pressed = 2131035353;

        public static final int reader_common_color_warning_btn_2_text_color = 2131035354;

        public static final int reader_common_dialog_bg = 2131035355;

        public static final int reader_common_divider_color = 2131035356;

        public static final int reader_common_label_bg = 2131035357;

        public static final int reader_common_page_bg = 2131035358;

        public static final int reader_common_text_color_1 = 2131035359;

        public static final int reader_common_text_color_2 = 2131035360;

        public static final int reader_common_text_color_gray = 2131035361;

        public static final int review_feedback_dialog_bg = 2131035470;

        public static final int review_feedback_dialog_button_bg = 2131035471;

        public static final int review_feedback_dialog_button_text = 2131035472;

        public static final int review_feedback_dialog_cancel = 2131035473;

        public static final int review_feedback_dialog_input_bg = 2131035474;

        public static final int review_feedback_dialog_input_hint = 2131035475;

        public static final int review_feedback_dialog_input_text = 2131035476;

        public static final int review_feedback_dialog_message = 2131035477;

        public static final int review_feedback_dialog_title = 2131035478;

        public static final int review_rating_dialog_bg = 2131035479;

        public static final int review_rating_dialog_message = 2131035480;

        public static final int review_rating_dialog_star_selected = 2131035481;

        public static final int review_rating_dialog_star_unselected = 2131035482;

        public static final int review_rating_dialog_title = 2131035483;

        public static final int web_import_dialog_cancel_bg = 2131035550;

        public static final int web_import_dialog_leave_bg = 2131035551;

        public static final int web_import_divider_end = 2131035552;

        public static final int web_import_divider_start = 2131035553;

        public static final int web_import_empty_icon_bg = 2131035554;

        public static final int web_import_error = 2131035555;

        public static final int web_import_header_bottom = 2131035556;

        public static final int web_import_header_top = 2131035557;

        public static final int web_import_icon_stroke = 2131035558;

        public static final int web_import_link = 2131035559;

        public static final int web_import_page_bg = 2131035560;

        public static final int web_import_panel_divider = 2131035561;

        public static final int web_import_panel_divider_transparent = 2131035562;

        public static final int web_import_success = 2131035563;

        public static final int web_import_text_secondary = 2131035564;

        private color() {
        }
    }

    public static final class dimen {
        public static final int card_common_margin_left = 2131099741;

        public static final int core_dimen_border_width = 2131099795;

        public static final int core_dimen_divider_width = 2131099796;

        public static final int core_dimen_font_10 = 2131099797;

        public static final int core_dimen_font_11 = 2131099798;

        public static final int core_dimen_font_12 = 2131099799;

        public static final int core_dimen_font_13 = 2131099800;

        public static final int core_dimen_font_14 = 2131099801;

        public static final int core_dimen_font_15 = 2131099802;

        public static final int core_dimen_font_16 = 2131099803;

        public static final int core_dimen_font_17 = 2131099804;

        public static final int core_dimen_font_18 = 2131099805;

        public static final int core_dimen_font_19 = 2131099806;

        public static final int core_dimen_font_20 = 2131099807;

        public static final int core_dimen_font_21 = 2131099808;

        public static final int core_dimen_font_22 = 2131099809;

        public static final int core_dimen_font_24 = 2131099810;

        public static final int core_dimen_font_28 = 2131099811;

        public static final int core_dimen_font_30 = 2131099812;

        public static final int core_dimen_font_31 = 2131099813;

        public static final int core_dimen_font_32 = 2131099814;

        public static final int core_dimen_font_36 = 2131099815;

        public static final int core_dimen_font_40 = 2131099816;

        public static final int core_dimen_font_6 = 2131099817;

        public static final int core_dimen_font_8 = 2131099818;

        public static final int core_dimen_font_9 = 2131099819;

        public static final int core_dimen_title_bar_btn_bg_height = 2131099820;

        public static final int core_dimen_title_bar_btn_icon_width_height = 2131099821;

        public static final int core_dimen_title_bar_btn_padding_left_right = 2131099822;

        public static final int core_dimen_title_bar_height = 2131099823;

        public static final int core_dimen_title_bar_padding_left_right = 2131099824;

        public static final int core_dimen_title_bar_title_margin_start_when_center = 2131099825;

        public static final int core_dimen_title_bar_title_size = 2131099826;

        public static final int dp_0 = 2131099886;

        public static final int dp_0_1 = 2131099887;

        public static final int dp_0_5 = 2131099888;

        public static final int dp_1 = 2131099889;

        public static final int dp_10 = 2131099890;

        public static final int dp_100 = 2131099891;

        public static final int dp_101 = 2131099892;

        public static final int dp_102 = 2131099893;

        public static final int dp_103 = 2131099894;

        public static final int dp_104 = 2131099895;

        public static final int dp_104_5 = 2131099896;

        public static final int dp_105 = 2131099897;

        public static final int dp_106 = 2131099898;

        public static final int dp_107 = 2131099899;

        public static final int dp_108 = 2131099900;

        public static final int dp_109 = 2131099901;

        public static final int dp_11 = 2131099902;

        public static final int dp_110 = 2131099903;

        public static final int dp_111 = 2131099904;

        public static final int dp_112 = 2131099905;

        public static final int dp_113 = 2131099906;

        public static final int dp_114 = 2131099907;

        public static final int dp_115 = 2131099908;

        public static final int dp_116 = 2131099909;

        public static final int dp_117 = 2131099910;

        public static final int dp_118 = 2131099911;

        public static final int dp_119 = 2131099912;

        public static final int dp_12 = 2131099913;

        public static final int dp_120 = 2131099914;

        public static final int dp_121 = 2131099915;

        public static final int dp_122 = 2131099916;

        public static final int dp_123 = 2131099917;

        public static final int dp_124 = 2131099918;

        public static final int dp_125 = 2131099919;

        public static final int dp_126 = 2131099920;

        public static final int dp_127 = 2131099921;

        public static final int dp_128 = 2131099922;

        public static final int dp_129 = 2131099923;

        public static final int dp_13 = 2131099924;

        public static final int dp_130 = 2131099925;

        public static final int dp_131 = 2131099926;

        public static final int dp_132 = 2131099927;

        public static final int dp_133 = 2131099928;

        public static final int dp_134 = 2131099929;

        public static final int dp_134_5 = 2131099930;

        public static final int dp_135 = 2131099931;

        public static final int dp_136 = 2131099932;

        public static final int dp_137 = 2131099933;

        public static final int dp_138 = 2131099934;

        public static final int dp_139 = 2131099935;

        public static final int dp_14 = 2131099936;

        public static final int dp_140 = 2131099937;

        public static final int dp_141 = 2131099938;

        public static final int dp_142 = 2131099939;

        public static final int dp_143 = 2131099940;

        public static final int dp_144 = 2131099941;

        public static final int dp_145 = 2131099942;

        public static final int dp_146 = 2131099943;

        public static final int dp_147 = 2131099944;

        public static final int dp_148 = 2131099945;

        public static final int dp_149 = 2131099946;

        public static final int dp_15 = 2131099947;

        public static final int dp_150 = 2131099948;

        public static final int dp_151 = 2131099949;

        public static final int dp_152 = 2131099950;

        public static final int dp_153 = 2131099951;

        public static final int dp_154 = 2131099952;

        public static final int dp_155 = 2131099953;

        public static final int dp_156 = 2131099954;

        public static final int dp_157 = 2131099955;

        public static final int dp_158 = 2131099956;

        public static final int dp_159 = 2131099957;

        public static final int dp_16 = 2131099958;

        public static final int dp_160 = 2131099959;

        public static final int dp_161 = 2131099960;

        public static final int dp_162 = 2131099961;

        public static final int dp_163 = 2131099962;

        public static final int dp_164 = 2131099963;

        public static final int dp_165 = 2131099964;

        public static final int dp_166 = 2131099965;

        public static final int dp_167 = 2131099966;

        public static final int dp_168 = 2131099967;

        public static final int dp_169 = 2131099968;

        public static final int dp_17 = 2131099969;

        public static final int dp_170 = 2131099970;

        public static final int dp_171 = 2131099971;

        public static final int dp_172 = 2131099972;

        public static final int dp_173 = 2131099973;

        public static final int dp_174 = 2131099974;

        public static final int dp_175 = 2131099975;

        public static final int dp_176 = 2131099976;

        public static final int dp_177 = 2131099977;

        public static final int dp_178 = 2131099978;

        public static final int dp_179 = 2131099979;

        public static final int dp_18 = 2131099980;

        public static final int dp_180 = 2131099981;

        public static final int dp_181 = 2131099982;

        public static final int dp_182 = 2131099983;

        public static final int dp_183 = 2131099984;

        public static final int dp_184 = 2131099985;

        public static final int dp_185 = 2131099986;

        public static final int dp_186 = 2131099987;

        public static final int dp_187 = 2131099988;

        public static final int dp_188 = 2131099989;

        public static final int dp_189 = 2131099990;

        public static final int dp_19 = 2131099991;

        public static final int dp_190 = 2131099992;

        public static final int dp_191 = 2131099993;

        public static final int dp_191_25 = 2131099994;

        public static final int dp_192 = 2131099995;

        public static final int dp_193 = 2131099996;

        public static final int dp_194 = 2131099997;

        public static final int dp_195 = 2131099998;

        public static final int dp_196 = 2131099999;

        public static final int dp_197 = 2131100000;

        public static final int dp_198 = 2131100001;

        public static final int dp_199 = 2131100002;

        public static final int dp_1_5 = 2131100003;

        public static final int dp_2 = 2131100004;

        public static final int dp_20 = 2131100005;

        public static final int dp_200 = 2131100006;

        public static final int dp_201 = 2131100007;

        public static final int dp_202 = 2131100008;

        public static final int dp_203 = 2131100009;

        public static final int dp_204 = 2131100010;

        public static final int dp_205 = 2131100011;

        public static final int dp_206 = 2131100012;

        public static final int dp_207 = 2131100013;

        public static final int dp_208 = 2131100014;

        public static final int dp_209 = 2131100015;

        public static final int dp_21 = 2131100016;

        public static final int dp_210 = 2131100017;

        public static final int dp_211 = 2131100018;

        public static final int dp_212 = 2131100019;

        public static final int dp_213 = 2131100020;

        public static final int dp_214 = 2131100021;

        public static final int dp_215 = 2131100022;

        public static final int dp_216 = 2131100023;

        public static final int dp_217 = 2131100024;

        public static final int dp_218 = 2131100025;

        public static final int dp_219 = 2131100026;

        public static final int dp_22 = 2131100027;

        public static final int dp_220 = 2131100028;

        public static final int dp_221 = 2131100029;

        public static final int dp_222 = 2131100030;

        public static final int dp_223 = 2131100031;

        public static final int dp_224 = 2131100032;

        public static final int dp_225 = 2131100033;

        public static final int dp_226 = 2131100034;

        public static final int dp_227 = 2131100035;

        public static final int dp_228 = 2131100036;

        public static final int dp_229 = 2131100037;

        public static final int dp_23 = 2131100038;

        public static final int dp_230 = 2131100039;

        public static final int dp_231 = 2131100040;

        public static final int dp_232 = 2131100041;

        public static final int dp_233 = 2131100042;

        public static final int dp_234 = 2131100043;

        public static final int dp_235 = 2131100044;

        public static final int dp_236 = 2131100045;

        public static final int dp_237 = 2131100046;

        public static final int dp_238 = 2131100047;

        public static final int dp_239 = 2131100048;

        public static final int dp_24 = 2131100049;

        public static final int dp_240 = 2131100050;

        public static final int dp_241 = 2131100051;

        public static final int dp_242 = 2131100052;

        public static final int dp_243 = 2131100053;

        public static final int dp_244 = 2131100054;

        public static final int dp_245 = 2131100055;

        public static final int dp_246 = 2131100056;

        public static final int dp_247 = 2131100057;

        public static final int dp_248 = 2131100058;

        public static final int dp_249 = 2131100059;

        public static final int dp_25 = 2131100060;

        public static final int dp_250 = 2131100061;

        public static final int dp_251 = 2131100062;

        public static final int dp_252 = 2131100063;

        public static final int dp_253 = 2131100064;

        public static final int dp_254 = 2131100065;

        public static final int dp_255 = 2131100066;

        public static final int dp_256 = 2131100067;

        public static final int dp_257 = 2131100068;

        public static final int dp_258 = 2131100069;

        public static final int dp_259 = 2131100070;

        public static final int dp_26 = 2131100071;

        public static final int dp_260 = 2131100072;

        public static final int dp_261 = 2131100073;

        public static final int dp_262 = 2131100074;

        public static final int dp_263 = 2131100075;

        public static final int dp_264 = 2131100076;

        public static final int dp_265 = 2131100077;

        public static final int dp_266 = 2131100078;

        public static final int dp_267 = 2131100079;

        public static final int dp_268 = 2131100080;

        public static final int dp_269 = 2131100081;

        public static final int dp_27 = 2131100082;

        public static final int dp_270 = 2131100083;

        public static final int dp_271 = 2131100084;

        public static final int dp_272 = 2131100085;

        public static final int dp_273 = 2131100086;

        public static final int dp_274 = 2131100087;

        public static final int dp_275 = 2131100088;

        public static final int dp_276 = 2131100089;

        public static final int dp_277 = 2131100090;

        public static final int dp_278 = 2131100091;

        public static final int dp_279 = 2131100092;

        public static final int dp_28 = 2131100093;

        public static final int dp_280 = 2131100094;

        public static final int dp_281 = 2131100095;

        public static final int dp_282 = 2131100096;

        public static final int dp_283 = 2131100097;

        public static final int dp_284 = 2131100098;

        public static final int dp_285 = 2131100099;

        public static final int dp_286 = 2131100100;

        public static final int dp_287 = 2131100101;

        public static final int dp_288 = 2131100102;

        public static final int dp_289 = 2131100103;

        public static final int dp_29 = 2131100104;

        public static final int dp_290 = 2131100105;

        public static final int dp_291 = 2131100106;

        public static final int dp_292 = 2131100107;

        public static final int dp_293 = 2131100108;

        public static final int dp_294 = 2131100109;

        public static final int dp_295 = 2131100110;

        public static final int dp_296 = 2131100111;

        public static final int dp_297 = 2131100112;

        public static final int dp_298 = 2131100113;

        public static final int dp_299 = 2131100114;

        public static final int dp_2_5 = 2131100115;

        public static final int dp_3 = 2131100116;

        public static final int dp_30 = 2131100117;

        public static final int dp_300 = 2131100118;

        public static final int dp_301 = 2131100119;

        public static final int dp_302 = 2131100120;

        public static final int dp_303 = 2131100121;

        public static final int dp_304 = 2131100122;

        public static final int dp_305 = 2131100123;

        public static final int dp_306 = 2131100124;

        public static final int dp_307 = 2131100125;

        public static final int dp_308 = 2131100126;

        public static final int dp_309 = 2131100127;

        public static final int dp_31 = 2131100128;

        public static final int dp_310 = 2131100129;

        public static final int dp_311 = 2131100130;

        public static final int dp_312 = 2131100131;

        public static final int dp_313 = 2131100132;

        public static final int dp_314 = 2131100133;

        public static final int dp_315 = 2131100134;

        public static final int dp_316 = 2131100135;

        public static final int dp_317 = 2131100136;

        public static final int dp_318 = 2131100137;

        public static final int dp_319 = 2131100138;

        public static final int dp_32 = 2131100139;

        public static final int dp_320 = 2131100140;

        public static final int dp_321 = 2131100141;

        public static final int dp_322 = 2131100142;

        public static final int dp_323 = 2131100143;

        public static final int dp_324 = 2131100144;

        public static final int dp_325 = 2131100145;

        public static final int dp_326 = 2131100146;

        public static final int dp_327 = 2131100147;

        public static final int dp_328 = 2131100148;

        public static final int dp_329 = 2131100149;

        public static final int dp_33 = 2131100150;

        public static final int dp_330 = 2131100151;

        public static final int dp_331 = 2131100152;

        public static final int dp_332 = 2131100153;

        public static final int dp_333 = 2131100154;

        public static final int dp_334 = 2131100155;

        public static final int dp_335 = 2131100156;

        public static final int dp_336 = 2131100157;

        public static final int dp_337 = 2131100158;

        public static final int dp_338 = 2131100159;

        public static final int dp_339 = 2131100160;

        public static final int dp_34 = 2131100161;

        public static final int dp_340 = 2131100162;

        public static final int dp_341 = 2131100163;

        public static final int dp_342 = 2131100164;

        public static final int dp_343 = 2131100165;

        public static final int dp_344 = 2131100166;

        public static final int dp_345 = 2131100167;

        public static final int dp_346 = 2131100168;

        public static final int dp_347 = 2131100169;

        public static final int dp_348 = 2131100170;

        public static final int dp_349 = 2131100171;

        public static final int dp_35 = 2131100172;

        public static final int dp_350 = 2131100173;

        public static final int dp_351 = 2131100174;

        public static final int dp_352 = 2131100175;

        public static final int dp_353 = 2131100176;

        public static final int dp_354 = 2131100177;

        public static final int dp_355 = 2131100178;

        public static final int dp_356 = 2131100179;

        public static final int dp_357 = 2131100180;

        public static final int dp_358 = 2131100181;

        public static final int dp_359 = 2131100182;

        public static final int dp_36 = 2131100183;

        public static final int dp_360 = 2131100184;

        public static final int dp_365 = 2131100185;

        public static final int dp_37 = 2131100186;

        public static final int dp_370 = 2131100187;

        public static final int dp_38 = 2131100188;

        public static final int dp_39 = 2131100189;

        public static final int dp_3_5 = 2131100190;

        public static final int dp_4 = 2131100191;

        public static final int dp_40 = 2131100192;

        public static final int dp_400 = 2131100193;

        public static final int dp_41 = 2131100194;

        public static final int dp_410 = 2131100195;

        public static final int dp_42 = 2131100196;

        public static final int dp_422 = 2131100197;

        public static final int dp_43 = 2131100198;

        public static final int dp_44 = 2131100199;

        public static final int dp_45 = 2131100200;

        public static final int dp_46 = 2131100201;

        public static final int dp_47 = 2131100202;

        public static final int dp_472 = 2131100203;

        public static final int dp_48 = 2131100204;

        public static final int dp_49 = 2131100205;

        public static final int dp_4_5 = 2131100206;

        public static final int dp_5 = 2131100207;

        public static final int dp_50 = 2131100208;

        public static final int dp_500 = 2131100209;

        public static final int dp_51 = 2131100210;

        public static final int dp_52 = 2131100211;

        public static final int dp_53 = 2131100212;

        public static final int dp_54 = 2131100213;

        public static final int dp_55 = 2131100214;

        public static final int dp_56 = 2131100215;

        public static final int dp_57 = 2131100216;

        public static final int dp_58 = 2131100217;

        public static final int dp_585 = 2131100218;

        public static final int dp_59 = 2131100219;

        public static final int dp_6 = 2131100220;

        public static final int dp_60 = 2131100221;

        public static final int dp_600 = 2131100222;

        public static final int dp_61 = 2131100223;

        public static final int dp_62 = 2131100224;

        public static final int dp_63 = 2131100225;

        public static final int dp_64 = 2131100226;

        public static final int dp_640 = 2131100227;

        public static final int dp_65 = 2131100228;

        public static final int dp_66 = 2131100229;

        public static final int dp_67 = 2131100230;

        public static final int dp_68 = 2131100231;

        public static final int dp_69 = 2131100232;

        public static final int dp_7 = 2131100233;

        public static final int dp_70 = 2131100234;

        public static final int dp_71 = 2131100235;

        public static final int dp_72 = 2131100236;

        public static final int dp_720 = 2131100237;

        public static final int dp_73 = 2131100238;

        public static final int dp_74 = 2131100239;

        public static final int dp_75 = 2131100240;

        public static final int dp_76 = 2131100241;

        public static final int dp_77 = 2131100242;

        public static final int dp_78 = 2131100243;

        public static final int dp_79 = 2131100244;

        public static final int dp_7_5 = 2131100245;

        public static final int dp_8 = 2131100246;

        public static final int dp_80 = 2131100247;

        public static final int dp_81 = 2131100248;

        public static final int dp_82 = 2131100249;

        public static final int dp_83 = 2131100250;

        public static final int dp_84 = 2131100251;

        public static final int dp_85 = 2131100252;

        public static final int dp_86 = 2131100253;

        public static final int dp_87 = 2131100254;

        public static final int dp_88 = 2131100255;

        public static final int dp_89 = 2131100256;

        public static final int dp_9 = 2131100257;

        public static final int dp_90 = 2131100258;

        public static final int dp_91 = 2131100259;

        public static final int dp_92 = 2131100260;

        public static final int dp_93 = 2131100261;

        public static final int dp_94 = 2131100262;

        public static final int dp_95 = 2131100263;

        public static final int dp_96 = 2131100264;

        public static final int dp_97 = 2131100265;

        public static final int dp_98 = 2131100266;

        public static final int dp_99 = 2131100267;

        public static final int dp_m_1 = 2131100268;

        public static final int dp_m_10 = 2131100269;

        public static final int dp_m_12 = 2131100270;

        public static final int dp_m_2 = 2131100271;

        public static final int dp_m_20 = 2131100272;

        public static final int dp_m_30 = 2131100273;

        public static final int dp_m_5 = 2131100274;

        public static final int dp_m_60 = 2131100275;

        public static final int dp_m_8 = 2131100276;

        public static final int sp_10 = 2131101037;

        public static final int sp_11 = 2131101038;

        public static final int sp_12 = 2131101039;

        public static final int sp_13 = 2131101040;

        public static final int sp_14 = 2131101041;

        public static final int sp_15 = 2131101042;

        public static final int sp_16 = 2131101043;

        public static final int sp_17 = 2131101044;

        public static final int sp_18 = 2131101045;

        public static final int sp_19 = 2131101046;

        public static final int sp_20 = 2131101047;

        public static final int sp_21 = 2131101048;

        public static final int sp_22 = 2131101049;

        public static final int sp_23 = 2131101050;

        public static final int sp_24 = 2131101051;

        public static final int sp_25 = 2131101052;

        public static final int sp_28 = 2131101053;

        public static final int sp_30 = 2131101054;

        public static final int sp_32 = 2131101055;

        public static final int sp_34 = 2131101056;

        public static final int sp_36 = 2131101057;

        public static final int sp_38 = 2131101058;

        public static final int sp_40 = 2131101059;

        public static final int sp_42 = 2131101060;

        public static final int sp_48 = 2131101061;

        public static final int sp_49 = 2131101062;

        public static final int sp_6 = 2131101063;

        public static final int sp_7 = 2131101064;

        public static final int sp_8 = 2131101065;

        public static final int sp_9 = 2131101066;

        public static final int title_bar_height = 2131101074;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int bg_bottom_corner_15 = 2131165332;

        public static final int bg_group_book_count = 2131165353;

        public static final int bg_red_dot = 2131165406;

        public static final int core_color_black_29 = 2131165506;

        public static final int core_diffusion_hide_gradient = 2131165507;

        public static final int core_ic_default_error = 2131165508;

        public static final int core_ic_default_placeholder = 2131165509;

        public static final int core_ic_down_arrow = 2131165510;

        public static final int core_ic_menu_sample = 2131165511;

        public static final int core_ic_red_dot = 2131165512;

        public static final int core_ic_title_bar_back_black = 2131165513;

        public static final int core_ic_title_bar_back_white = 2131165514;

        public static final int core_selector_btn_hover = 2131165515;

        public static final int core_shape_browser_progress_bar = 2131165516;

        public static final int core_text_cursor = 2131165517;

        public static final int core_white_bg_ripple = 2131165518;

        private drawable() {
        }
    }

    public static final class id {
        public static final int actionBtn = 2131230789;

        public static final int actionBtnIv = 2131230790;

        public static final int actionBtnTv = 2131230791;

        public static final int baseChildContainer = 2131230903;

        public static final int contentContainer = 2131231136;

        public static final int contentTv = 2131231141;

        public static final int descriptionTv = 2131231197;

        public static final int editText = 2131231250;

        public static final int emptyLayout = 2131231258;

        public static final int emptyOrErrorLayout = 2131231259;

        public static final int errorLayout = 2131231270;

        public static final int iv_menu_icon = 2131231535;

        public static final int keyResizeContainer = 2131231578;

        public static final int leftActionBtnContainer = 2131231606;

        public static final int leftToRight = 2131231609;

        public static final int loadingLayout = 2131231695;

        public static final int negativeBtn = 2131231829;

        public static final int panelCardView = 2131231914;

        public static final int positiveBtn = 2131231947;

        public static final int progressBar = 2131231952;

        public static final int progressIndicator = 2131231953;

        public static final int rightActionBtnContainer = 2131232031;

        public static final int rootView = 2131232059;

        public static final int scroll_animator = 2131232109;

        public static final int scroll_target_y = 2131232113;

        public static final int subtitleTv = 2131232279;

        public static final int titleBar = 2131232374;

        public static final int titleBarRelLayout = 2131232376;

        public static final int titleLayout = 2131232379;

        public static final int titleTv = 2131232380;

        public static final int tv_menu_text = 2131232592;

        public static final int topToBottom = 2131232390;

        public static final int warningTv = 2131232778;

        public static final int webView = 2131232780;

        private id() {
        }
    }

    public static final class layout {
        public static final int core_activity_base = 2131427399;

        public static final int core_activity_browser = 2131427400;

        public static final int core_alert_dialog__description = 2131427401;

        public static final int core_alert_dialog__edittext = 2131427402;

        public static final int core_fragment_base = 2131427403;

        public static final int core_item_line = 2131427404;

        public static final int core_keyboard_popup = 2131427405;

        public static final int core_layout_bottom_menu_item = 2131427406;

        public static final int core_title_bar = 2131427407;

        public static final int core_title_bar_img_action_btn = 2131427408;

        public static final int core_title_bar_main_btn_action_btn = 2131427409;

        public static final int core_title_bar_text_action_btn = 2131427410;

        public static final int core_view_alert_dialog = 2131427411;

        public static final int core_view_loading_dialog = 2131427412;

        public static final int view_permission_explanation = 2131427775;

        private layout() {
        }
    }

    public static final class string {
        public static final int core_a11y_back = 2131820658;

        public static final int str_a11y_back = 2131821227;

        private string() {
        }
    }

    public static final class style {
        public static final int BaseDialog = 2131886389;

        public static final int BottomDialogAnimation = 2131886390;

        public static final int BottomDialogStyle = 2131886391;

        public static final int BottomMenuTextView = 2131886392;

        public static final int BottomSheetDialogAnimation = 2131886393;

        public static final int CardViewInSetting = 2131886403;

        public static final int CardViewInSetting2 = 2131886404;

        public static final int CommonDayNightTheme = 2131886405;

        public static final int CommonLightTheme = 2131886406;

        public static final int CoreBaseMaterialButton = 2131886407;

        public static final int CoreBaseTextView = 2131886408;

        public static final int CoreBlackMaterialButton = 2131886409;

        public static final int CoreCircleStyle = 2131886410;

        public static final int CoreContentTextView = 2131886411;

        public static final int CoreCorner0Style = 2131886412;

        public static final int CoreCorner10Style = 2131886413;

        public static final int CoreCorner14Style = 2131886414;

        public static final int CoreCorner2Style = 2131886415;

        public static final int CoreCorner4Style = 2131886416;

        public static final int CoreDialogItemTextView = 2131886417;

        public static final int CoreDialogMaterialCancelButton = 2131886418;

        public static final int CoreEditText = 2131886419;

        public static final int CoreGoogleLoginMaterialButton = 2131886420;

        public static final int CoreLeftTopCorner4Style = 2131886421;

        public static final int CoreLeftTopCorner8Style = 2131886422;

        public static final int CoreLeftTopRightBottomCorner3Style = 2131886423;

        public static final int CoreMaterialButtonWithIcon = 2131886424;

        public static final int CorePrimaryMaterialButton = 2131886425;

        public static final int CoreSecondaryMaterialButton = 2131886426;

        public static final int CoreTitleTextView = 2131886427;

        public static final int CoreTopCorner16Style = 2131886428;

        public static final int CoreTopCorner24Style = 2131886429;

        public static final int CoreWarningMaterialButton = 2131886430;

        public static final int DialogIOSAnimation = 2131886434;

        public static final int DialogTopAnimation = 2131886435;

        public static final int FullScreenDialog = 2131886437;

        public static final int IOSAlertDialog = 2131886438;

        public static final int LoadingDialog = 2131886439;

        public static final int MyUCropTheme = 2131886460;

        public static final int ReaderPrimaryMaterialButton = 2131886480;

        public static final int ReaderSecondaryMaterialButton = 2131886481;

        public static final int ReaderWarningMaterialButton = 2131886482;

        public static final int SearchContentDialog = 2131886500;

        public static final int ValneTroFlowActivityTheme = 2131886930;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] BottomMenuItem = {
                2130904261, 2130904262, 2130904264, 2130904265, 2130904266, 2130904267, 2130904268, 2130904698
        };

        public static final int[] FadeMaskView = {
                2130903987
        };

        public static final int[] GradientTextView = {
                2130903652, 2130903785, 2130903907, 2130904654
        };

        public static final int[] LoadingIndicatorView = {
                2130904152, 2130904153, 2130904154, 2130904155, 2130904156, 2130904157
        };

        public static final int[] LoadingView = {
                2130904158
        };

        public static final int[] MidThicknessTextView = {
                2130904787
        };

        public static final int[] SelectableLinearLayout = {
                2130903682, 2130904009, 2130904344, 2130904345, 2130904346, 2130904347, 2130904511, 2130904512, 2130904513, 2130904514
        };

        public static final int[] SelectableView = {
                2130903682, 2130904344, 2130904345, 2130904346, 2130904347, 2130904508, 2130904511, 2130904512, 2130904513, 2130904514
        };

        public static final int BottomMenuItem_menuDrawableNormal = 0;

        public static final int BottomMenuItem_menuDrawableSelected = 1;

        public static final int BottomMenuItem_menuIconWidth = 2;

        public static final int BottomMenuItem_menuName = 3;

        public static final int BottomMenuItem_menuNameColorNormal = 4;

        public static final int BottomMenuItem_menuNameColorSelected = 5;

        public static final int BottomMenuItem_menuNameSize = 6;

        public static final int BottomMenuItem_supportStatusChange = 7;

        public static final int FadeMaskView_isTop = 0;

        public static final int GradientTextView_colors = 0;

        public static final int GradientTextView_endColor = 1;

        public static final int GradientTextView_gradientOrientation = 2;

        public static final int GradientTextView_startColor = 3;

        public static final int LoadingIndicatorView_liv_backgroundColor = 0;

        public static final int LoadingIndicatorView_liv_indicatorColor = 1;

        public static final int LoadingIndicatorView_liv_indicatorSize = 2;

        public static final int LoadingIndicatorView_liv_indicatorThickness = 3;

        public static final int LoadingIndicatorView_liv_loadingSize = 4;

        public static final int LoadingIndicatorView_liv_showBackground = 5;

        public static final int LoadingView_loadingSrc = 0;

        public static final int MidThicknessTextView_textFontWidth = 0;

        public static final int SelectableLinearLayout_corner = 0;

        public static final int SelectableLinearLayout_itemSpacing = 1;

        public static final int SelectableLinearLayout_normalBgColor = 2;

        public static final int SelectableLinearLayout_normalDrawable = 3;

        public static final int SelectableLinearLayout_normalStrokeColor = 4;

        public static final int SelectableLinearLayout_normalStrokeWidth = 5;

        public static final int SelectableLinearLayout_selectedBgColor = 6;

        public static final int SelectableLinearLayout_selectedDrawable = 7;

        public static final int SelectableLinearLayout_selectedStrokeColor = 8;

        public static final int SelectableLinearLayout_selectedStrokeWidth = 9;

        public static final int SelectableView_corner = 0;

        public static final int SelectableView_normalBgColor = 1;

        public static final int SelectableView_normalDrawable = 2;

        public static final int SelectableView_normalStrokeColor = 3;

        public static final int SelectableView_normalStrokeWidth = 4;

        public static final int SelectableView_selectable = 5;

        public static final int SelectableView_selectedBgColor = 6;

        public static final int SelectableView_selectedDrawable = 7;

        public static final int SelectableView_selectedStrokeColor = 8;

        public static final int SelectableView_selectedStrokeWidth = 9;

        private styleable() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2132017155;

        private xml() {
        }
    }
}
