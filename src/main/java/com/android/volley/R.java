package com.android.volley;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 2131165625;
    }
    public static final class string {
        private string() {}

        public static final int app_name = 2131624035;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131689497;
    }
}
