package com.welreno.unity.androidutils;

public final class R {
        private R() {}

    public static final class string {
        public static final int app_name = 2131361797;
        private string() {}
    }
}
