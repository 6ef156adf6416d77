/*
 * Collects int constants under short names, followed by a block of R.drawable references. The
 * short-named fields are fixed integer literals in ascending order, while the named fields at the
 * end read the generated R class. Despite the class name, that last block holds drawable
 * references. All fields are public static and not final, so they act as shared mutable state for
 * every class that reads them, and a reassignment is seen everywhere.
 */
package com.calvodex.adssp.passwordselfservice;

public abstract class IdResIds {

    /**
     * Fixed literals that are not tied to the generated R class. Regenerating R leaves them
     * unchanged, so any change there has to be matched here by hand.
     */
    public static int tr1 = 2131230802;
    public static int tr2 = 2131230803;
    public static int tr3 = 2131230806;
    public static int tr4 = 2131230809;
    public static int tr5 = 2131230815;
    public static int tr6 = 2131230816;
    public static int th1 = 2131230825;
    public static int th2 = 2131230828;
    public static int th3 = 2131230830;
    public static int th4 = 2131230833;
    public static int th5 = 2131230834;
    public static int te1 = 2131230839;
    public static int te2 = 2131230840;
    public static int te3 = 2131230873;
    public static int te4 = 2131230876;
    public static int te5 = 2131230877;
    public static int te6 = 2131230880;
    public static int te7 = 2131230881;
    public static int te8 = 2131230882;
    public static int te9 = 2131230888;
    public static int te10 = 2131230891;
    public static int te11 = 2131230892;
    public static int te12 = 2131230893;
    public static int te13 = 2131230894;
    public static int te14 = 2131230895;
    public static int te15 = 2131230904;

    /**
     * A second run of literals, still ascending, under even shorter names.
     */
    public static int h1 = 2131230905;
    public static int h2 = 2131230906;
    public static int h3 = 2131230907;
    public static int b1 = 2131230923;
    public static int b2 = 2131230924;
    public static int b3 = 2131230927;
    public static int p1 = 2131230934;
    public static int p2 = 2131230935;
    public static int p3 = 2131230943;
    public static int p4 = 2131230944;
    public static int p5 = 2131230945;
    public static int p6 = 2131230947;
    public static int p7 = 2131230951;
    public static int p8 = 2131230953;
    public static int p9 = 2131230954;
    public static int p10 = 2131230957;
    public static int p11 = 2131230958;
    public static int p12 = 2131230960;
    public static int p13 = 2131230961;

    /**
     * These read R.drawable directly, so they follow the build's generated R class and can be
     * passed wherever a drawable resource is expected.
     */
    public static int backButtonBackground = R.drawable.back_button_background;
    public static int buttonBackgroundPlain = R.drawable.button_background_plain;
    public static int buttonBackgroundWithNext = R.drawable.button_background_with_next;
    public static int cancelButtonBackground = R.drawable.cancel_button_background;
    public static int crossIcon = R.drawable.cross_icon;
    public static int feedbackNormal = R.drawable.feedback_normal;
    public static int feedbackPressed = R.drawable.feedback_pressed;
    public static int fingerprintIcon = R.drawable.fingerprint_icon;
    public static int helpNormal = R.drawable.help_normal;
    public static int helpPressed = R.drawable.help_pressed;
    public static int launcherIcon = R.drawable.launcher_icon;
    public static int nfcTagIcon = R.drawable.nfc_tag_icon;
    public static int oneAuthNormal = R.drawable.one_auth_normal;
    public static int oneAuthPressed = R.drawable.one_auth_pressed;
    public static int pushNotificationIcon = R.drawable.push_notification_icon;
    public static int qrCodeIcon = R.drawable.qr_code_icon;
    public static int scanSurfaceBackground = R.drawable.scan_surface_background;
    public static int totpIcon = R.drawable.totp_icon;
    public static int notificationIcon = R.drawable.notification_icon;
}
