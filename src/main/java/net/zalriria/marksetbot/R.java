package net.zalriria.marksetbot;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int launcher_icon = 2131492865;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int android12splash = 2131165269;
        public static int background = 2131165272;
        public static int launch_background = 2131165323;
        public static int splash = 2131165367;

        private drawable() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131755286;
        public static int NormalTheme = 2131755306;

        private style() {
        }
    }
}
