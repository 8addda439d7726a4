package com.selravia.c7sdk;

public final class R {
    public static final class styleable {
        public static final int[] FocusImageView = new int[]{2130903164, 2130903165, 2130903166};
        public static final int FocusImageView_focus_fail_id = 0;
        public static final int FocusImageView_focus_focusing_id = 1;
        public static final int FocusImageView_focus_success_id = 2;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131689476;
        public static final int AppTheme = 2131689478;
    }

    public static final class string {
        public static final int app_name = 2131623969;
    }

    public static final class layout {
        public static final int activity_main = 2131361841;
    }

    public static final class id {
        public static final int addr = 2131230742;
        public static final int addrV = 2131230743;
        public static final int btn_start = 2131230785;
        public static final int open_close_camera = 2131231055;
        public static final int port = 2131231076;
        public static final int record__video = 2131231119;
        public static final int sv_video_area = 2131231228;
        public static final int tv_iaudio = 2131231339;
        public static final int tv_oaudio = 2131231367;
        public static final int tv_talk = 2131231419;
        public static final int tv_video = 2131231434;
        public static final int upliad__video = 2131231468;
    }

    public static final class drawable {
        public static final int ic_launcher = 2131165328;
    }

    public static final class attr {
        public static final int focus_fail_id = 2130903164;
        public static final int focus_focusing_id = 2130903165;
        public static final int focus_success_id = 2130903166;
    }

    public static final class anim {
        public static final int focusview_show = 2130771985;
    }
}
