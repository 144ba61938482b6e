package rs.corelibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int browse = 0x7f050001;

        public static final int custom_nfc = 0x7f050007;

        public static final int ic_launcher = 0x7f050010;
    }

    public static final class id {
        private id() {}

        public static final int ed_filename = 0x7f060013;

        public static final int lv_folders = 0x7f060032;

        public static final int pb_wait = 0x7f060043;

        public static final int progressBar1 = 0x7f060044;
    }

    public static final class layout {
        private layout() {}

        public static final int file_browser = 0x7f080003;

        public static final int main = 0x7f080006;

        public static final int nfc_reader_dialog = 0x7f080007;

        public static final int nfc_reading = 0x7f080008;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0b0005;

        public static final int extensions = 0x7f0b0015;

        public static final int printer_driver = 0x7f0b002f;

        public static final int reading_nfc = 0x7f0b0033;

        public static final int reload = 0x7f0b0034;

        public static final int waiting_nfc = 0x7f0b0048;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f0c0000;

        public static final int AppTheme = 0x7f0c0001;
    }
}
