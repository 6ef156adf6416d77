/*
 * Gathers layout resource ids into public static int fields, so screens can pick a layout by field
 * name instead of naming R.layout directly. Values are copied when the class initializes. Because
 * the fields are not final, any code that reassigns one changes the layout that every later reader
 * gets. The class is abstract and declares no abstract members, so it serves only to hold static
 * fields.
 */
package com.calvodex.adssp.passwordselfservice;

public abstract class LayoutIds {
    /**
     * contentLayoutId and loginLayoutId both hold R.layout.login_bc, so reassigning one of them
     * does not move the other.
     */
    public static int contentLayoutId = R.layout.login_bc;
    public static int loginLayoutId = R.layout.login_bc;
    /**
     * resetPassword names reset_password_bc, while reset below names the separate reset layout.
     */
    public static int resetPassword = R.layout.reset_password_bc;
    public static int unlockAccountLayoutBc = R.layout.unlock_account_bc;
    /**
     * sessionExpiryLayoutBc names session_expiry_bc; sessionExpiryLayout near the end names a
     * different file, session_expiry_i5.
     */
    public static int sessionExpiryLayoutBc = R.layout.session_expiry_bc;
    public static int unlockAccountLayout = R.layout.unlock_account_layout;
    public static int reset = R.layout.reset;
	/**
	 * From here the values are integer literals rather than R references. They stay fixed even if
	 * the resource build renumbers layouts, and a renamed or removed layout will not update them.
	 */
	public static int layout7f0c0038 = 2131492920;
	public static int layout7f0c0039 = 2131492921;
	public static int layout7f0c003a = 2131492922;
	public static int layout7f0c003b = 2131492923;
	public static int layout7f0c003c = 2131492924;
	public static int layout7f0c003d = 2131492925;
	public static int layout7f0c003e = 2131492926;
	public static int layout7f0c003f = 2131492927;
	public static int layout7f0c0040 = 2131492928;
	public static int layout7f0c0041 = 2131492929;
	public static int layout7f0c0042 = 2131492930;
	public static int layout7f0c0048 = 2131492936;
	public static int layout7f0c0049 = 2131492937;
	public static int layout7f0c004e = 2131492942;
	public static int layout7f0c0051 = 2131492945;
	public static int layout7f0c0057 = 2131492951;
	public static int layout7f0c0058 = 2131492952;
	public static int layout7f0c005e = 2131492958;
	public static int layout7f0c005f = 2131492959;
	public static int layout7f0c0060 = 2131492960;
	public static int layout7f0c0061 = 2131492961;
	public static int layout7f0c0062 = 2131492962;
	public static int layout7f0c0065 = 2131492965;
	/**
	 * The literals continue with smaller values than the run above. The fields are not in numeric
	 * order and some numbers are skipped (2131492901 lies between 2131492900 and 2131492902 but
	 * has no field), so no value can be inferred from its neighbours.
	 */
	public static int layout7f0c001d = 2131492893;
	public static int layout7f0c001e = 2131492894;
	public static int layout7f0c001f = 2131492895;
	public static int layout7f0c0020 = 2131492896;
	public static int layout7f0c0021 = 2131492897;
	public static int layout7f0c0022 = 2131492898;
	public static int layout7f0c0023 = 2131492899;
	public static int layout7f0c0024 = 2131492900;
	public static int layout7f0c0026 = 2131492902;
	public static int layout7f0c0027 = 2131492903;
	public static int layout7f0c0028 = 2131492904;
	public static int layout7f0c0029 = 2131492905;
	public static int layout7f0c002a = 2131492906;
	public static int layout7f0c002b = 2131492907;
	public static int layout7f0c002c = 2131492908;
	public static int layout7f0c002d = 2131492909;
	public static int layout7f0c002e = 2131492910;
	public static int layout7f0c002f = 2131492911;
	public static int layout7f0c0030 = 2131492912;
	public static int layout7f0c0031 = 2131492913;
	public static int layout7f0c0032 = 2131492914;
	public static int layout7f0c0033 = 2131492915;
	public static int layout7f0c0034 = 2131492916;
	public static int layout7f0c0035 = 2131492917;
	public static int layout7f0c0036 = 2131492918;
	public static int layout7f0c0037 = 2131492919;

    /**
     * Each field below copies the R.layout entry written beside it; the field name is either a
     * camelCase form of that entry or the entry's own underscored name.
     */
    public static int activityHome = R.layout.activity_home;
    public static int activityLogin = R.layout.activity_login;
    public static int activityOneAuth = R.layout.activity_one_auth;
    public static int activityPasswordAuth = R.layout.activity_password_auth;
    public static int activityRadius = R.layout.activity_radius;
    /**
     * Several screens have both a plain layout and a _bc variant, such as activityRadius and
     * activityRadiusBc, and a caller gets one or the other only by which field it reads.
     */
    public static int activityRadiusBc = R.layout.activity_radius_bc;
    public static int activityRsaPasscode = R.layout.activity_rsa_passcode;
    public static int activityRsaPin = R.layout.activity_rsa_pin;
    public static int activityVerifyUser = R.layout.activity_verify_user;
    public static int activityVerifyUserBc = R.layout.activity_verify_user_bc;
    public static int activityYubikey = R.layout.activity_yubikey;
    public static int activityYubikeyBc = R.layout.activity_yubikey_bc;
    public static int activityZohoOneAuth = R.layout.activity_zoho_one_auth;
    public static int activity_backup_code = R.layout.activity_backup_code;
    public static int activity_change_password = R.layout.activity_change_password;
    public static int activity_duo = R.layout.activity_duo;
    public static int activity_msauth_code = R.layout.activity_msauth_code;
    public static int activity_saml_auth = R.layout.activity_saml_auth;
    public static int activity_security_qa = R.layout.activity_security_qa;
    public static int alertBox = R.layout.alert_box;
    public static int biometricLayout = R.layout.biometric_layout;
    public static int chooseRecipient = R.layout.choose_recipient;
    /**
     * chooseVerifyMode holds choose_verify_mode_bc, while choose_verify_mode just below holds the
     * layout without the suffix, so these similar names lead to different files.
     */
    public static int chooseVerifyMode = R.layout.choose_verify_mode_bc;
    public static int choose_verify_mode = R.layout.choose_verify_mode;
    public static int confirmBox = R.layout.confirm_box;
    /**
     * dialog_loading, loadingDialog and progress_dialog each name a different layout resource.
     */
    public static int dialog_loading = R.layout.dialog_loading;
    public static int duo = R.layout.duo;
    public static int enrollLayout = R.layout.duo_enroll;
    public static int fr_te_mfaverificationcode = R.layout.fr_te_mfaverificationcode;
    public static int loadingDialog = R.layout.loading_dialog;
    public static int mailSmsCodeLayout = R.layout.mail_sms_code_layout;
    public static int mobAuthCodeLayout = R.layout.mob_auth_code_layout;
    public static int multialertbox = R.layout.multialertbox;
    public static int notificationAlertBox = R.layout.notification_alert_box;
    public static int oneAuthScreen = R.layout.one_auth_screen;
    public static int privacyPolicyView = R.layout.privacy_policy_view;
    public static int progress_dialog = R.layout.progress_dialog;
    public static int rsaPasscodeLayout = R.layout.rsa_passcode_layout;
    public static int rsaPinLayout = R.layout.rsa_pin_layout;
    public static int samlAuth = R.layout.saml_auth;
    public static int scanCode = R.layout.scan_code;
    public static int securityQa = R.layout.security_qa;
    public static int sendMailLayout = R.layout.send_mail_layout;
    public static int verificationCodeLayout = R.layout.verification_code_layout;
    public static int yubikeyReader = R.layout.yubikey_reader;
    public static int notificationLayout = R.layout.notification_layout;
    public static int sessionExpiryLayout = R.layout.session_expiry_i5;
    /**
     * popupView, the last R-backed field, names popup_view_i5.
     */
    public static int popupView = R.layout.popup_view_i5;
}
