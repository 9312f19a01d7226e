package com.synerel.refresh;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int mcv_bGradient = 2130904255;
        public static final int mcv_circleColor = 2130904256;
        public static final int mcv_circleStrokeWidth = 2130904257;
        public static final int srlEnableLoadMore = 2130904609;
        public static final int srlEnableRefresh = 2130904616;

        private attr() {
        }
    }

    public static final class color {
        public static final int jj_color_65d758 = 2131034508;
        public static final int refresh_color_cdcdcd = 2131035467;
        public static final int refresh_color_material_header_bg = 2131035468;
        public static final int refresh_color_material_header_progress = 2131035469;

        private color() {
        }
    }

    public static final class id {
        public static final int emptyViewContainer = 2131231261;
        public static final int materialLoadingView = 2131231715;
        public static final int recyclerView = 2131232010;
        public static final int refreshLayout = 2131232014;

        private id() {
        }
    }

    public static final class layout {
        public static final int ui_layout_refresh_list = 2131427756;
        public static final int ui_material_loading_view = 2131427757;

        private layout() {
        }
    }

    public static final class styleable {
        public static final int MaterialCircleView_mcv_bGradient = 0;
        public static final int MaterialCircleView_mcv_circleColor = 1;
        public static final int MaterialCircleView_mcv_circleStrokeWidth = 2;
        public static final int[] MaterialCircleView = {2130904255, 2130904256, 2130904257
        };
        public static final int PageRefreshLayout_srlEnableLoadMore = 0;
        public static final int PageRefreshLayout_srlEnableRefresh = 1;
        public static final int[] PageRefreshLayout = {2130904609, 2130904616
        };

        private styleable() {
        }
    }
}
