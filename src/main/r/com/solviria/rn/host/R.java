package com.solviria.rn.host;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int images_playblack = 2131165996;
        public static final int images_playlight = 2131165997;
        public static final int images_rn_logo_new = 2131165998;
        public static final int images_rn_logo_new_night = 2131165999;

        private drawable() {
        }
    }

    public static final class id {
        public static final int container = 2131231134;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_rn_container = 2131427378;
        public static final int dialog_rn_container = 2131427463;

        private layout() {
        }
    }

    public static final class style {
        public static final int BottomSheetDialogStyle = 2131886394;
        public static final int BottomSheetStyle = 2131886395;

        private style() {
        }
    }
}
