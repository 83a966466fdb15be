package org.ra2.engine;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules         = 0x7f050000;
        public static int data_extraction_rules = 0x7f050001;
        public static int shortcuts            = 0x7f050002;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f040000;
    }

    public static final class string {
        private string() {}
        public static int app_name             = 0x7f030000;
        public static int shortcut_import_short = 0x7f030012;
        public static int shortcut_import_long  = 0x7f030011;
        public static int setup_title          = 0x7f03000f;
        public static int setup_intro          = 0x7f030008;
        public static int setup_how            = 0x7f030005;
        public static int setup_start          = 0x7f03000e;
        public static int setup_exit           = 0x7f030002;
        public static int setup_missing_required = 0x7f03000a;
        public static int setup_missing_optional = 0x7f030009;
        public static int setup_copying        = 0x7f030001;
        public static int setup_title_ready    = 0x7f030010;
        public static int setup_ready          = 0x7f03000c;
        public static int setup_import         = 0x7f030006;
        public static int setup_failed         = 0x7f030003;
        public static int setup_imported       = 0x7f030007;
        public static int setup_no_files       = 0x7f03000b;
        public static int setup_folder         = 0x7f030004;
        public static int setup_reimport_note  = 0x7f03000d;
    }

    public static final class color {
        private color() {}
        public static int colorAccent     = 0x7f010000;
        public static int colorPrimary    = 0x7f010001;
        public static int colorPrimaryDark = 0x7f010002;
    }
}
