/*
 * Wraps the inflated update-alert layout: inflate is the only way to build it, the constructor
 * looks up each view once by id, and callers reach the views through the public fields or getRoot.
 * setAlertUi then paints those views from an AppUpdateAlertUI, so it must come after inflate and
 * can be called again to repaint.
 */
package com.zoho.zanalytics.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zoho.zanalytics.AppUpdateAlertUI;
import com.zoho.zanalytics.R;

/** The views of the update alert (layout zanalytics_app_update_alert); setAlertUi applies its look. */
public class AppUpdateAlertBinding {
    private final View root;
    public final ImageView iconView;
    public final TextView titleView, descriptionView, versionView;
    public final Button updateButton, remindButton, ignoreButton;

    private AppUpdateAlertBinding(View root) {
        this.root = root;
        iconView = root.findViewById(R.id.zanalytics_update_icon);
        titleView = root.findViewById(R.id.zanalytics_update_title);
        descriptionView = root.findViewById(R.id.zanalytics_update_description);
        versionView = root.findViewById(R.id.zanalytics_update_version);
        updateButton = root.findViewById(R.id.zanalytics_update_now);
        remindButton = root.findViewById(R.id.zanalytics_update_remind);
        ignoreButton = root.findViewById(R.id.zanalytics_update_ignore);
    }

    /**
     * Inflates with no parent and attachToRoot false, so the root comes back unattached and the
     * caller must add it to a dialog or container itself.
     */
    public static AppUpdateAlertBinding inflate(LayoutInflater inflater) {
        return new AppUpdateAlertBinding(inflater.inflate(R.layout.zanalytics_app_update_alert, null, false));
    }

    public View getRoot() {
        return root;
    }

    /**
     * The update button takes the content color while remind and ignore share the theme color, and
     * description and version share the translucent black.
     */
    public void setAlertUi(AppUpdateAlertUI ui) {
        root.setBackgroundColor(ui.getWhiteColor());
        iconView.setImageDrawable(ui.getAlertIconDrawable());
        titleView.setTextColor(ui.getBlackColor());
        descriptionView.setTextColor(ui.getTranslucentBlackColor());
        versionView.setTextColor(ui.getTranslucentBlackColor());
        updateButton.setTextColor(ui.getContentColor());
        remindButton.setTextColor(ui.getThemeColor());
        ignoreButton.setTextColor(ui.getThemeColor());
    }
}
