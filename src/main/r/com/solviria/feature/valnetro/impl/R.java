package com.solviria.feature.valnetro.impl;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int activeColor = 0x7f030027;
        public static final int cornerRadius = 0x7f030288;
        public static final int currentStep = 0x7f030297;
        public static final int inactiveColor = 0x7f03039a;
        public static final int langText = 0x7f0303da;
        public static final int rb_countdown_bg_color = 0x7f030573;
        public static final int rb_inner_color = 0x7f030574;
        public static final int rb_inner_padding = 0x7f030575;
        public static final int rb_recording_corner_radius = 0x7f030576;
        public static final int rb_recording_square_size = 0x7f030577;
        public static final int rb_ring_color = 0x7f030578;
        public static final int rb_ring_width = 0x7f030579;
        public static final int rb_text_color = 0x7f03057a;
        public static final int rb_text_size = 0x7f03057b;
        public static final int showArrow = 0x7f0305dc;
        public static final int stepCount = 0x7f030666;
        public static final int stepGap = 0x7f030667;
    }

    public static final class color {
        private color() {
        }


        public static final int clone_method_select__bg = 0x7f050048;
        public static final int clone_method_select__card_bg = 0x7f050049;
        public static final int clone_method_select__card_text_color = 0x7f05004a;

        public static final int save_clone_voice__my_voice_edit_bg = 0x7f05055e;
        public static final int save_clone_voice__my_voice_edit_hint_color = 0x7f05055f;


        public static final int save_clone_voice__play_pause_btn_bg = 0x7f050560;
        public static final int save_clone_voice__play_pause_btn_icon = 0x7f050561;


        public static final int save_clone_voice__voice_avatar_item_stroke_color;

        static {
            save_clone_voice__voice_avatar_item_stroke_color = 0x7f050562;
            save_clone_voice__voice_avatar_item_stroke_select_color = 0x7f050563;
        }

        public static final int save_clone_voice__voice_avatar_item_stroke_select_color;
        public static final int voice_clone_intro_page_card_bg = 0x7f050590;


        public static final int voice_clone_record__sample_lang_item_selected_bg;
        public static final int voice_clone_record__sample_lang_text_color = 0x7f050592;
        public static final int voice_clone_record_record_btn_rb_countdown_bg_color = 0x7f050593;
        public static final int voice_clone_record_record_btn_rb_inner_color = 0x7f050594;
        public static final int voice_clone_record_record_btn_rb_text_color = 0x7f050595;
        public static final int voice_clone_record_record_btn_ring_color = 0x7f050596;
        public static final int voice_clone_record_record_wave_bg = 0x7f050597;
        public static final int voice_clone_record_record_wave_progress_color = 0x7f050598;
        public static final int voice_clone_step_active_color = 0x7f050599;
        public static final int voice_clone_step_inactive_color = 0x7f05059a;
        public static final int voice_sample_preview__play_region_bg = 0x7f05059b;
        public static final int voice_sample_preview__wave_bg = 0x7f05059c;
        public static final int voice_sample_preview__wave_progress_color = 0x7f05059d;

        static {
            voice_clone_record__sample_lang_item_selected_bg = 0x7f050591;
        }
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int bg_27272a_to_transparent_ltr = 0x7f070086;
        public static final int bg_27272a_to_transparent_rtl = 0x7f070087;
        public static final int bg_black_to_transparent_ltr = 0x7f070092;
        public static final int bg_black_to_transparent_rtl = 0x7f070093;
        public static final int bg_f5f5fa_to_transparent_ltr = 0x7f0700a6;
        public static final int bg_f5f5fa_to_transparent_rtl = 0x7f0700a7;
        public static final int bg_white_to_transparent_ltr = 0x7f07010b;
        public static final int bg_white_to_transparent_rtl = 0x7f07010c;

        public static final int ic_clone_method_select_dialog_close = 0x7f0701ce;
        public static final int ic_clone_select_dialog__clone_method_media_file = 0x7f0701cf;
        public static final int ic_clone_select_dialog__clone_method_record = 0x7f0701d0;


        public static final int ic_close_page = 0x7f0701d3;
        public static final int ic_find_a_quiet_spot = 0x7f0701f2;


        public static final int ic_lang_checked = 0x7f07021f;


        public static final int ic_my_voices__add_voice = 0x7f07024a;
        public static final int ic_my_voices_empty = 0x7f07024b;
        public static final int ic_my_voices_more = 0x7f07024c;

        public static final int ic_put_on_headphones = 0x7f07028c;
        public static final int ic_relax_and_read = 0x7f0702b1;

        public static final int ic_voice_avatar_1;
        public static final int ic_voice_avatar_2;
        public static final int ic_voice_avatar_3;
        public static final int ic_voice_avatar_4;
        public static final int ic_voice_avatar_5;
        public static final int ic_voice_avatar_6;
        public static final int ic_voice_avatar_7;
        public static final int ic_voice_avatar_add;
        public static final int ic_voice_avatar_delete = 0x7f070305;
        public static final int ic_voice_clone_failed_icon = 0x7f070307;
        public static final int ic_voice_clone_flow__close = 0x7f070308;
        public static final int ic_voice_clone_method_media_file = 0x7f070309;
        public static final int ic_voice_clone_method_record = 0x7f07030a;
        public static final int ic_voice_clone_more_menu_delete = 0x7f07030b;
        public static final int ic_voice_clone_more_menu_edit = 0x7f07030c;
        public static final int ic_voice_clone_step_next = 0x7f07030d;
        public static final int ic_voice_sample_lang_arrow_down = 0x7f070312;
        public static final int ic_voice_sample_preview__pause;
        public static final int ic_voice_sample_preview__play;
        public static final int ic_voice_sample_preview__record_file_icon = 0x7f070315;

        static {
            ic_voice_avatar_1 = 0x7f0702fd;
            ic_voice_avatar_2 = 0x7f0702fe;
            ic_voice_avatar_3 = 0x7f0702ff;
            ic_voice_avatar_4 = 0x7f070300;
            ic_voice_avatar_5 = 0x7f070301;
            ic_voice_avatar_6 = 0x7f070302;
            ic_voice_avatar_7 = 0x7f070303;
            ic_voice_avatar_add = 0x7f070304;
            ic_voice_sample_preview__pause = 0x7f070313;
            ic_voice_sample_preview__play = 0x7f070314;
        }


        public static final int waveform_seek_bar_in_item_left_mask = 0x7f070423;
        public static final int waveform_seek_bar_in_item_right_mask = 0x7f070424;

        public static final int waveform_seek_bar_left_mask = 0x7f070425;
        public static final int waveform_seek_bar_right_mask = 0x7f070426;
    }

    public static final class id {
        private id() {
        }

        public static final int addVoicesCardView = 0x7f080064;
        public static final int addVoicesLayout = 0x7f080065;
        public static final int albumTv = 0x7f08006f;
        public static final int animationView = 0x7f08007d;
        public static final int arrowIv = 0x7f080082;
        public static final int avatarIv = 0x7f080097;
        public static final int avatarSiv = 0x7f080098;
        public static final int belowEditDivider = 0x7f0800bd;
        public static final int blankView = 0x7f0800c7;


        public static final int btn_confirm = 0x7f08010a;
        public static final int btn_decline = 0x7f08010e;


        public static final int cameraTv = 0x7f08012b;
        public static final int centerContainer = 0x7f08015c;
        public static final int checkLaterCardView = 0x7f080167;
        public static final int checkLaterTv = 0x7f080168;
        public static final int choosePreferredVoiceTv = 0x7f08016b;
        public static final int cloneAgainBtn = 0x7f08017a;
        public static final int cloneVoiceBtn = 0x7f08017b;
        public static final int cloningTipTv = 0x7f08017e;
        public static final int closeLayout = 0x7f080182;
        public static final int closePageBtn = 0x7f080183;
        public static final int contentLayout = 0x7f0801a1;


        public static final int deleteBtn = 0x7f0801d7;


        public static final int deleteLayout = 0x7f0801d9;
        public static final int displayLangTv = 0x7f0801f1;
        public static final int draggableDownArrowLayout = 0x7f080209;
        public static final int editLayout = 0x7f080211;
        public static final int emptyLayout = 0x7f08021a;
        public static final int fileNameTv = 0x7f08023e;
        public static final int fragmentContainerView = 0x7f080268;
        public static final int gestureRootView = 0x7f08026f;

        public static final int gotoSaveBtn = 0x7f08027a;
        public static final int langRecyclerView = 0x7f080362;
        public static final int langRootLayout = 0x7f080363;
        public static final int langTv = 0x7f080364;
        public static final int linearLayout = 0x7f080391;

        public static final int loadingView = 0x7f0803d1;


        public static final int materialCardView = 0x7f0803e2;
        public static final int mediaFileMethodCardView = 0x7f0803fb;

        public static final int moreIv = 0x7f080421;


        public static final int myVoiceEt = 0x7f080446;


        public static final int myVoiceLabelTv = 0x7f080447;
        public static final int myVoicesRecyclerView = 0x7f080448;
        public static final int nextStepBtn = 0x7f08045a;
        public static final int panelCardView = 0x7f0804aa;
        public static final int playPauseIv = 0x7f0804c2;
        public static final int playPauseLayout = 0x7f0804c3;
        public static final int reRecordingBtn = 0x7f0804f3;
        public static final int recordBtn = 0x7f080505;
        public static final int recordMethodCardView = 0x7f080506;
        public static final int rightLayout = 0x7f080520;


        public static final int rootView = 0x7f08053b;
        public static final int sampleTextContainer = 0x7f080555;


        public static final int sampleTextTv = 0x7f080556;


        public static final int saveVoiceBtn = 0x7f080559;


        public static final int selectLangTv = 0x7f0805b1;


        public static final int selectedIv = 0x7f0805b4;


        public static final int startRecordingBtn = 0x7f080604;
        public static final int stepProgressBar = 0x7f08060d;
        public static final int sv_notice = 0x7f080619;

        public static final int titleBarLayout = 0x7f080677;
        public static final int titleTv = 0x7f08067c;
        public static final int tv_notice = 0x7f08075b;


        public static final int tv_title = 0x7f0807a4;
        public static final int voiceAvatarRecyclerView = 0x7f0807ff;
        public static final int bririVoRecyclerView = 0x7f080800;
        public static final int waveformSeekBar = 0x7f08080b;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_my_voices = 0x7f0b002b;
        public static final int activity_voice_clone_flow = 0x7f0b003b;
        public static final int dialog_clone_method_select = 0x7f0b006e;
        public static final int dialog_clone_usage_notice = 0x7f0b006f;
        public static final int dialog_lang_select_sheet = 0x7f0b0077;
        public static final int dialog_pic_select_method = 0x7f0b0082;
        public static final int fragment_clone_failed = 0x7f0b0099;
        public static final int fragment_media_file_pick = 0x7f0b00a1;
        public static final int fragment_media_file_preview = 0x7f0b00a2;
        public static final int fragment_save_clone_voice = 0x7f0b00a8;
        public static final int fragment_voice_clone_intro = 0x7f0b00af;
        public static final int fragment_voice_cloning = 0x7f0b00b0;
        public static final int fragment_voice_sample_preview = 0x7f0b00b1;
        public static final int fragment_voice_sample_record = 0x7f0b00b2;
        public static final int item_my_voices = 0x7f0b00fa;
        public static final int item_voice_avatar_add = 0x7f0b0119;
        public static final int item_voice_avatar_custom = 0x7f0b011a;
        public static final int item_voice_avatar_default_voice = 0x7f0b011b;
        public static final int item_voice_demo = 0x7f0b011f;
        public static final int item_voice_sample_record_lang = 0x7f0b0124;
        public static final int layout_sample_text_tv = 0x7f0b0135;
        public static final int view_my_voices_more_menu = 0x7f0b01bb;
        public static final int view_voice_sample_lang_select = 0x7f0b01c5;
    }

    public static final class raw {
        private raw() {
        }

        public static final int cloning = 0x7f100000;
    }

    public static final class string {
        private string() {
        }

        public static final int str_a11y_add_voice_avatar = 0x7f1102a6;
        public static final int str_a11y_custom_voice_avatar = 0x7f1102ce;
        public static final int str_a11y_default_voice_avatar_number = 0x7f1102d1;
        public static final int str_a11y_delete_custom_voice_avatar = 0x7f1102d2;
        public static final int str_a11y_language_selector_collapsed = 0x7f1102e3;
        public static final int str_a11y_language_selector_expanded = 0x7f1102e4;
        public static final int str_a11y_pause_audio = 0x7f1102fb;
        public static final int str_a11y_pause_voice_sample = 0x7f1102fc;
        public static final int str_a11y_play_audio = 0x7f1102ff;
        public static final int str_a11y_play_voice_sample = 0x7f110300;
        public static final int str_a11y_recording_countdown = 0x7f11030e;
        public static final int str_a11y_stop_recording = 0x7f110323;
        public static final int str_a11y_voice_sample_number = 0x7f11032c;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] LanguageSelectView = {0x7f0303da, 0x7f0305dc};
        public static final int LanguageSelectView_langText = 0;
        public static final int LanguageSelectView_showArrow = 1;
        public static final int[] RecordButton = {0x7f030573, 0x7f030574, 0x7f030575, 0x7f030576, 0x7f030577, 0x7f030578, 0x7f030579, 0x7f03057a, 0x7f03057b};
        public static final int RecordButton_rb_countdown_bg_color = 0;
        public static final int RecordButton_rb_inner_color = 1;
        public static final int RecordButton_rb_inner_padding = 2;
        public static final int RecordButton_rb_recording_corner_radius = 3;
        public static final int RecordButton_rb_recording_square_size = 4;
        public static final int RecordButton_rb_ring_color = 5;
        public static final int RecordButton_rb_ring_width = 6;
        public static final int RecordButton_rb_text_color = 7;
        public static final int RecordButton_rb_text_size = 8;
        public static final int[] StepProgressBar = {0x7f030027, 0x7f030288, 0x7f030297, 0x7f03039a, 0x7f030666, 0x7f030667};
        public static final int StepProgressBar_activeColor = 0;
        public static final int StepProgressBar_cornerRadius = 1;
        public static final int StepProgressBar_currentStep = 2;
        public static final int StepProgressBar_inactiveColor = 3;
        public static final int StepProgressBar_stepCount = 4;
        public static final int StepProgressBar_stepGap = 5;
    }
}
