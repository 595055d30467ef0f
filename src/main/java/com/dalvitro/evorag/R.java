package com.dalvitro.evorag;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background=0x7f04001c;

    public static int ic_launcher_foreground=0x7f04001d;

    public static int ic_launcher_monochrome=0x7f04001e;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;

    public static int ic_launcher_round=0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0a0003;

    public static int common_about_licenses=0x7f0a000d;

    public static int common_about_privacy=0x7f0a000e;

    public static int common_about_title=0x7f0a000f;

    public static int common_about_version=0x7f0a0010;

    public static int common_account_logout=0x7f0a0011;

    public static int common_account_logout_confirm_message=0x7f0a0012;

    public static int common_account_logout_confirm_title=0x7f0a0013;

    public static int common_account_organization=0x7f0a0014;

    public static int common_account_personal=0x7f0a0015;

    public static int common_account_title=0x7f0a0016;

    public static int common_connection_status_connected=0x7f0a0017;

    public static int common_connection_status_connecting=0x7f0a0018;

    public static int common_connection_status_offline=0x7f0a0019;

    public static int common_connection_status_reconnecting=0x7f0a001a;

    public static int common_dialog_cancel=0x7f0a001b;

    public static int common_dialog_confirm=0x7f0a001c;

    public static int common_login_after_signup=0x7f0a002c;

    public static int common_login_button=0x7f0a002d;

    public static int common_login_env_dev=0x7f0a002e;

    public static int common_login_env_org=0x7f0a002f;

    public static int common_login_env_personal=0x7f0a0030;

    public static int common_login_error_cancelled=0x7f0a0031;

    public static int common_login_error_generic=0x7f0a0032;

    public static int common_login_error_network=0x7f0a0033;

    public static int common_login_error_unreachable=0x7f0a0034;

    public static int common_login_no_realm=0x7f0a0035;

    public static int common_login_signup=0x7f0a0036;

    public static int common_login_subtitle=0x7f0a0037;

    public static int common_login_title=0x7f0a0038;

    public static int common_login_working=0x7f0a0039;

    public static int common_notification_denied_message=0x7f0a003a;

    public static int common_notification_denied_open_settings=0x7f0a003b;

    public static int common_settings_about_privacy_pending=0x7f0a003d;

    public static int common_settings_account_email=0x7f0a003e;

    public static int common_settings_account_login_id=0x7f0a003f;

    public static int common_settings_account_name=0x7f0a0040;

    public static int common_settings_account_org=0x7f0a0041;

    public static int common_settings_back=0x7f0a0042;

    public static int common_settings_title=0x7f0a0043;

    public static int common_settings_version=0x7f0a0044;

    public static int common_state_empty_description=0x7f0a0047;

    public static int common_state_empty_title=0x7f0a0048;

    public static int common_state_error_description=0x7f0a0049;

    public static int common_state_error_retry=0x7f0a004a;

    public static int common_state_error_title=0x7f0a004b;

    public static int common_state_forbidden_description=0x7f0a004c;

    public static int common_state_forbidden_title=0x7f0a004d;

    public static int common_state_loading=0x7f0a004e;

    public static int common_state_offline_description=0x7f0a004f;

    public static int common_state_offline_title=0x7f0a0050;

    public static int common_support_form_attach=0x7f0a0051;

    public static int common_support_form_auto_info=0x7f0a0052;

    public static int common_support_form_failed=0x7f0a0053;

    public static int common_support_form_kind=0x7f0a0054;

    public static int common_support_form_kind_bug=0x7f0a0055;

    public static int common_support_form_kind_suggestion=0x7f0a0056;

    public static int common_support_form_message=0x7f0a0057;

    public static int common_support_form_message_hint=0x7f0a0058;

    public static int common_support_form_send=0x7f0a0059;

    public static int common_support_form_sent=0x7f0a005a;

    public static int common_support_form_title=0x7f0a005b;

    public static int common_support_report=0x7f0a005c;

    public static int common_support_title=0x7f0a005d;

    public static int common_update_auto_download=0x7f0a005e;

    public static int common_update_auto_install=0x7f0a005f;

    public static int common_update_available=0x7f0a0060;

    public static int common_update_check=0x7f0a0061;

    public static int common_update_checking=0x7f0a0062;

    public static int common_update_current=0x7f0a0063;

    public static int common_update_failed=0x7f0a0064;

    public static int common_update_notify=0x7f0a0065;

    public static int common_update_notify_hint=0x7f0a0066;

    public static int common_update_open_download=0x7f0a0067;

    public static int common_update_ready=0x7f0a0068;

    public static int common_update_title=0x7f0a0069;

    public static int common_update_up_to_date=0x7f0a006a;

    public static int gcm_defaultSenderId=0x7f0a006f;

    public static int google_api_key=0x7f0a0070;

    public static int google_app_id=0x7f0a0071;

    public static int google_crash_reporting_api_key=0x7f0a0072;

    public static int google_storage_bucket=0x7f0a0073;

    public static int project_id=0x7f0a00ba;

    public static int rag_about_version_detail=0x7f0a00bb;

    public static int rag_back_hint=0x7f0a00bc;

    public static int rag_connection_cancel=0x7f0a00bd;

    public static int rag_connection_queued=0x7f0a00be;

    public static int rag_failure_bad_request=0x7f0a00bf;

    public static int rag_failure_bad_response=0x7f0a00c0;

    public static int rag_failure_forbidden=0x7f0a00c1;

    public static int rag_failure_network=0x7f0a00c2;

    public static int rag_failure_not_configured=0x7f0a00c3;

    public static int rag_failure_rate_limited=0x7f0a00c4;

    public static int rag_failure_server=0x7f0a00c5;

    public static int rag_failure_unauthorized=0x7f0a00c6;

    public static int rag_library_delete=0x7f0a00c7;

    public static int rag_library_delete_cd=0x7f0a00c8;

    public static int rag_library_delete_failed=0x7f0a00c9;

    public static int rag_library_delete_forbidden=0x7f0a00ca;

    public static int rag_library_delete_message=0x7f0a00cb;

    public static int rag_library_delete_network=0x7f0a00cc;

    public static int rag_library_delete_title=0x7f0a00cd;

    public static int rag_library_empty_description=0x7f0a00ce;

    public static int rag_library_empty_title=0x7f0a00cf;

    public static int rag_library_kind_docx=0x7f0a00d0;

    public static int rag_library_kind_md=0x7f0a00d1;

    public static int rag_library_kind_other=0x7f0a00d2;

    public static int rag_library_kind_pdf=0x7f0a00d3;

    public static int rag_library_kind_txt=0x7f0a00d4;

    public static int rag_library_status_indexed=0x7f0a00d5;

    public static int rag_library_status_indexing=0x7f0a00d6;

    public static int rag_library_uploaded_on=0x7f0a00d7;

    public static int rag_login_signed_in=0x7f0a00d8;

    public static int rag_login_signed_in_kind=0x7f0a00d9;

    public static int rag_nav_library=0x7f0a00da;

    public static int rag_nav_search=0x7f0a00db;

    public static int rag_notice_not_exhausted=0x7f0a00dc;

    public static int rag_notice_truncated_end=0x7f0a00dd;

    public static int rag_notice_truncated_more=0x7f0a00de;

    public static int rag_pending_checking=0x7f0a00df;

    public static int rag_pending_description=0x7f0a00e0;

    public static int rag_pending_recheck=0x7f0a00e1;

    public static int rag_pending_still=0x7f0a00e2;

    public static int rag_pending_title=0x7f0a00e3;

    public static int rag_pending_unreachable=0x7f0a00e4;

    public static int rag_push_channel=0x7f0a00e5;

    public static int rag_push_failed=0x7f0a00e6;

    public static int rag_push_indexed=0x7f0a00e7;

    public static int rag_queue_cancelled=0x7f0a00e8;

    public static int rag_report_field_title=0x7f0a00e9;

    public static int rag_report_forbidden=0x7f0a00ea;

    public static int rag_report_need_login=0x7f0a00eb;

    public static int rag_report_rate_limited=0x7f0a00ec;

    public static int rag_report_rejected=0x7f0a00ed;

    public static int rag_report_screenshot_invalid=0x7f0a00ee;

    public static int rag_report_screenshot_remove=0x7f0a00ef;

    public static int rag_report_screenshot_remove_short=0x7f0a00f0;

    public static int rag_report_screenshot_too_large=0x7f0a00f1;

    public static int rag_report_screenshot_too_many=0x7f0a00f2;

    public static int rag_report_sending=0x7f0a00f3;

    public static int rag_search_empty_description=0x7f0a00f4;

    public static int rag_search_empty_title=0x7f0a00f5;

    public static int rag_search_idle=0x7f0a00f6;

    public static int rag_search_idle_description=0x7f0a00f7;

    public static int rag_search_loading=0x7f0a00f8;

    public static int rag_search_more=0x7f0a00f9;

    public static int rag_search_query=0x7f0a00fa;

    public static int rag_search_submit=0x7f0a00fb;

    public static int rag_settings_about_licenses_body=0x7f0a00fc;

    public static int rag_source_page=0x7f0a00fd;

    public static int rag_title=0x7f0a00fe;

    public static int rag_update_download_now=0x7f0a00ff;

    public static int rag_update_downloading=0x7f0a0100;

    public static int rag_update_install=0x7f0a0101;

    public static int rag_update_install_failed=0x7f0a0102;

    public static int rag_update_install_permission=0x7f0a0103;

    public static int rag_update_no_base_url=0x7f0a0104;

    public static int rag_update_notification_available=0x7f0a0105;

    public static int rag_update_notification_channel=0x7f0a0106;

    public static int rag_update_notification_ready=0x7f0a0107;

    public static int rag_update_verify_failed=0x7f0a0108;

    public static int rag_upload_done=0x7f0a0109;

    public static int rag_upload_duplicate=0x7f0a010a;

    public static int rag_upload_empty_file=0x7f0a010b;

    public static int rag_upload_failure_bad_request=0x7f0a010c;

    public static int rag_upload_failure_forbidden=0x7f0a010d;

    public static int rag_upload_none=0x7f0a010e;

    public static int rag_upload_pick=0x7f0a010f;

    public static int rag_upload_progress=0x7f0a0110;

    public static int rag_upload_read_failed=0x7f0a0111;

    public static int rag_upload_submit=0x7f0a0112;

    public static int rag_upload_title=0x7f0a0113;

    public static int rag_upload_title_hint=0x7f0a0114;

    public static int rag_upload_too_large=0x7f0a0115;

    public static int rag_upload_uploading=0x7f0a0116;

    private string() {}
  }

  public static final class style {
    public static int Theme_EvoRag=0x7f0b0009;

    private style() {}
  }

  public static final class xml {
    public static int update_file_paths=0x7f0d0000;

    private xml() {}
  }
}
