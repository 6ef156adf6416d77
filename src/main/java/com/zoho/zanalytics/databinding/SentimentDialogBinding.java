/*
 * Binds the sentiment dialog's two actions to a SentimentDialogModel, stored by setModel, which
 * schedules bind to attach the click handlers.
 */
package com.zoho.zanalytics.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.zoho.zanalytics.R;
import com.zoho.zanalytics.SentimentDialogModel;

/** Layout sentiment_dialog: give feedback or report a bug. */
public class SentimentDialogBinding extends LayoutBinding {
    public final TextView primaryActionText, secondaryActionText;
    private SentimentDialogModel model;

    public SentimentDialogBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        primaryActionText = root.findViewById(R.id.primary_action_text);
        secondaryActionText = root.findViewById(R.id.secondary_action_text);
    }

    public void setModel(SentimentDialogModel model) {
        this.model = model;
        bindVariable(model);
    }

    @Override
    protected void bind() {
        // Primary goes to onFeedbackClick and secondary to onReportBugClick; calling setModel
        // again points both at the new model at the next rebind.
        primaryActionText.setOnClickListener(model::onFeedbackClick);
        secondaryActionText.setOnClickListener(model::onReportBugClick);
    }
}
