package com.zenvivo.customSynthesize.library;

public final class R {

    private R() {
    }

    public static final class mipmap {
        private mipmap() {

        }

        public static final int ic_cus_launcher = 0x7f0e0000;
    }

    public static final class string {

        private string() {

        }

        public static final int hx_speech_synthesis = 0x7f1100ff;
        public static final int hx_status_connect_and_auth_success = 0x7f110100;
        public static final int hx_status_connect_fail = 0x7f110101;
        public static final int hx_status_data_receiver_fail = 0x7f110102;
        public static final int hx_status_data_send_fail = 0x7f110103;
        public static final int hx_status_network_disable = 0x7f110104;
        public static final int hx_status_server_connecting = 0x7f110105;
    }
}
