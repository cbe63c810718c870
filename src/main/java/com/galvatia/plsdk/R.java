package com.galvatia.plsdk;

public final class R {
    private R() {}

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165262;
        public static int activity_vertical_margin = 2131165263;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_action_accept = 2131230868;
        public static int ic_action_back_arrow = 2131230869;
        public static int ic_action_cancel = 2131230870;
        public static int ic_action_close = 2131230871;
        public static int ic_action_next_item = 2131230872;
        public static int ic_action_previous_item = 2131230873;

        private drawable() {}
    }

    public static final class id {
        public static int pl_ProgressBar = 2131362164;
        public static int pl_ProgressView = 2131362165;
        public static int pl_btnAccept = 2131362166;
        public static int pl_btnBack = 2131362167;
        public static int pl_btnCancel = 2131362168;
        public static int pl_btnForward = 2131362169;
        public static int pl_title = 2131362170;
        public static int rlFooter = 2131362180;
        public static int rlHeader = 2131362181;
        public static int webViewPlaceholder = 2131362263;

        private id() {}
    }

    public static final class layout {
        public static int activity_rewards_center = 2131558429;

        private layout() {}
    }

    public static final class string {
        public static int action_settings = 2131820578;
        public static int app_name = 2131820587;
        public static int title_activity_rewards_center = 2131820787;
        public static int txt_Exit = 2131820789;
        public static int txt_Home = 2131820790;

        private string() {}
    }

    public static final class style {
        public static int AppBaseTheme = 2131886085;
        public static int AppTheme = 2131886086;

        private style() {}
    }
}
