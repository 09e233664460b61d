package io.heirloom.fonts;

public final class R {

    public static final class attr {
        public static final int heirloomTypeface = 0x7f0100cc;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020124;
    }

    public static final class id {
        public static final int brandon_light = 0x7f0e001d;
        public static final int brandon_medium = 0x7f0e001e;
        public static final int brandon_regular = 0x7f0e001f;
        public static final int brandon_bold = 0x7f0e001c;
        public static final int none = 0x7f0e0010;
    }

    public static final class string {
        public static final int app_name = 0x7f0800c1;
    }

    public static final class styleable {
        public static final int[] FontableTextView = { 0x7f0100cc };
        public static final int FontableTextView_heirloomTypeface = 0;
    }

}
