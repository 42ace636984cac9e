package com.alvobex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7F020004;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7F040006;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F080000;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7F0C0000;
        public static int network_security_config = 0x7F0C0001;
        private xml() {}
    }
}
