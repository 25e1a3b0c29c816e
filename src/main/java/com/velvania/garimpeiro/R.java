package com.velvania.garimpeiro;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_app_logo = 2130968576;
        public static int ic_launcher = 2130968583;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131230721;

        private string() {
        }
    }

    public static final class xml {
        public static int arquivos = 2131427328;
        public static int backup_rules = 2131427329;
        public static int data_extraction_rules = 2131427330;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_DigitXMobile = 2131296264;

        private style() {
        }
    }
}
