package com.zoho.zanalytics;

import android.app.AlertDialog;

/**
 * The state the feedback screens share: the dialog on show and its builder, the loader dialog,
 * the host's look and texts for the screens (-1 or null: the SDK's own) and its listeners.
 */
class ShakeForFeedbackEngine {
    static AlertDialog dialog;
    static AlertDialog.Builder dialogBuilder;
    static AlertDialog loaderDialog;
    static AlertDialog.Builder loaderDialogBuilder;

    static int themeId = -1;
    static int toolsColorRes = -1;
    static int dimmedColorRes = -1;
    static float alphaFactor = -1;
    static int reportBugLoaderLayout = -1;
    static int feedbackLoaderLayout = -1;
    static String language;
    static String permissionDeniedText = "";
    static boolean emailPromptEnabled = true;

    static SupportStatus statusListener;
    static ChangeListener changeListener;
    static ShareListener shareListener;

    /** Told when the user turns sending the account with the feedback on or off. */
    interface ChangeListener {
        void onChange();
    }

    /** Told when the user shares the screenshot from the report dialog. */
    interface ShareListener {
        void onShare();
    }
}
