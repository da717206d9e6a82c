package com.galritec.wlinuo2;

public final class R {
    public static final class string {
        private string() {}

        public static final int app_name = 2131427359;
    }

    private R() {}
}
