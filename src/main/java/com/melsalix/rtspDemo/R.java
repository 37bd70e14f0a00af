package com.melsalix.rtspDemo;

public final class R {

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099726;
        public static final int activity_vertical_margin = 2131099727;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2131165343;

        private drawable() {
        }
    }

    public static final class id {
        public static final int LinearLayout1 = 2131230723;
        public static final int action_settings = 2131230777;
        public static final int button1 = 2131230888;
        public static final int button11 = 2131230889;
        public static final int button12 = 2131230890;
        public static final int button13 = 2131230891;
        public static final int button14 = 2131230892;
        public static final int button15 = 2131230893;
        public static final int button2 = 2131230894;
        public static final int button3 = 2131230895;
        public static final int button4 = 2131230896;
        public static final int button5 = 2131230897;
        public static final int button6 = 2131230898;
        public static final int menu_settings = 2131231200;
        public static final int spinner_server = 2131231335;
        public static final int tab1 = 2131231350;
        public static final int tab2 = 2131231351;
        public static final int textView0 = 2131231366;
        public static final int textView1 = 2131231367;
        public static final int textView2 = 2131231368;
        public static final int textView21 = 2131231369;
        public static final int textView22 = 2131231370;
        public static final int textView23 = 2131231371;
        public static final int textView24 = 2131231372;
        public static final int textView3 = 2131231373;
        public static final int textView31 = 2131231374;
        public static final int textView32 = 2131231375;
        public static final int textView33 = 2131231376;
        public static final int textView34 = 2131231377;
        public static final int textView4 = 2131231378;
        public static final int textView41 = 2131231379;
        public static final int textView42 = 2131231380;
        public static final int textView43 = 2131231381;
        public static final int textView44 = 2131231382;
        public static final int videoSurfaceView1 = 2131231436;
        public static final int videoView1 = 2131231437;
        public static final int videoView10 = 2131231438;
        public static final int videoView11 = 2131231439;
        public static final int videoView12 = 2131231440;
        public static final int videoView13 = 2131231441;
        public static final int videoView14 = 2131231442;
        public static final int videoView15 = 2131231443;
        public static final int videoView16 = 2131231444;
        public static final int videoView2 = 2131231445;
        public static final int videoView3 = 2131231446;
        public static final int videoView4 = 2131231447;
        public static final int videoView5 = 2131231448;
        public static final int videoView6 = 2131231449;
        public static final int videoView7 = 2131231450;
        public static final int videoView8 = 2131231451;
        public static final int videoView9 = 2131231452;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427360;
        public static final int activity_start = 2131427361;

        private layout() {
        }
    }

    public static final class menu {
        public static final int activity_main = 2131492864;
        public static final int start = 2131492869;

        private menu() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131623981;
        public static final int aievent_search = 2131624021;
        public static final int app_name = 2131624022;
        public static final int crash_toast_text = 2131624084;
        public static final int hello_world = 2131624119;
        public static final int menu_settings = 2131624333;
        public static final int tab1 = 2131624485;
        public static final int tab2 = 2131624486;
        public static final int title_activity_start = 2131624488;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131689477;
        public static final int AppTheme = 2131689478;

        private style() {
        }
    }

    private R() {
    }
}
