package ee.solvenex.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2130968582;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131230723;
        public static int best = 2131230724;
        public static int debug_off = 2131230734;
        public static int debug_on = 2131230735;
        public static int disabled = 2131230738;
        public static int down = 2131230739;
        public static int duration_seconds = 2131230741;
        public static int dynamic_background = 2131230742;
        public static int empty_scores = 2131230743;
        public static int enabled = 2131230744;
        public static int eye_style = 2131230745;
        public static int find_position = 2131230746;
        public static int follow_debug = 2131230747;
        public static int follow_orientation = 2131230748;
        public static int game_mode = 2131230749;
        public static int get_ready = 2131230750;
        public static int go = 2131230751;
        public static int instruction_balance = 2131230754;
        public static int instruction_follow = 2131230755;
        public static int instruction_steady = 2131230756;
        public static int interrupted = 2131230757;
        public static int invalid_reading = 2131230758;
        public static int language = 2131230759;
        public static int leaderboard = 2131230760;
        public static int left = 2131230761;
        public static int linear_failed = 2131230762;
        public static int live_movement = 2131230763;
        public static int mode_balance = 2131230830;
        public static int mode_follow = 2131230831;
        public static int mode_steady = 2131230832;
        public static int name_hint = 2131230833;
        public static int next_player = 2131230835;
        public static int no = 2131230836;
        public static int no_gyro = 2131230837;
        public static int no_measurements = 2131230838;
        public static int on_target = 2131230840;
        public static int orientation_stopped = 2131230841;
        public static int orientation_unavailable = 2131230842;
        public static int personal_best = 2131230843;
        public static int personal_improvement = 2131230844;
        public static int player_name = 2131230845;
        public static int player_placeholder = 2131230846;
        public static int reaction_control = 2131230849;
        public static int reaction_holding = 2131230850;
        public static int reaction_perfect = 2131230851;
        public static int reaction_royalty = 2131230852;
        public static int reaction_shaken = 2131230853;
        public static int reaction_wobbly = 2131230854;
        public static int recent_attempts = 2131230855;
        public static int right = 2131230856;
        public static int seconds_left = 2131230857;
        public static int sensors_both = 2131230859;
        public static int sensors_gyro = 2131230860;
        public static int sensors_not_ready = 2131230861;
        public static int sensors_stopped = 2131230862;
        public static int start = 2131230864;
        public static int steady_streak = 2131230869;
        public static int target_streak = 2131230872;
        public static int theme_classic = 2131230874;
        public static int theme_dragon = 2131230875;
        public static int theme_monster = 2131230876;
        public static int theme_robot = 2131230877;
        public static int theme_snake = 2131230878;
        public static int tilt_arrow = 2131230879;
        public static int timer_follow = 2131230880;
        public static int toggle_debug = 2131230881;
        public static int try_again = 2131230884;
        public static int tuning = 2131230885;
        public static int up = 2131230886;
        public static int working_gyro = 2131230887;
        public static int yes = 2131230888;
        public static int your_score = 2131230889;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SolveNex = 2131296265;

        private style() {
        }
    }
}
