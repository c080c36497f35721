package com.rallavex.film;

public final class R {
    private R() {}
    public static final class id {
        private id() {}
        public static int refresh = 2131362211;
        public static int recycler = 2131362210;
        public static int content = 2131361913;
        public static int pageInfo = 2131362181;
        public static int prevPage = 2131362203;
        public static int nextPage = 2131362154;
        public static int title = 2131362321;
        public static int catRow = 2131361891;
        public static int yearRow = 2131362357;
        public static int sortRow = 2131362256;
        public static int sourceRow = 2131362257;
        public static int poster = 2131362200;
        public static int meta = 2131362109;
        public static int tags = 2131362302;
        public static int aboutText = 2131361806;
        public static int playBtn = 2131362194;
        public static int epRow = 2131361962;
        public static int playerView = 2131362196;
        public static int titleView = 2131362323;
        public static int epName = 2131361961;
        public static int hintView = 2131362047;
        public static int prevBtn = 2131362202;
        public static int nextBtn = 2131362152;
        public static int backBtn = 2131361878;
        public static int epsBtn = 2131361963;
        public static int cover = 2131361919;
        public static int name = 2131362143;
        public static int score = 2131362224;
        public static int hits = 2131362050;
        public static int pager = 2131362182;
        public static int hotRow = 2131362054;
        public static int historyRow = 2131362049;
        public static int historyBtn = 2131362048;
        public static int goBtn = 2131362039;
        public static int clearBtn = 2131361904;
        public static int searchBtn = 2131362231;
        public static int tab_home = 2131362286;
        public static int tab_rank = 2131362288;
        public static int tab_mine = 2131362287;
        public static int adMask = 2131361861;
        public static int adMaskBtn = 2131361862;
        public static int playPauseBtn = 2131362195;
        public static int speedBtn = 2131362260;
        public static int topBar = 2131362327;
        public static int bottomBar = 2131361885;
        public static int centerBar = 2131361893;
        public static int rankNo = 2131362207;
        public static int autoNextBtn = 2131361877;
        public static int nextCountdown = 2131362153;
        public static int expandBtn = 2131362014;
        public static int statText = 2131362275;
        public static int favBtn = 2131362018;
        public static int bottomNav = 2131361886;
        public static int statusText = 2131362278;
        public static int input = 2131362063;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558429;
        public static int activity_detail = 2131558428;
        public static int activity_player = 2131558430;
        public static int activity_search = 2131558431;
        public static int fragment_home = 2131558458;
        public static int fragment_mine = 2131558459;
        public static int fragment_rank = 2131558460;
        public static int item_hot_card = 2131558461;
        public static int item_video = 2131558463;
        public static int item_rank = 2131558462;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
        public static int detail_title = 2131820584;
    }
    public static final class style {
        private style() {}
        public static int Theme_RallaVexFilm = 2131886742;
        public static int Theme_RallaVexFilm_Player = 2131886743;
    }
    public static final class color {
        private color() {}
        public static int bg = 2131099681;
        public static int panel = 2131100407;
        public static int brand = 2131099682;
        public static int brand2 = 2131099683;
        public static int text = 2131100428;
        public static int text2 = 2131100429;
        public static int nav_tint = 2131100403;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_vec = 2131230938;
        public static int ic_home = 2131230936;
        public static int ic_rank = 2131230947;
        public static int ic_me = 2131230942;
    }
    public static final class menu {
        private menu() {}
        public static int bottom_nav = 2131689472;
    }
}
