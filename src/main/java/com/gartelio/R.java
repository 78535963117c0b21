package com.gartelio;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f0600a4;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_icons_ic_account_camera = 0x7f080077;
    public static int assets_icons_ic_account_file = 0x7f080078;
    public static int assets_icons_ic_arrow_right = 0x7f080079;
    public static int assets_icons_ic_back = 0x7f08007a;
    public static int assets_icons_ic_back_red = 0x7f08007b;
    public static int assets_icons_ic_capture = 0x7f08007c;
    public static int assets_icons_ic_change_camera = 0x7f08007d;
    public static int assets_icons_ic_check_blue = 0x7f08007e;
    public static int assets_icons_ic_checked = 0x7f08007f;
    public static int assets_icons_ic_checked_2 = 0x7f080080;
    public static int assets_icons_ic_clear = 0x7f080081;
    public static int assets_icons_ic_close = 0x7f080082;
    public static int assets_icons_ic_download = 0x7f080083;
    public static int assets_icons_ic_download_document = 0x7f080084;
    public static int assets_icons_ic_drop_down = 0x7f080085;
    public static int assets_icons_ic_hide_password = 0x7f080086;
    public static int assets_icons_ic_lock = 0x7f080087;
    public static int assets_icons_ic_logout = 0x7f080088;
    public static int assets_icons_ic_no_data = 0x7f080089;
    public static int assets_icons_ic_notification = 0x7f08008a;
    public static int assets_icons_ic_polygon = 0x7f08008b;
    public static int assets_icons_ic_reason_1 = 0x7f08008c;
    public static int assets_icons_ic_reason_2 = 0x7f08008d;
    public static int assets_icons_ic_reason_3 = 0x7f08008e;
    public static int assets_icons_ic_reason_4 = 0x7f08008f;
    public static int assets_icons_ic_search = 0x7f080090;
    public static int assets_icons_ic_show_password = 0x7f080091;
    public static int assets_icons_ic_tab_account = 0x7f080092;
    public static int assets_icons_ic_tab_home = 0x7f080093;
    public static int assets_icons_ic_tab_request = 0x7f080094;
    public static int assets_icons_ic_user = 0x7f080095;
    public static int assets_icons_ic_warning = 0x7f080096;
    public static int assets_icons_ic_warning_internet = 0x7f080097;
    public static int assets_icons_lang_en = 0x7f080098;
    public static int assets_icons_lang_vi = 0x7f080099;
    public static int assets_images_ic_cert_detail = 0x7f08009a;
    public static int assets_images_img_faceid = 0x7f08009b;
    public static int assets_images_img_fringer = 0x7f08009c;
    public static int assets_images_img_pin = 0x7f08009d;
    public static int assets_images_img_request_detail = 0x7f08009e;
    public static int assets_images_img_request_detail_done = 0x7f08009f;
    public static int assets_images_overlay_avatar = 0x7f0800a0;
    public static int assets_images_thrivosignlogohorizontal = 0x7f0800a1;
    public static int ic_launcher_background = 0x7f0800d3;
    public static int ic_launcher_foreground = 0x7f0800d4;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f08011a;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f08011b;
    public static int rn_edit_text_material = 0x7f08012d;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0043;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f100001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001d;
    public static int default_web_client_id = 0x7f110064;
    public static int deviceauth_approve_title = 0x7f110065;
    public static int deviceauth_binding_description = 0x7f110066;
    public static int deviceauth_binding_title = 0x7f110067;
    public static int deviceauth_cancel = 0x7f110068;
    public static int gcm_defaultSenderId = 0x7f110076;
    public static int google_api_key = 0x7f11007a;
    public static int google_app_id = 0x7f11007b;
    public static int google_crash_reporting_api_key = 0x7f11007c;
    public static int google_storage_bucket = 0x7f11007d;
    public static int project_id = 0x7f1100f2;
    public static int react_native_dev_server_ip = 0x7f1100f4;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f140003;
  }
}
