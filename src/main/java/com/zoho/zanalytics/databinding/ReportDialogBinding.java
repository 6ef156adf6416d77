/*
 * Binds the report dialog's three text actions to a ReportDialogModel: setModel keeps the model
 * and schedules a rebind, and bind sets each text's click handler, so the handlers exist only once
 * that pending rebind has run.
 */
package com.zoho.zanalytics.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.zoho.zanalytics.R;
import com.zoho.zanalytics.ReportDialogModel;

/** Layout report_dialog: report a bug with the screenshot just taken, not now, or share it. */
public class ReportDialogBinding extends LayoutBinding {
    public final TextView primaryActionText, secondaryActionText, tertiaryActionText;
    private ReportDialogModel model;

    public ReportDialogBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        primaryActionText = root.findViewById(R.id.primary_action_text);
        secondaryActionText = root.findViewById(R.id.secondary_action_text);
        tertiaryActionText = root.findViewById(R.id.tertiary_action_text);
    }

    public void setModel(ReportDialogModel model) {
        this.model = model;
        bindVariable(model);
    }

    @Override
    protected void bind() {
        // Primary is yes, secondary is no and tertiary is share; a null model throws here when the
        // method references are created.
        primaryActionText.setOnClickListener(model::onYesClick);
        secondaryActionText.setOnClickListener(model::onNoClick);
        tertiaryActionText.setOnClickListener(model::onShareClick);
    }
}
