package com.ixtatia.servicebmbs.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int splash_screen_margin=0x7f050000;
    }
    public static final class drawable {
        public static final int background_car=0x7f020000;
        public static final int close=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int mbicon=0x7f020003;
        public static final int merc_logo=0x7f020004;
        public static final int tagline=0x7f020005;
    }
    public static final class id {
        public static final int TheSplashLayout=0x7f070000;
        public static final int tagLine=0x7f070001;
    }
    public static final class layout {
        public static final int splash=0x7f030000;
    }
    public static final class string {
        public static final int alarm_reciever=0x7f060000;
        public static final int alarm_reset_timestamp=0x7f06000d;
        public static final int app_name=0x7f060001;
        public static final int cancel=0x7f060004;
        public static final int dial_error=0x7f060010;
        public static final int error=0x7f060003;
        public static final int gcm_account_missing=0x7f06000b;
        public static final int gcm_authentication_failed=0x7f06000a;
        public static final int gcm_error=0x7f060009;
        public static final int gcm_not_supported=0x7f06000c;
        public static final int media_error=0x7f060012;
        public static final int news=0x7f060007;
        public static final int no=0x7f060014;
        public static final int ok=0x7f060002;
        public static final int send_error=0x7f060011;
        public static final int service_request=0x7f060005;
        public static final int test_drive=0x7f060006;
        public static final int unexpected_error=0x7f06000e;
        public static final int upload_error=0x7f06000f;
        public static final int url=0x7f060008;
        public static final int yes=0x7f060013;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
