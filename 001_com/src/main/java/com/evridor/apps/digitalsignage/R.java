package com.evridor.apps.digitalsignage;

public final class R {
    private R() {
    }
    public static final class color {
        private color() {
        }
        public static final int black = 2131099681;
        public static final int purple_200 = 2131099732;
        public static final int purple_500 = 2131099733;
        public static final int purple_700 = 2131099734;
        public static final int teal_200 = 2131099747;
        public static final int teal_700 = 2131099748;
        public static final int white = 2131099753;
    }
    public static final class drawable {
        private drawable() {
        }
        public static final int clear_digital_icon = 2131230808;
        public static final int clear_digital_icon_with_bg = 2131230809;
        public static final int clear_digital_logo_small = 2131230810;
        public static final int cloud_download_done = 2131230811;
        public static final int cloud_downloading = 2131230812;
        public static final int cloud_indicator = 2131230813;
        public static final int cloud_indicator_no_internet = 2131230814;
        public static final int cloud_mode_icon = 2131230815;
        public static final int device_icon = 2131230816;
        public static final int error = 2131230817;
        public static final int ic_launcher_background = 2131230905;
        public static final int ic_launcher_foreground = 2131230906;
        public static final int landscape_background = 2131230907;
        public static final int no_playlist = 2131230908;
        public static final int portrait_background = 2131230922;
        public static final int sho_icon = 2131230923;
        public static final int usb_detected = 2131230927;
        public static final int usb_import_done = 2131230928;
        public static final int usb_importing = 2131230929;
        public static final int usb_indicator = 2131230930;
        public static final int usb_indicator_new = 2131230931;
        public static final int usb_mode_icon = 2131230932;
    }
    public static final class font {
        private font() {
        }
        public static final int montserrat = 2131296256;
    }
    public static final class mipmap {
        private mipmap() {
        }
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;
    }
    public static final class raw {
        private raw() {
        }
        public static final int cloud_downloading = 2131755008;
        public static final int no_playlist = 2131755011;
    }
    public static final class string {
        private string() {
        }
        public static final int app_name = 2131820572;
        public static final int app_version = 2131820573;
        public static final int assign_content_from = 2131820574;
        public static final int cache_clear = 2131820575;
        public static final int cache_high = 2131820576;
        public static final int cache_low = 2131820577;
        public static final int cache_medium = 2131820578;
        public static final int cancel = 2131820586;
        public static final int check_internet_connection = 2131820587;
        public static final int check_updates = 2131820588;
        public static final int checking = 2131820589;
        public static final int checking_for_updated_playlist = 2131820590;
        public static final int cloud_icon_visibility1 = 2131820593;
        public static final int cloud_icon_visibility2 = 2131820594;
        public static final int cloud_icon_visibility3 = 2131820595;
        public static final int code_refresh_message = 2131820596;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131820597;
        public static final int copy_content = 2131820599;
        public static final int copying_file = 2131820600;
        public static final int crashlytics_description = 2131820601;
        public static final int crashlytics_privacy_policy_link = 2131820602;
        public static final int crashlytics_title = 2131820603;
        public static final int device_name = 2131820606;
        public static final int device_unregistered = 2131820607;
        public static final int download_latest = 2131820608;
        public static final int enable_crashlytics = 2131820610;
        public static final int error_during_registration = 2131820611;
        public static final int exo_player = 2131820648;
        public static final int fade_in_out = 2131820665;
        public static final int floating_qr_description = 2131820666;
        public static final int floating_qr_enabled = 2131820667;
        public static final int gcm_defaultSenderId = 2131820668;
        public static final int general_settings = 2131820669;
        public static final int google_api_key = 2131820670;
        public static final int google_app_id = 2131820671;
        public static final int google_crash_reporting_api_key = 2131820672;
        public static final int google_storage_bucket = 2131820673;
        public static final int grant_storage_permission = 2131820674;
        public static final int grant_storage_permission_description = 2131820675;
        public static final int importing_cloud_content = 2131820676;
        public static final int importing_cloud_content_done = 2131820677;
        public static final int importing_usb_content = 2131820678;
        public static final int importing_usb_content_done = 2131820679;
        public static final int install_watchdog = 2131820682;
        public static final int last_updated_on = 2131820683;
        public static final int license_expired_description = 2131820684;
        public static final int license_expired_title = 2131820685;
        public static final int media_player = 2131820686;
        public static final int no_internet_for_updates = 2131820688;
        public static final int no_slides = 2131820689;
        public static final int no_updates_available = 2131820690;
        public static final int number1 = 2131820692;
        public static final int number2 = 2131820693;
        public static final int number3 = 2131820694;
        public static final int offline_usb_mode = 2131820695;
        public static final int offline_usb_mode_description = 2131820696;
        public static final int offline_usb_mode_step1 = 2131820697;
        public static final int offline_usb_mode_step2 = 2131820698;
        public static final int offline_usb_mode_step3 = 2131820699;
        public static final int ok = 2131820700;
        public static final int player_type = 2131820701;
        public static final int project_id = 2131820702;
        public static final int quit = 2131820703;
        public static final int registered = 2131820706;
        public static final int reset = 2131820707;
        public static final int reset_description = 2131820708;
        public static final int reset_title = 2131820709;
        public static final int settings_screen = 2131820712;
        public static final int signature_verification_failed = 2131820713;
        public static final int slide_animation = 2131820714;
        public static final int slide_content = 2131820715;
        public static final int slide_content_fill = 2131820716;
        public static final int slide_content_fit = 2131820717;
        public static final int slide_duration = 2131820718;
        public static final int slide_in_out = 2131820719;
        public static final int slide_settings = 2131820720;
        public static final int step1 = 2131820725;
        public static final int step1_description = 2131820726;
        public static final int step2 = 2131820727;
        public static final int step2_description = 2131820728;
        public static final int step3 = 2131820729;
        public static final int step3_description1 = 2131820730;
        public static final int step3_description2 = 2131820731;
        public static final int step4 = 2131820732;
        public static final int step4_description = 2131820733;
        public static final int unregister = 2131820739;
        public static final int unregister_description = 2131820740;
        public static final int unregister_title = 2131820741;
        public static final int update_watchdog = 2131820742;
        public static final int usb_connected = 2131820743;
        public static final int usb_detected = 2131820744;
        public static final int usb_settings = 2131820745;
        public static final int verifying = 2131820746;
        public static final int verifying_registration = 2131820747;
        public static final int watchdog_not_running = 2131820748;
        public static final int watchdog_permission = 2131820749;
        public static final int watchdog_running = 2131820750;
        public static final int watchdog_settings = 2131820751;
        public static final int welcome = 2131820752;
        public static final int zoom_in_out = 2131820753;
    }
    public static final class style {
        private style() {
        }
        public static final int Theme_DigitalSignage = 2131886386;
    }
    public static final class xml {
        private xml() {
        }
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;
        public static final int device_filter = 2132017154;
        public static final int provider_paths = 2132017155;
    }
}
