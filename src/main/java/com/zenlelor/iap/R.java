package com.zenlelor.iap;

public final class R {

    public static final class dimen {
        public static final int padding_large=0x7f0a0002;
        public static final int padding_medium=0x7f0a0001;
        public static final int padding_small=0x7f0a0000;
    }

    public static final class drawable {
        public static final int ic_action_search=0x7f020019;
        public static final int ic_launcher=0x7f02001a;
        public static final int icon=0x7f02001f;
    }

    public static final class id {
        public static final int exit_button=0x7f06000a;
        public static final int menu_settings=0x7f060049;
        public static final int mrc_connecting_text=0x7f06001c;
        public static final int progress_bar=0x7f06000d;
        public static final int retry_button=0x7f060009;
        public static final int retry_text=0x7f06000b;
    }

    public static final class layout {
        public static final int activity_empty=0x7f030000;
        public static final int main=0x7f030007;
        public static final int mrc_connecting_screen=0x7f030008;
        public static final int mrc_retry_screen=0x7f030009;
    }

    public static final class menu {
        public static final int activity_empty=0x7f0b0000;
    }

    public static final class string {
        public static final int BUTTON_OK=0x7f07003a;
        public static final int IAP_PURCHASE_FAILED_CONTENT=0x7f07003e;
        public static final int IAP_PURCHASE_FAILED_TITLE=0x7f07003d;
        public static final int IAP_PURCHASE_SUCCESSFULL_CONTENT=0x7f070040;
        public static final int IAP_PURCHASE_SUCCESSFULL_TITLE=0x7f07003f;
        public static final int IAP_RESTORE_SUCCESSFULL_CONTENT=0x7f070042;
        public static final int IAP_RESTORE_SUCCESSFULL_TITLE=0x7f070041;
        public static final int NETWORK_ERROR_CONTENT=0x7f07003c;
        public static final int NETWORK_ERROR_TITLE=0x7f07003b;
        public static final int app_name=0x7f070024;
        public static final int dlg_msg_payment_cancelled=0x7f070052;
        public static final int dlg_msg_payment_success=0x7f07004b;
        public static final int dlg_title_payment_cancelled=0x7f070051;
        public static final int dlg_title_payment_error=0x7f07004c;
        public static final int dlg_title_payment_success=0x7f07004a;
        public static final int dlg_title_samsungaccount_authentication=0x7f070053;
        public static final int hello_world=0x7f070025;
        public static final int iapfoxfire1_description=0x7f070029;
        public static final int iapfoxfire1_price=0x7f07002a;
        public static final int iapfoxfire1_title=0x7f070028;
        public static final int iapfoxfire2_description=0x7f07002c;
        public static final int iapfoxfire2_price=0x7f07002d;
        public static final int iapfoxfire2_title=0x7f07002b;
        public static final int iapfoxfire3_description=0x7f07002f;
        public static final int iapfoxfire3_price=0x7f070030;
        public static final int iapfoxfire3_title=0x7f07002e;
        public static final int iapfoxfire4_description=0x7f070032;
        public static final int iapfoxfire4_price=0x7f070033;
        public static final int iapfoxfire4_title=0x7f070031;
        public static final int iapfullunlock_description=0x7f070035;
        public static final int iapfullunlock_price=0x7f070036;
        public static final int iapfullunlock_title=0x7f070034;
        public static final int in_app_purchase=0x7f070043;
        public static final int invalid_iap_package=0x7f07004e;
        public static final int menu_settings=0x7f070026;
        public static final int msg_authentication_has_been_cancelled=0x7f070054;
        public static final int msg_failed_to_initialize_iap=0x7f070047;
        public static final int msg_failed_to_load_list_of_product=0x7f070048;
        public static final int msg_failed_to_load_list_of_purchase=0x7f070049;
        public static final int msg_iap_is_not_installed=0x7f070044;
        public static final int msg_iap_service_bind_failed=0x7f07004f;
        public static final int msg_iap_upgrade_is_requred=0x7f070046;
        public static final int msg_invalid_purchase=0x7f07004d;
        public static final int msg_item_owned=0x7f070055;
        public static final int msg_nokia_iap_unavailable=0x7f070056;
        public static final int msg_nokia_no_billing=0x7f070058;
        public static final int msg_nokia_no_simcard=0x7f070057;
        public static final int msg_payment_was_not_processed_successfully=0x7f070050;
        public static final int removeads_description=0x7f070038;
        public static final int removeads_price=0x7f070039;
        public static final int removeads_title=0x7f070037;
        public static final int title_activity_empty=0x7f070027;
        public static final int waiting_ing=0x7f070045;
    }

    public static final class style {
        public static final int AppTheme=0x7f090002;
    }

    public static final class xml {
        public static final int iap_products=0x7f040001;
        public static final int iap_settings=0x7f040002;
        public static final int iap_type=0x7f040003;
    }
}
