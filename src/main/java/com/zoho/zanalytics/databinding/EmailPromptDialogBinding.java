/*
 * Wires the email prompt's two actions to a SentimentModel: setModel stores the model and
 * schedules a rebind, and bind attaches the click handlers.
 */
package com.zoho.zanalytics.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.zoho.zanalytics.R;
import com.zoho.zanalytics.SentimentModel;

/** Layout email_prompt_dialog: asks whether the feedback goes with the user's email after all. */
public class EmailPromptDialogBinding extends LayoutBinding {
    public final TextView primaryAction, secondaryAction;
    private SentimentModel model;

    public EmailPromptDialogBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        primaryAction = root.findViewById(R.id.primary_action);
        secondaryAction = root.findViewById(R.id.secondary_action);
    }

    public void setModel(SentimentModel model) {
        this.model = model;
        bindVariable(model);
    }

    @Override
    protected void bind() {
        // A null model throws NullPointerException here, because a method reference on a null
        // receiver fails as soon as it is evaluated.
        primaryAction.setOnClickListener(model::onConfirmClick);
        secondaryAction.setOnClickListener(model::onDismissClick);
    }
}
