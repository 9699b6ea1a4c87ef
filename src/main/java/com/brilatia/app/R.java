package com.brilatia.app;

public final class R {

    public static final class color {
        public static final int teal = 0x7f060001;
        public static final int fond = 0x7f060000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int share_label = 0x7f040001;
    }

    public static final class drawable {
        public static final int banner = 0x7f020000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class style {
        public static final int Lestha = 0x7f050000;
    }

    public static final class attr {
    }
}
