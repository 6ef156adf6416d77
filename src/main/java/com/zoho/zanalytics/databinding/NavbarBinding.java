/*
 * Binds the feedback screens' toolbar to a SentimentModel: the constructor finds the bar, its
 * title, three icons and the content frame, setModel stores the model and schedules a rebind, and
 * bind attaches the icon clicks.
 */
package com.zoho.zanalytics.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;

import com.zoho.zanalytics.R;
import com.zoho.zanalytics.SentimentModel;

/** Layout sentiment_layout: the feedback screens' bar (send, attach, done) over their frame. */
public class NavbarBinding extends LayoutBinding {
    public final Toolbar toolbar;
    public final TextView title, titleText;
    public final ImageView feedbackPrimaryIcon, feedbackSecondaryIcon, reportBugIcon;
    public final FrameLayout sentimentFrame;
    private SentimentModel model;

    public NavbarBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        toolbar = root.findViewById(R.id.toolbar);
        // title and titleText are the same TextView.
        title = titleText = root.findViewById(R.id.title_text);
        feedbackPrimaryIcon = root.findViewById(R.id.feedback_primary_icon);
        feedbackSecondaryIcon = root.findViewById(R.id.feedback_secondary_icon);
        reportBugIcon = root.findViewById(R.id.report_bug_icon);
        sentimentFrame = root.findViewById(R.id.sentiment_frame);
    }

    public void setModel(SentimentModel model) {
        this.model = model;
        bindVariable(model);
    }

    @Override
    protected void bind() {
        // The primary icon calls submitFeedback, the secondary onAttachImageClick and the
        // report-bug icon showLoaderDialog; a null model fails here when the references are
        // created.
        feedbackPrimaryIcon.setOnClickListener(model::submitFeedback);
        feedbackSecondaryIcon.setOnClickListener(model::onAttachImageClick);
        reportBugIcon.setOnClickListener(model::showLoaderDialog);
    }
}
