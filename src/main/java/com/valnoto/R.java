package com.valnoto;

/**
 * Unchangeable Auto-generated class
 *
 * This should not be changed by developers. It is used by compiler to keep the
 * reference to animations, drawable's etc which are used throughout the
 * application.
 */
public final class R {

    private R() {
    }

    /**
     * Stores integer resource values
     *
     */
    public static final class integer {
        public static int react_native_dev_server_port = 0x7f090042;

        private integer() {
        }
    }

    /**
     * Stores string values
     *
     */
    public static final class string {
        public static int app_name = 0x7f10001d;
        public static int react_native_dev_server_ip = 0x7f1000ca;

        private string() {
        }
    }

    /**
     * Stores draw-able's reference values to match their actual name
     *
     */
    public static final class drawable {
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0700d7;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0700d8;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0700d9;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0700da;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0700db;
        public static int rn_edit_text_material = 0x7f0700ed;

        private drawable() {
        }
    }

    /**
     * Stores raw resource reference values
     *
     */
    public static final class raw {
        public static int keep = 0x7f0f0000;

        private raw() {
        }
    }

    /**
     * Stores mipmap (launcher icon) reference values
     *
     */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    /**
     * Stores style reference values
     *
     */
    public static final class style {
        public static int AppTheme = 0x7f11000d;

        private style() {
        }
    }
}
