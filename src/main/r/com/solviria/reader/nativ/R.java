package com.solviria.reader.nativ;

public final class R {

    private R() {
    }

    public static final class id {
        public static final int search_button = 2131232148;
        public static final int search_go_btn = 2131232156;
        public static final int search_close_btn = 2131232152;
        public static final int search_mag_icon = 2131232158;
        public static final int search_voice_btn = 2131232165;
        public static final int item = 2131231449;
        public static final int vw_root = 2131232775;
        public static final int ll_header = 2131231665;
        public static final int tv_header_left = 2131232560;
        public static final int tv_header_middle = 2131232561;
        public static final int tv_header_right = 2131232562;
        public static final int vw_navigation_bar = 2131232774;
        public static final int vw_top_divider = 2131232777;
        public static final int vw_status_bar = 2131232776;

        public static final int text_render_container = 2131232350;
        public static final int content_text_view = 2131231144;

        public static final int cursor_left = 2131231170;
        public static final int cursor_right = 2131231171;

        private id() {
        }
    }

    public static final class color {
        public static final int btn_bg_press_2 = 2131034160;
        public static final int background = 2131034145;
        public static final int divider = 2131034500;

        private color() {
        }
    }

    public static final class drawable{
        public static final int ic_book_translation_loading = 2131165607;
        public static final int ic_book_translation_retry = 2131165608;
        private drawable(){
        }
    }

    public static final class layout{
        public static final int native_view_book_page = 2131427700;
        private layout(){
        }
    }

    public static final class string {

        public static final int text_too_long_qr_error = 2131822220;
        public static final int data_loading = 2131820659;
        public static final int upload_book_success = 2131822283;
        public static final int sync_book_progress_success = 2131822208;
        public static final int keep_swipe_tip = 2131820815;

        public static final int show = 2131821192;
        public static final int hide_when_status_bar_show = 2131820798;
        public static final int hide = 2131820796;
        public static final int help = 2131820795;
        public static final int unsupport_archivefile_entry = 2131822282;


        public static final int copy_complete = 2131820655;

        public static final int error_image_url_empty = 2131820751;

        public static final int error_decode_bitmap = 2131820749;
        public static final int chapter_list_empty = 2131820629;
        public static final int no_books_dir = 2131820958;
        public static final int no_prev_page = 2131820960;
        public static final int no_next_page = 2131820959;
        public static final int share_selected_source = 2131821191;
        public static final int share = 2131821190;

        private string() {
        }
    }
}
