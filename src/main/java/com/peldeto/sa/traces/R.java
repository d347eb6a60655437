package com.peldeto.sa.traces;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        /** Custom font to apply to text views */
        public static final int customFontTrace=0x7f010000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020074;
    }
    public static final class id {
        public static final int action_settings=0x7f0a011a;
        public static final int title_setting_item=0x7f0a00c3;
    }
    public static final class layout {
        public static final int layout_settings_single_trace_items=0x7f030025;
    }
    public static final class menu {
        public static final int log_test=0x7f0e0000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int authority_export_log_provider=0x7f070005;
        public static final int export_email_trace_body=0x7f070003;
        public static final int export_email_trace_subject=0x7f070002;
        public static final int export_trace=0x7f070001;
        public static final int missing_mail=0x7f070004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class styleable {
        /** The custom font to apply to this Text View */
        public static final int PeugeotCustomFontTrace_customFontTrace = 0;
        public static final int[] PeugeotCustomFontTrace = {
            0x7f010000
        };
    };
}
