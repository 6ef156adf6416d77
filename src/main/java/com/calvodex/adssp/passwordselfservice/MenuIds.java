/*
 * Static aliases for menu ids in R, set when the class loads; several names share one resource.
 */
package com.calvodex.adssp.passwordselfservice;

// Named resource ids, taken from R.
public abstract class MenuIds {
    /**
     * loginMenu, resetPassword, sessionExpiryMenu and unlockAccountMenu all hold
     * R.menu.options_bc, so changing that menu changes all four.
     */
    public static int loginMenu = R.menu.options_bc;
    public static int resetPassword = R.menu.options_bc;
    public static int sessionExpiryMenu = R.menu.options_bc;
    public static int unlockAccountMenu = R.menu.options_bc;
    public static int menuUnlockAccount = R.menu.unlock_account_i6;
    public static int reset = R.menu.reset_password_i6;
    public static int verification_code = R.menu.verification_code_acca;
    public static int login = R.menu.login;
    public static int mailSmsMenu = R.menu.mail_sms_menu_acca;
    public static int main_menu = R.menu.main_menu;
    public static int menu_msauth_code = R.menu.menu_msauth_code;
    public static int mobAuthMenu = R.menu.mob_auth_menu;
    /**
     * optionsMenu and options_menu both hold R.menu.optionsMenu.
     */
    public static int optionsMenu = R.menu.optionsMenu;
    public static int options_menu = R.menu.optionsMenu;
    /**
     * securityQa and security_qa point to different menus, security_qa_bc and security_qa_acca,
     * despite their similar names.
     */
    public static int securityQa = R.menu.security_qa_bc;
    public static int security_qa = R.menu.security_qa_acca;
    public static int verificationCodeMenu = R.menu.verification_code_menu_bc;
    public static int yubikeyMenu = R.menu.yubikey_menu;
    public static int yubikeyMenuBc = R.menu.yubikey_menu_bc;
    public static int menuSessionExpiry = R.menu.session_expiry_i5;
}
