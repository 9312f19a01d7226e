package com.synerel.list;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int isClickMenuAndClose = 2130903978;
        public static final int isEnableLeftMenu = 2130903980;
        public static final int isEnableSwipe = 2130903981;
        public static final int isOpenChoke = 2130903986;

        private attr() {
        }
    }

    public static final class id {
        public static final int layout_empty = 2131231600;
        public static final int ll_content = 2131231653;
        public static final int ll_slide = 2131231683;
        public static final int swipe_menu_layout = 2131232284;

        private id() {
        }
    }

    public static final class layout {
        public static final int layout_list_empty_or_error = 2131427634;
        public static final int layout_list_slide_delete = 2131427635;
        public static final int layout_list_slide_item = 2131427636;

        private layout() {
        }
    }

    public static final class styleable {
        public static final int[] SwipeMenuLayout = {2130903978, 2130903980, 2130903981, 2130903986
        };
        public static final int SwipeMenuLayout_isClickMenuAndClose = 0;
        public static final int SwipeMenuLayout_isEnableLeftMenu = 1;
        public static final int SwipeMenuLayout_isEnableSwipe = 2;
        public static final int SwipeMenuLayout_isOpenChoke = 3;

        private styleable() {
        }
    }
}
