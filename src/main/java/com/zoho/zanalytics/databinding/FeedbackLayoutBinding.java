/*
 * Looks up the feedback form's views once in the constructor and exposes them as public fields;
 * there is no bound variable, so callers read and write the views directly. Several fields are
 * aliases: chained assignments give two or three field names the same view object, so a change
 * made through one name is seen through all of them.
 */
package com.zoho.zanalytics.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.zanalytics.R;

/**
 * Layout feedback_layout: the message, the attachments, whether the account, the system logs and
 * the diagnostic info go with it. The feedback screen, its activity and its model each name some
 * views their own way; those names stand for the same views (a check box is its row's label).
 */
public class FeedbackLayoutBinding extends LayoutBinding {
    public final View feedbackArea;
    public final EditText feedbackDescription, feedbackInput;
    public final LinearLayout attachmentsLayout, attachmentsContainer;
    public final TextView attachmentsTitle;
    public final RecyclerView attachmentsList;
    public final CheckBox emailCheckbox, emailSwitch, accountSwitch;
    public final EditText emailText, emailInput, accountText;
    public final CheckBox systemLogsCheckbox, logsSwitch;
    public final TextView systemLogsLabel, systemLogsLink;
    public final View systemLogsDivider;
    public final CheckBox diagnosticInfoCheckbox, dynsSwitch;
    public final TextView diagnosticInfoLabel, diagnosticInfoLink;
    public final View diagnosticInfoDivider;

    public FeedbackLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        feedbackArea = root.findViewById(R.id.feedback_area);
        feedbackDescription = feedbackInput = root.findViewById(R.id.feedback_description);
        attachmentsLayout = attachmentsContainer = root.findViewById(R.id.attachments_layout);
        attachmentsTitle = root.findViewById(R.id.attachments_title);
        attachmentsList = root.findViewById(R.id.attachments_list);
        // All three switch names point at the email_checkbox view, and the three text names below
        // at email_text, so toggling accountSwitch is the same as toggling emailCheckbox.
        emailCheckbox = emailSwitch = accountSwitch = root.findViewById(R.id.email_checkbox);
        emailText = emailInput = accountText = root.findViewById(R.id.email_text);
        systemLogsCheckbox = logsSwitch = root.findViewById(R.id.system_logs_checkbox);
        // A CheckBox is a TextView, so the label field is the check box itself and setting its
        // text changes the check box's own caption, not a separate view.
        systemLogsLabel = systemLogsCheckbox;
        systemLogsLink = root.findViewById(R.id.system_logs_link);
        systemLogsDivider = root.findViewById(R.id.system_logs_divider);
        // Same pattern as the system logs row: the check box, dynsSwitch and the label below are
        // one view.
        diagnosticInfoCheckbox = dynsSwitch = root.findViewById(R.id.diagnostic_info_checkbox);
        diagnosticInfoLabel = diagnosticInfoCheckbox;
        diagnosticInfoLink = root.findViewById(R.id.diagnostic_info_link);
        diagnosticInfoDivider = root.findViewById(R.id.diagnostic_info_divider);
    }
}
