package com.elvetro.offerwall;

public final class R {
    public static final class drawable {
        public static final int myprogress=0x7f020020;
        public static final int progress_circle=0x7f020021;
    }
    public static final class string {
        public static final int offerwall_accept_fail=0x7f040001;
        public static final int offerwall_accept_hint=0x7f040002;
        public static final int offerwall_accept_success=0x7f040000;
    }
}
