package com.fenratix.shell;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int launcher_name = 0x7f020001;
        public static int app_name = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int golden_engine = 0x7f010000;
    }

    public static final class style {
        private style() {}
        public static int FenraTix = 0x7f030000;
    }
}
