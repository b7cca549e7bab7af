package it.dranelia.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int assets_adaptiveicon = 0x7f080077;
    public static int assets_logo = 0x7f080078;
    public static int ic_launcher_background = 0x7f080101;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080199;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08019a;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08019b;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08019c;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08019d;
    public static int rn_edit_text_material = 0x7f0801af;
    public static int splashscreen_logo = 0x7f0801b7;
    private drawable() {}
  }

  public static final class color {
    public static int colorPrimary = 0x7f060042;
    public static int iconBackground = 0x7f0600b2;
    public static int splashscreen_background = 0x7f060445;
    private color() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0049;
    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100002;
    public static int ic_launcher_foreground = 0x7f100003;
    public static int ic_launcher_round = 0x7f100004;
    private mipmap() {}
  }

  public static final class raw {
    public static int assets_ringback = 0x7f120000;
    public static int keep = 0x7f12000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f120010;
    public static int node_modules_expogooglefonts_caveat_600semibold_caveat_600semibold = 0x7f120011;
    public static int node_modules_expogooglefonts_fredoka_500medium_fredoka_500medium = 0x7f120012;
    public static int node_modules_expogooglefonts_jetbrainsmono_400regular_jetbrainsmono_400regular = 0x7f120013;
    public static int node_modules_expogooglefonts_nunito_600semibold_nunito_600semibold = 0x7f120014;
    public static int node_modules_expogooglefonts_playfairdisplay_500medium_playfairdisplay_500medium = 0x7f120015;
    public static int node_modules_expogooglefonts_poppins_400regular_poppins_400regular = 0x7f120016;
    public static int node_modules_expogooglefonts_poppins_600semibold_poppins_600semibold = 0x7f120017;
    public static int node_modules_expogooglefonts_poppins_700bold_poppins_700bold = 0x7f120018;
    public static int node_modules_expogooglefonts_spacegrotesk_500medium_spacegrotesk_500medium = 0x7f120019;
    private raw() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f140287;
    private style() {}
  }

  public static final class string {
    public static int app_name = 0x7f13001d;
    public static int expo_runtime_version = 0x7f1300b4;
    public static int expo_splash_screen_resize_mode = 0x7f1300b5;
    public static int expo_system_ui_user_interface_style = 0x7f1300b6;
    public static int gcm_defaultSenderId = 0x7f1300c7;
    public static int google_api_key = 0x7f1300cb;
    public static int google_app_id = 0x7f1300cc;
    public static int google_crash_reporting_api_key = 0x7f1300cd;
    public static int google_storage_bucket = 0x7f1300ce;
    public static int project_id = 0x7f13015c;
    public static int react_native_dev_server_ip = 0x7f13015e;
    private string() {}
  }
}
