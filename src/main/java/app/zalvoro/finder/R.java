package app.zalvoro.finder;

public final class R {
    private R() {}

    public static final class color {
        public static int ink = 0x7f020004;
        public static int paper = 0x7f020007;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class style {
        public static int Theme_ZalvoRo = 0x7f0b000a;
        private style() {}
    }
}
