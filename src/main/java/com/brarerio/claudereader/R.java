package com.brarerio.claudereader;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int drawer_in = 2130771968;
        public static int drawer_out = 2130771969;
        public static int fade_quick_out = 2130771970;
        public static int menu_in = 2130771971;
        public static int menu_out = 2130771972;
        public static int sheet_in = 2130771973;
        public static int sheet_out = 2130771974;
        public static int side_in = 2130771975;
        public static int side_out = 2130771976;
    }

    public static final class color {
        private color() {
        }

        public static int accent = 2130903040;
        public static int accent_ripple = 2130903041;
        public static int accent_wash = 2130903042;
        public static int accent_wash_edge = 2130903043;
        public static int bar = 2130903046;
        public static int bar_icon = 2130903047;
        public static int button = 2130903048;
        public static int button_edge = 2130903049;
        public static int button_icon = 2130903050;
        public static int field = 2130903064;
        public static int field_edge = 2130903065;
        public static int fill_button = 2130903066;
        public static int fill_text = 2130903067;
        public static int icon_background = 2130903068;
        public static int ink = 2130903069;
        public static int line = 2130903070;
        public static int logo = 2130903071;
        public static int logo_text = 2130903072;
        public static int muted = 2130903073;
        public static int on_bar = 2130903076;
        public static int page = 2130903077;
        public static int panel = 2130903078;
        public static int reply_hint = 2130903079;
        public static int reply_icon = 2130903080;
        public static int reply_text = 2130903081;
        public static int session_text = 2130903082;
        public static int stripe = 2130903083;
        public static int surface = 2130903084;
        public static int switch_on = 2130903085;
        public static int talk = 2130903086;
        public static int talk_icon = 2130903087;
        public static int title_text = 2130903088;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int stripe = 2130968598;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int btn_filled = 2131034112;
        public static int btn_outline = 2131034113;
        public static int btn_round = 2131034114;
        public static int card_missed = 2131034115;
        public static int field_pill = 2131034135;
        public static int ic_add = 2131034138;
        public static int ic_all = 2131034139;
        public static int ic_archive = 2131034140;
        public static int ic_away = 2131034141;
        public static int ic_back = 2131034142;
        public static int ic_bars_1 = 2131034143;
        public static int ic_bars_2 = 2131034144;
        public static int ic_bars_3 = 2131034145;
        public static int ic_bars_moving = 2131034146;
        public static int ic_bars_paused = 2131034147;
        public static int ic_block = 2131034148;
        public static int ic_bulb = 2131034149;
        public static int ic_camera = 2131034156;
        public static int ic_cancel = 2131034157;
        public static int ic_chat = 2131034158;
        public static int ic_chat_max = 2131034159;
        public static int ic_chat_min = 2131034160;
        public static int ic_check_circle = 2131034161;
        public static int ic_checklist = 2131034162;
        public static int ic_chevron_down = 2131034163;
        public static int ic_chevron_right = 2131034164;
        public static int ic_chevron_up = 2131034165;
        public static int ic_chip = 2131034166;
        public static int ic_circle = 2131034167;
        public static int ic_clock = 2131034168;
        public static int ic_close = 2131034169;
        public static int ic_compare = 2131034170;
        public static int ic_copy = 2131034171;
        public static int ic_critique = 2131034172;
        public static int ic_delete = 2131034173;
        public static int ic_desktop = 2131034174;
        public static int ic_drag = 2131034175;
        public static int ic_edit = 2131034176;
        public static int ic_edit_note = 2131034177;
        public static int ic_expand = 2131034178;
        public static int ic_fast_forward = 2131034179;
        public static int ic_file = 2131034180;
        public static int ic_folder = 2131034181;
        public static int ic_gauge = 2131034182;
        public static int ic_gem = 2131034183;
        public static int ic_help = 2131034184;
        public static int ic_image = 2131034185;
        public static int ic_info = 2131034186;
        public static int ic_launcher_foreground = 2131034187;
        public static int ic_lock = 2131034188;
        public static int ic_mic = 2131034189;
        public static int ic_minimize = 2131034190;
        public static int ic_more = 2131034191;
        public static int ic_more_horiz = 2131034192;
        public static int ic_muted = 2131034193;
        public static int ic_newest = 2131034194;
        public static int ic_open = 2131034195;
        public static int ic_pause = 2131034196;
        public static int ic_people = 2131034197;
        public static int ic_phone_small = 2131034198;
        public static int ic_pin = 2131034199;
        public static int ic_play = 2131034200;
        public static int ic_power = 2131034201;
        public static int ic_quote = 2131034202;
        public static int ic_repeat = 2131034203;
        public static int ic_reply = 2131034204;
        public static int ic_retry = 2131034205;
        public static int ic_robot = 2131034206;
        public static int ic_search = 2131034207;
        public static int ic_send = 2131034208;
        public static int ic_settings = 2131034209;
        public static int ic_share = 2131034210;
        public static int ic_shield = 2131034211;
        public static int ic_skip = 2131034212;
        public static int ic_speaker = 2131034213;
        public static int ic_stop = 2131034214;
        public static int ic_sun = 2131034215;
        public static int ic_swap = 2131034216;
        public static int ic_sweep = 2131034217;
        public static int ic_talking_head = 2131034218;
        public static int ic_terminal = 2131034219;
        public static int ic_thumb_up = 2131034220;
        public static int ic_thumb_up_outline = 2131034221;
        public static int ic_tune = 2131034222;
        public static int ic_volume = 2131034223;
        public static int side_btn = 2131034237;
        public static int side_logo = 2131034238;
    }

    public static final class id {
        private id() {
        }

        public static int attach = 2131099689;
        public static int attachRow = 2131099690;
        public static int attachScroll = 2131099691;
        public static int autoStart = 2131099693;
        public static int backupNote = 2131099694;
        public static int backupStatus = 2131099695;
        public static int battery = 2131099696;
        public static int bubble = 2131099698;
        public static int catchUp = 2131099699;
        public static int chat = 2131099700;
        public static int chatEmpty = 2131099701;
        public static int crewSelect = 2131099703;
        public static int darkMode = 2131099705;
        public static int ding = 2131099707;
        public static int dingSound = 2131099708;
        public static int dingSoundName = 2131099709;
        public static int dingSoundTry = 2131099710;
        public static int finishedAlert = 2131099712;
        public static int handsFree = 2131099714;
        public static int key = 2131099721;
        public static int last3 = 2131099722;
        public static int maintenance = 2131099726;
        public static int mic = 2131099727;
        public static int missedBox = 2131099728;
        public static int missedText = 2131099729;
        public static int mute = 2131099730;
        public static int overlay = 2131099736;
        public static int pause = 2131099737;
        public static int pcPermissions = 2131099738;
        public static int pcReadNow = 2131099739;
        public static int pcTalkNow = 2131099740;
        public static int pictureRoom = 2131099741;
        public static int pictureRoomNote = 2131099742;
        public static int preview = 2131099743;
        public static int refresh = 2131099744;
        public static int replyKey = 2131099745;
        public static int replyText = 2131099746;
        public static int restoreBackup = 2131099747;
        public static int retention = 2131099748;
        public static int save = 2131099751;
        public static int sayWho = 2131099752;
        public static int send = 2131099753;
        public static int session = 2131099754;
        public static int sideMinimize = 2131099755;
        public static int sideMore = 2131099756;
        public static int sideViews = 2131099757;
        public static int skip = 2131099758;
        public static int skipMissed = 2131099759;
        public static int solDingSound = 2131099760;
        public static int solDingSoundName = 2131099761;
        public static int solDingSoundTry = 2131099762;
        public static int solPreview = 2131099763;
        public static int solVoice = 2131099764;
        public static int speed = 2131099765;
        public static int speedLabel = 2131099766;
        public static int status = 2131099768;
        public static int tabMoveDown = 2131099769;
        public static int tabMoveUp = 2131099770;
        public static int url = 2131099788;
        public static int vibrate = 2131099789;
        public static int voice = 2131099792;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131230720;
        public static int activity_settings = 2131230721;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131427329;
        public static int relay_default_url = 2131427356;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131492864;
        public static int BarButton = 2131492865;
        public static int BarButton_Side = 2131492866;
        public static int BelowTabsAnim = 2131492867;
        public static int DrawerAnim = 2131492868;
        public static int MenuAnim = 2131492869;
        public static int PillButton = 2131492870;
        public static int PillButton_Filled = 2131492871;
        public static int PillButton_Outline = 2131492872;
        public static int SheetAnim = 2131492873;
        public static int SideDrawerAnim = 2131492874;
        public static int ThemeBase = 2131492880;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131623936;
    }
}
