package app.ralnonor.mobile;

public final class R {
  private R() {}

  public static final class bool { private bool() {}
    public static int zv_light_bars = 2131034118;
}

  public static final class color { private color() {}
    public static int ic_launcher_background = 2131099720;
    public static int zv_bg = 2131099757;
    public static int zv_danger = 2131099758;
    public static int zv_fg = 2131099759;
    public static int zv_line = 2131099760;
    public static int zv_muted = 2131099761;
    public static int zv_on_primary = 2131099762;
    public static int zv_primary = 2131099763;
    public static int zv_surface = 2131099764;
}

  public static final class drawable { private drawable() {}
    public static int ic_back = 2131230832;
    public static int ic_mark = 2131230839;
    public static int ic_shortcut_page = 2131230840;
    public static int ic_shortcut_search = 2131230841;
    public static int ic_shortcut_task = 2131230842;
    public static int ic_stat_ralnonor = 2131230843;
    public static int splash = 2131230859;
    public static int splash_icon = 2131230860;
    public static int zv_button = 2131230864;
    public static int zv_note = 2131230865;
}

  public static final class id { private id() {}
    public static int lock_unlock = 2131296380;
    public static int row_switch = 2131296400;
    public static int row_text = 2131296401;
    public static int row_title = 2131296402;
    public static int settings_back = 2131296418;
    public static int settings_list = 2131296419;
    public static int signin_body = 2131296424;
    public static int signin_button = 2131296425;
    public static int signin_hint = 2131296426;
    public static int signin_note = 2131296427;
    public static int signin_progress = 2131296428;
    public static int signin_server = 2131296429;
    public static int signin_title = 2131296430;
}

  public static final class layout { private layout() {}
    public static int activity_lock = 2131492892;
    public static int activity_main = 2131492893;
    public static int activity_settings = 2131492894;
    public static int activity_signin = 2131492895;
    public static int settings_row = 2131492913;
}

  public static final class mipmap { private mipmap() {}
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;
}

  public static final class plurals { private plurals() {}
    public static int notices_count = 2131623936;
    public static int share_skipped = 2131623937;
}

  public static final class raw { private raw() {}
    public static int ralnonor_native = 2131689473;
}

  public static final class string { private string() {}
    public static int action_open = 2131755035;
    public static int action_read = 2131755036;
    public static int action_reply = 2131755037;
    public static int app_name = 2131755039;
    public static int back = 2131755040;
    public static int channel_ai = 2131755048;
    public static int channel_app = 2131755049;
    public static int channel_assigned = 2131755050;
    public static int channel_group = 2131755051;
    public static int channel_invites = 2131755052;
    public static int channel_mentions = 2131755053;
    public static int channel_name_direct = 2131755054;
    public static int channel_name_fdroid = 2131755055;
    public static int channel_name_galaxy = 2131755056;
    public static int channel_name_huawei = 2131755057;
    public static int channel_name_play = 2131755058;
    public static int channel_name_rustore = 2131755059;
    public static int channel_name_uptodown = 2131755060;
    public static int channel_name_xiaomi = 2131755061;
    public static int channel_other = 2131755062;
    public static int channel_reminders = 2131755063;
    public static int custom_url_scheme = 2131755084;
    public static int download_failed = 2131755086;
    public static int download_saved = 2131755087;
    public static int download_started = 2131755088;
    public static int lock_button = 2131755103;
    public static int lock_subtitle = 2131755104;
    public static int lock_title = 2131755105;
    public static int no_browser = 2131755106;
    public static int notice_hidden = 2131755108;
    public static int package_name = 2131755109;
    public static int reply_failed = 2131755110;
    public static int reply_hint = 2131755111;
    public static int reply_sending = 2131755112;
    public static int settings_auto_update = 2131755114;
    public static int settings_auto_update_desc = 2131755115;
    public static int settings_check_updates = 2131755116;
    public static int settings_check_updates_desc = 2131755117;
    public static int settings_delivery = 2131755118;
    public static int settings_delivery_fcm = 2131755119;
    public static int settings_delivery_hms = 2131755120;
    public static int settings_delivery_poll = 2131755121;
    public static int settings_delivery_poll_up = 2131755122;
    public static int settings_delivery_rustore = 2131755123;
    public static int settings_delivery_up = 2131755124;
    public static int settings_lock = 2131755125;
    public static int settings_lock_desc = 2131755126;
    public static int settings_lock_unavailable = 2131755127;
    public static int settings_notifications = 2131755128;
    public static int settings_notifications_off = 2131755129;
    public static int settings_notifications_on = 2131755130;
    public static int settings_section_about = 2131755131;
    public static int settings_section_notifications = 2131755132;
    public static int settings_section_phone = 2131755133;
    public static int settings_section_updates = 2131755134;
    public static int settings_signout = 2131755135;
    public static int settings_signout_desc = 2131755136;
    public static int settings_title = 2131755137;
    public static int settings_version = 2131755138;
    public static int settings_version_value = 2131755139;
    public static int share_label = 2131755140;
    public static int shortcut_page = 2131755141;
    public static int shortcut_page_long = 2131755142;
    public static int shortcut_search = 2131755143;
    public static int shortcut_search_long = 2131755144;
    public static int shortcut_task = 2131755145;
    public static int shortcut_task_long = 2131755146;
    public static int signin_body = 2131755147;
    public static int signin_button = 2131755148;
    public static int signin_error = 2131755149;
    public static int signin_finishing = 2131755150;
    public static int signin_hint = 2131755151;
    public static int signin_no_browser = 2131755152;
    public static int signin_offline = 2131755153;
    public static int signin_server = 2131755154;
    public static int signin_signed_out = 2131755155;
    public static int signin_title = 2131755156;
    public static int signin_wiped = 2131755157;
    public static int title_activity_main = 2131755159;
    public static int update_allow_installs = 2131755160;
    public static int update_available = 2131755161;
    public static int update_available_desc = 2131755162;
    public static int update_check_failed = 2131755163;
    public static int update_checking = 2131755164;
    public static int update_downloading = 2131755165;
    public static int update_failed = 2131755166;
    public static int update_install = 2131755167;
    public static int update_later = 2131755168;
    public static int update_latest = 2131755169;
    public static int update_tap = 2131755170;
    public static int update_untrusted = 2131755171;
}

  public static final class style { private style() {}
    public static int AppTheme = 2131820549;
    public static int AppTheme_NoActionBar = 2131820550;
    public static int AppTheme_NoActionBarLaunch = 2131820551;
    public static int Ralnonor = 2131820908;
    public static int Ralnonor_Body = 2131820909;
    public static int Ralnonor_Button = 2131820910;
    public static int Ralnonor_Invisible = 2131820911;
    public static int Ralnonor_Row = 2131820912;
    public static int Ralnonor_RowText = 2131820913;
    public static int Ralnonor_RowTitle = 2131820914;
    public static int Ralnonor_Section = 2131820915;
    public static int Ralnonor_Title = 2131820916;
}

  public static final class xml { private xml() {}
    public static int config = 2131951616;
    public static int data_extraction_rules = 2131951617;
    public static int file_paths = 2131951618;
    public static int locales_config = 2131951620;
    public static int network_security_config = 2131951621;
    public static int shortcuts = 2131951622;
}
}
