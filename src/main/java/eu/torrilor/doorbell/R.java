package eu.torrilor.doorbell;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131296256;
        public static int gcm_defaultSenderId = 2131296276;
        public static int google_api_key = 2131296277;
        public static int google_app_id = 2131296278;
        public static int google_crash_reporting_api_key = 2131296279;
        public static int google_storage_bucket = 2131296280;
        public static int project_id = 2131296281;
    }
}
