package com.ralravex.smartviewpager;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static final int lh_indicator_mode = 0x7f030437;
        public static final int lh_indicator_radius = 0x7f030438;
        public static final int lh_indicator_scrollWithViewPager2 = 0x7f030439;
        public static final int lh_indicator_selectColor = 0x7f03043a;
        public static final int lh_indicator_space = 0x7f03043b;
        public static final int lh_indicator_strokeWidth = 0x7f03043c;
        public static final int lh_indicator_unselectColor = 0x7f03043d;
        public static final int line_indicator_scrollWithViewPager2 = 0x7f030444;
        public static final int line_indicator_selectColor = 0x7f030445;
        public static final int line_indicator_space = 0x7f030446;
        public static final int line_indicator_unselectColor = 0x7f030447;
    }
    public static final class color {
        private color() {}
        public static final int default_indicator_selcolor = 0x7f050157;
        public static final int default_indicator_unselcolor = 0x7f050158;
        public static final int default_indicator_unselcolor_line = 0x7f050159;
    }
    public static final class dimen {
        private dimen() {}
        public static final int default_bottom_margin = 0x7f0600b4;
        public static final int default_bottom_margin_line = 0x7f0600b5;
        public static final int default_line_indicator_height = 0x7f0600b6;
        public static final int default_radius = 0x7f0600b7;
        public static final int default_space = 0x7f0600b8;
        public static final int default_space_line = 0x7f0600b9;
        public static final int default_stroke_width = 0x7f0600ba;
    }
    public static final class id {
        private id() {}
        public static final int fill = 0x7f080241;
        public static final int stroke = 0x7f080613;
    }
    public static final class styleable {
        private styleable() {}
        public static final int[] CircleIndicator = { 0x7f030437, 0x7f030438, 0x7f030439, 0x7f03043a, 0x7f03043b, 0x7f03043c, 0x7f03043d };
        public static final int CircleIndicator_lh_indicator_mode = 0;
        public static final int CircleIndicator_lh_indicator_radius = 1;
        public static final int CircleIndicator_lh_indicator_scrollWithViewPager2 = 2;
        public static final int CircleIndicator_lh_indicator_selectColor = 3;
        public static final int CircleIndicator_lh_indicator_space = 4;
        public static final int CircleIndicator_lh_indicator_strokeWidth = 5;
        public static final int CircleIndicator_lh_indicator_unselectColor = 6;
        public static final int[] LineIndicator = { 0x7f030444, 0x7f030445, 0x7f030446, 0x7f030447 };
        public static final int LineIndicator_line_indicator_scrollWithViewPager2 = 0;
        public static final int LineIndicator_line_indicator_selectColor = 1;
        public static final int LineIndicator_line_indicator_space = 2;
        public static final int LineIndicator_line_indicator_unselectColor = 3;
    }
}
