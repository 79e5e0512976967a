package com.renravo;

public final class R {
  private R() {}

  public static final class drawable {
    public static int bg_hold_badge=2131230842;
    public static int bg_hold_chip=2131230843;
    public static int circle_avatar_bg=2131230853;
    public static int circle_button_active=2131230854;
    public static int circle_button_green=2131230855;
    public static int circle_button_inactive=2131230856;
    public static int circle_button_red=2131230857;
    public static int gradient_bottom=2131230967;
    public static int gradient_top=2131230968;
    public static int ic_bluetooth=2131230970;
    public static int ic_call=2131230971;
    public static int ic_call_end=2131230978;
    public static int ic_check=2131230979;
    public static int ic_chevron_down=2131230980;
    public static int ic_flip_camera=2131230985;
    public static int ic_headset=2131230986;
    public static int ic_mic=2131230991;
    public static int ic_mic_off=2131230992;
    public static int ic_mic_off_small=2131230993;
    public static int ic_notification=2131230999;
    public static int ic_pause=2131231000;
    public static int ic_phone_audio=2131231002;
    public static int ic_videocam=2131231005;
    public static int ic_videocam_off=2131231006;
    public static int ic_volume_up=2131231007;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=2131231144;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=2131231145;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=2131231146;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=2131231147;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=2131231148;
    public static int rn_edit_text_material=2131231166;
    public static int src_assets_images_serendipity_mark=2131231168;
    public static int src_assets_images_serendipity_mark_white=2131231169;

    private drawable() {}
  }

  public static final class id {
    public static int acceptButton=2131361807;
    public static int avatarContainer=2131361905;
    public static int avatarImage=2131361906;
    public static int avatarInitial=2131361907;
    public static int avatarSection=2131361908;
    public static int callRoot=2131361929;
    public static int cameraButton=2131361930;
    public static int cameraContainer=2131361931;
    public static int cameraLabel=2131361932;
    public static int declineButton=2131361977;
    public static int endCallButton=2131362015;
    public static int flipButton=2131362103;
    public static int flipContainer=2131362104;
    public static int holdBadge=2131362124;
    public static int inCallControls=2131362142;
    public static int incomingControls=2131362144;
    public static int localVideoView=2131362171;
    public static int minimizeButton=2131362205;
    public static int muteButton=2131362237;
    public static int muteContainer=2131362238;
    public static int muteLabel=2131362239;
    public static int outgoingControls=2131362282;
    public static int outgoingEndButton=2131362283;
    public static int peerMuteChip=2131362297;
    public static int peerNameText=2131362298;
    public static int qualityBadge=2131362309;
    public static int remoteVideoView=2131362314;
    public static int speakerButton=2131362375;
    public static int speakerContainer=2131362376;
    public static int speakerLabel=2131362377;
    public static int statusText=2131362400;
    public static int timerText=2131362445;
    public static int videoGradientBottom=2131362479;
    public static int videoGradientTop=2131362480;
    public static int videoHeader=2131362481;
    public static int videoHoldChip=2131362482;
    public static int videoMuteChip=2131362483;
    public static int videoPeerNameText=2131362484;
    public static int videoQualityText=2131362485;
    public static int videoTimerText=2131362486;

    private id() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port=2131427400;

    private integer() {}
  }

  public static final class layout {
    public static int activity_call=2131558428;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=2131755008;
    public static int ic_launcher_background=2131755009;
    public static int ic_launcher_foreground=2131755010;
    public static int ic_launcher_monochrome=2131755011;
    public static int ic_launcher_round=2131755012;

    private mipmap() {}
  }

  public static final class raw {
    public static int instruction_ding=2131886081;
    public static int keep=2131886082;
    public static int node_modules_reactnativevectoricons_materialdesignicons_fonts_materialdesignicons=2131886083;

    private raw() {}
  }

  public static final class string {
    public static int app_name=2131951645;
    public static int gcm_defaultSenderId=2131951815;
    public static int google_api_key=2131951819;
    public static int google_app_id=2131951820;
    public static int google_crash_reporting_api_key=2131951821;
    public static int google_storage_bucket=2131951822;
    public static int project_id=2131951958;
    public static int react_native_dev_server_ip=2131951960;

    private string() {}
  }

  public static final class style {
    public static int AppTheme=2132017165;
    public static int AudioPickerDialog=2132017166;
    public static int CallActivityTheme=2132017448;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config=2132148232;

    private xml() {}
  }

  public static final class dimen {
    public static int call_control_button=2131165269;

    private dimen() {}
  }
}
