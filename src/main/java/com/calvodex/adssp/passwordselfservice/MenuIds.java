package com.calvodex.adssp.passwordselfservice;

// Named resource ids, taken from R.
public abstract class MenuIds {
    public static int activity_server = R.layout.activity_server;
    public static int login = R.layout.login;
    public static int mailSmsMenu = R.layout.mail_sms_menu;
    public static int main_menu = R.layout.main_menu;
    public static int menu_msauth_code = R.layout.menu_msauth_code;
    public static int mobAuthMenu = R.layout.mob_auth_menu;
    public static int optionsMenu = R.layout.options_menu;
    public static int options_menu = R.layout.options_menu;
    public static int securityQa = R.layout.security_qa;
    public static int security_qa = R.layout.security_qa;
    public static int verificationCodeMenu = R.layout.verification_code_menu;
    public static int yubikeyMenu = R.layout.yubikey_menu;
}
