/*
 * Collects fixed identifier strings under readable constant names for developer switches, debug
 * and output options, slideshow behaviour and optional features. The class holds only these public
 * constants and defines no behaviour, so referring to a setting by constant name keeps its literal
 * in one place.
 */
package org.renvaren.app.lib.common.utils;

public class Keys {
        /**
         * Every value in this class is distinct, so no two constants name the same identifier.
         */
        public static final String DEVELOPER = "A4E9-93BB-17AE-08FE";
        public static final String OUTPUT_DECRYPTED_APPDEF = "E73F-10E7-41C6-96F2";
        public static final String OUTPUT_LEAVE_PROPERTIES = "BD51-5D10-49B2-B2BE";
        public static final String DEBUG_WEB = "D03B-4851-BF1E-6DEE";
        public static final String WARN_MISSING_THUMBNAIL = "EB13-CED0-4F4D-912F";
        public static final String PRESENTATION_MODE = "2427-4C4B-4CBA-AEC6";
        public static final String SLIDESHOW_LEAVE_FILES = "B4B2-FA48-4FB3-9C6D";
        public static final String SLIDESHOW_VERBOSE = "5D89-EA1B-4EB2-AFD3";
        public static final String SLIDESHOW_SAVE_TEMPS = "165F-9866-46BA-98A0";
        public static final String EXE_DLG_SHOW_CMD = "4DEA-73B2-4AF6-BAB5";
        public static final String PWA_DEVELOPER = "2513-6646-4780-8E57";
        public static final String AENEAS_DEVELOPER = "2402-4537-40F6-BFF6";
        public static final String GOSPEL_FILMS_TIMERS = "B9C6-5871-41A9-A68E";
        public static final String OUTPUT_DICTIONARY_HTML = "E825-86B4-4A9C-BE55";
        public static final String DOCUMENTS_FEATURE = "A89A-CD23-5B9C-3E4A";
        public static final String FEEDS_FEATURE = "B159-B722-0A07-8CCC";
        public static final String CONTENTS_TO_IMAGE_FEATURE = "AA76-0743-C295-DB11";
}
