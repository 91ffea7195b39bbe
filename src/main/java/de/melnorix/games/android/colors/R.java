package de.melnorix.games.android.colors;

public final class R {
    public static final class action {
        public static final int always = 0x7f0a0003;
        public static final int day = 0x7f0a0000;
        public static final int help = 0x7f0a0006;
        public static final int month = 0x7f0a0002;
        public static final int new_game = 0x7f0a0005;
        public static final int recommend = 0x7f0a0007;
        public static final int showscores = 0x7f0a0008;
        public static final int synchronze = 0x7f0a0004;
        public static final int week = 0x7f0a0001;
    }
    public static final class anim {
        public static final int emerge = 0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int actual_score_background = 0x7f020000;
        public static final int blank = 0x7f020001;
        public static final int blue = 0x7f020002;
        public static final int cyan = 0x7f020003;
        public static final int empty = 0x7f020004;
        public static final int for_all = 0x7f020005;
        public static final int green = 0x7f020006;
        public static final int ic_menu_allfriends = 0x7f020007;
        public static final int icon = 0x7f020008;
        public static final int magenta = 0x7f020009;
        public static final int red = 0x7f02000a;
        public static final int yellow = 0x7f02000b;
    }
    public static final class id {
        public static final int adView = 0x7f090001;
        public static final int gameField = 0x7f09000c;
        public static final int grb_toast = 0x7f09000a;
        public static final int help = 0x7f090011;
        public static final int highscoreAd = 0x7f090002;
        public static final int highscore_list_additional = 0x7f090009;
        public static final int highscore_list_date = 0x7f090007;
        public static final int highscore_list_name = 0x7f090008;
        public static final int highscore_list_points = 0x7f090006;
        public static final int highscore_list_position = 0x7f090005;
        public static final int higscore_actual_score = 0x7f090000;
        public static final int mainAd = 0x7f09000b;
        public static final int ranking_list_additional = 0x7f090010;
        public static final int ranking_list_name = 0x7f09000f;
        public static final int ranking_list_position = 0x7f09000e;
        public static final int ranking_view = 0x7f09000d;
        public static final int regular_highscore_view = 0x7f090004;
        public static final int username_edit = 0x7f090003;
    }
    public static final class layout {
        public static final int actual_score_entry = 0x7f030000;
        public static final int ads = 0x7f030001;
        public static final int highscore = 0x7f030002;
        public static final int highscore_entry_dialog = 0x7f030003;
        public static final int highscore_list_entry = 0x7f030004;
        public static final int korean_game_board = 0x7f030005;
        public static final int main = 0x7f030006;
        public static final int ranking_entry = 0x7f030007;
    }
    public static final class menu {
        public static final int global_higscore_menu = 0x7f080000;
        public static final int menu = 0x7f080001;
    }
    public static final class raw {
        public static final int help = 0x7f050000;
    }
    public static final class string {
        public static final int actualScoreListEntry = 0x7f06000e;
        public static final int always = 0x7f060018;
        public static final int colorsTitle = 0x7f060000;
        public static final int doSaveHighscoreQuestion = 0x7f06000f;
        public static final int game_over = 0x7f06000c;
        public static final int help = 0x7f060005;
        public static final int helpTitle = 0x7f060001;
        public static final int highscoreLabel = 0x7f060010;
        public static final int highscoreListTitle = 0x7f06000d;
        public static final int highscoreTitle = 0x7f060002;
        public static final int name = 0x7f060011;
        public static final int new_game = 0x7f060003;
        public static final int paused = 0x7f06000a;
        public static final int paused2 = 0x7f06000b;
        public static final int quit = 0x7f060004;
        public static final int recommend = 0x7f060006;
        public static final int recommendation_body = 0x7f060008;
        public static final int recommendation_subject = 0x7f060007;
        public static final int scoreLabel = 0x7f060009;
        public static final int showscores = 0x7f060012;
        public static final int synchronize = 0x7f060014;
        public static final int this_month = 0x7f060017;
        public static final int this_week = 0x7f060016;
        public static final int today = 0x7f060015;
        public static final int welcome = 0x7f060013;
    }
    public static final class style {
        public static final int Heading = 0x7f070001;
        public static final int HighscoreActual = 0x7f070002;
        public static final int HighscoreLabelMiddle = 0x7f070004;
        public static final int HighscoreLabelSmall = 0x7f070003;
        public static final int ScoreLabel = 0x7f070000;
    }
}
