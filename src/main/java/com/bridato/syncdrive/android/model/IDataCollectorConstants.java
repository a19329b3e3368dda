/*
 * Shared constant values declared as interface fields, which Java makes implicitly public static
 * final, so classes can read them by name or implement the interface and use them unqualified. The
 * only two int constants are the scanning status codes 0 and 1. The rest are strings: action
 * names, transfer types and methods, consent and upgrade keys with their values, MCT_ page names,
 * pairing types and app recommendation names. String fields initialized from literals are
 * compile-time constants and are copied into each class that uses them, so a class keeps the old
 * value of an edited string until it is recompiled.
 */
package com.bridato.syncdrive.android.model;

public interface IDataCollectorConstants {

    /**
     * The two scanning codes differ only in value, 0 for complete and 1 for incomplete, so code
     * that tests them must compare exact ints.
     */
    int DATA_SCANNING_COMPLETE = 0;
    int DATA_SCANNING_INCOMPLETE = 1;

    String SIGN_IN = "sign_in";
    String SIGN_UP = "sign_up";
    String CHANGE_PASSWORD = "change_password";
    String CANCEL = "cancel";

    String CLOUD = "cloud";
    String CLOUD_PROMO_ACTION = "cloud_promo_action";

    String TRANSFER_TYPE = "transfer_type";
    String TRANSFER_METHOD = "transfer_method";
    String P2P = "p2p";
    String WIFI_DIRECT = "wifi_direct";
    String FIXED_AP = "fixed_ap";
    String HOT_SPOT = "hotspot";
    /**
     * These two values are upper case with a -S or -T suffix, while HOT_SPOT is lower case
     * "hotspot", so a case-sensitive match on one never matches the others.
     */
    String HOTSPOT_SOURCE = "HOTSPOT-S";
    String HOTSPOT_TARGET = "HOTSPOT-T";


    String USER_CONSENT = "UserConsent";
    String USER_CONSENT_DATE = "UserConsentDate";

    String DATA_USE_DISCLOSURE = "DataUseDisclosure";
    String DATA_USE_DISCLOSURE_DATE = "DataUseDisclosureDate";

    String MANDATORY_UPGRADE_PERFORMED = "MandatoryClientUpgradePerformce";
    String MANDATORY_UPGRADE_CHECK_AVAILABLE = "MandatoryUpgradeCheckAvailable";
    /**
     * The upgrade check values are the single letters "Y" and "N", so a stored or compared value
     * must be exactly one of these strings.
     */
    String MANDATORY_UPGRADE_VALUE_YES = "Y";
    String MANDATORY_UPGRADE_VALUE_NO = "N";

    String MCT_PAGE_SCAN_SOURCE = "MCT_ScanSource";
    String MCT_PAGE_SCAN_TARGET = "MCT_ScanTarget";
    String MCT_PAGE_WELCOME_SOURCE = "MCT_WelcomeSource";
    String MCT_PAGE_WELCOME_TARGET = "MCT_WelcomeTarget";
    String MCT_PAGE_LANDING = "MCT_LandingPage";
    String MCT_PAGE_USER_CONSENT = "MCT_UserConsent";
    String MCT_PAGE_QRCODE_SOURCE = "MCT_QRCodeSource";
    String MCT_PAGE_QRCODE_TARGET = "MCT_QRCodeTarget";
    String MCT_PAGE_PIN_DISPLAY_SOURCE = "MCT_PinDisplaySource";
    String MCT_PAGE_PIN_ENTRY_TARGET = "MCT_PinEntryTarget";
    String MCT_PAGE_MANUAL_ENTRY_SOURCE = "MCT_ManualEntrySource";
    String MCT_PAGE_MANUAL_ENTRY_TARGET = "MCT_ManualEntryTarget";
    String MCT_PAGE_MDN_ENTRY_TARGET = "MCT_MdnEntryTarget";
    String MCT_PAGE_TRANSFER_SOURCE = "MCT_TransferProgressSource";
    String MCT_PAGE_TRANSFER_TARGET = "MCT_TransferProgressTarget";

    String MCT_PAGE_SELECT_CONTENT = "MCT_SelectContent";
    String MCT_PAGE_CANCEL_RESTORE = "MCT_RestoreCancel";
    String MCT_PAGE_EXIT_RESTORE = "MCT_ExitRetore";
    String MCT_PAGE_CLOUD_RESTORE_STOPPED = "MCT_CloudRestoreStopped";
    String MCT_PAGE_CLOUD_RESTORE_COMPLETED = "MCT_CloudRestoreCompleted";
    String MCT_PAGE_CLOUD_RESTORE = "MCT_CloudRestoreProgress";
    String MCT_PAGE_CLOUD_UPLOAD_STOPPED = "MCT_CloudUploadStopped";
    String MCT_PAGE_TRANSFER_SUMMARY = "MCT_TransferSummary";
    String MCT_PAGE_TRANSFER_SUMMARY_STOPPED = "MCT_TransferSummaryStopped";
    String MCT_PAGE_EXIT_SOURCE = "MCT_ExitSource";
    String MCT_PAGE_EXIT_TARGET = "MCT_ExitTarget";
    String MCT_PAGE_CCPA = "MCT_CcpaPolicy";
    String MCT_PAGE_PRIVPOL = "MCT_PrivacyPolicy";
    String MCT_PAGE_LEGAL = "MCT_LegalNotices";
    String MCT_PAGE_TANDC = "MCT_TermsAndConditions";
    String MCT_PAGE_TOORFROM = "MCT_ToOrFrom";
    String MCT_PAGE_UPLOADING_IN_PROGRESS = "MCT_ContentUploadInProgress";
	String MCT_PAGE_EXIT_UPLOAD = "MCT_ExitUpload";
    /**
     * This key follows the MCT_ page naming, but its two values "Finish" and "Finish & Download"
     * contain spaces and an ampersand, so any consumer must accept those characters.
     */
    String MARKETING_SCREEN_EXIT = "MCT_MarketingPage";
    String MARKETING_SCREEN_EXIT_VALUE = "Finish";
    String MARKETING_SCREEN_FINISH_AND_DOWNLOAD_VALUE = "Finish & Download";
    String MCT_PAGE_APP_SHORTCUT_TARGET = "MCT_AppShortcutTarget";
    String MCT_PAGE_WIFI_OPTIONS = "MCT_Wifi_Options";


    String MCT_SPLASH = "MCT_SplashPage";
    String MCT_PAGE_ABOUT = "MCT_AboutPage";
    String MCT_SOURCE = "Source";
    String MCT_TARGET = "Target";
    String IN_APP_FEEDBACK_SCREEN = "MCT_FeedbackPage";
    String IN_APP_FEEDBACK_SCREEN_CANCEL_VALUE = "Cancel";

    String QR_CODE_GENERATOR_SCREEN = "QRCodeGeneratorScreen";

    String MCT_MANDATORY_UPGRADE_PAGE = "MCT_ApplicationUpgradePage";

    String MCT_UNIFIED = "mct_unified";
    String MCT_PAIRING_TYPE_QR = "qr";
    String MCT_PAIRING_TYPE_OTG = "otg";
    String MCT_PAIRING_TYPE_MANUAL = "manual";
    /**
     * MCT_PAIRING_TYPE_CLOUD and CLOUD hold the same string "cloud", so a value alone cannot tell
     * which of the two constants produced it.
     */
    String MCT_PAIRING_TYPE_CLOUD = "cloud";
    String MCT_PAIRING_TYPE_NETWORK_SCAN = "network_scan";

    String APP_RECOMMENDATION_CLICK = "appRecommendation";
    String APP_DOWNLOAD_NOTIFICATION = "appaddedtonotification";
    String APP_RECOMMENDATION_SELECT = "selectedapp";

    String BATTERYSAVER = "BatterySaver";
}
