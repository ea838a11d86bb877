package com.seldaren.mobile.premiumtest;

public final class R {
	
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
        public static final int content_padding_normal=0x7f040002;
    }
    public static final class id {
        public static final int input=0x7f070000;
    }
    public static final class layout {
        public static final int editor=0x7f030000;
        public static final int multiline_editor=0x7f030001;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int OTCv8Theme=0x7f060000;
    }
}
