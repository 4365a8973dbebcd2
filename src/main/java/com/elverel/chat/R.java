package com.elverel.chat;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_download = 0x7f040007;
        public static int ic_refresh = 0x7f040008;
        public static int ic_close = 0x7f040006;
    }

    public static final class xml {
        private xml() {
        }

        public static int provider_paths = 0x7f0c0000;
    }
}
