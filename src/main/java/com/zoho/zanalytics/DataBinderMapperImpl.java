package com.zoho.zanalytics;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.zoho.zanalytics.databinding.ActivitySettingsBinding;
import com.zoho.zanalytics.databinding.EmailPromptDialogBinding2;
import com.zoho.zanalytics.databinding.FeedbackLayoutBinding2;
import com.zoho.zanalytics.databinding.FeedbackLayoutLandBinding;
import com.zoho.zanalytics.databinding.JanalyticsFeedbackDialogBinding;
import com.zoho.zanalytics.databinding.OtherDetailsLayoutBinding;
import com.zoho.zanalytics.databinding.ReportBugLayoutBinding;
import com.zoho.zanalytics.databinding.ReportBugLayoutLandBinding;
import com.zoho.zanalytics.databinding.ReportDialogBinding2;
import com.zoho.zanalytics.databinding.SentimentDialogBinding2;
import com.zoho.zanalytics.databinding.SentimentLayoutBinding;
import com.zoho.zanalytics.databinding.ShakeDialogBinding;
import com.zoho.zanalytics.databinding.SingleDiagnosticInfoBinding;
import com.zoho.zanalytics.databinding.VersionAlertBinding;
import com.zoho.zanalytics.databinding.ZanalyticsUserConsentBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps layout resource ids to their binding classes. The values in layoutIdMap are local case
 * labels, not resource ids.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Capacity 15 matches the fifteen layouts below. Each value must equal a case label in
     * getDataBinder's switch, or that layout is never bound.
     */
    private static final SparseIntArray layoutIdMap = new SparseIntArray(15);
    static
    {
        layoutIdMap.put(R.layout.activity_zanalytics_settings, 1);
        layoutIdMap.put(R.layout.email_prompt_dialog, 2);
        layoutIdMap.put(R.layout.feedback_layout, 3);
        layoutIdMap.put(R.layout.janalytics_feedback_dialog, 4);
        layoutIdMap.put(R.layout.other_details_layout, 5);
        layoutIdMap.put(R.layout.report_bug_layout, 6);
        layoutIdMap.put(R.layout.report_dialog, 7);
        layoutIdMap.put(R.layout.sentiment_dialog, 8);
        layoutIdMap.put(R.layout.sentiment_layout, 9);
        layoutIdMap.put(R.layout.shake_dialog, 10);
        layoutIdMap.put(R.layout.shake_for_feedback_activity, 11);
        layoutIdMap.put(R.layout.single_attachment, 12);
        layoutIdMap.put(R.layout.single_diagnostic_info, 13);
        layoutIdMap.put(R.layout.version_alert, 14);
        layoutIdMap.put(R.layout.zanalytics_user_consent, 15);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // SparseIntArray.get returns 0 for an unknown id. Layouts not registered here therefore
        // skip the switch and get null.
        int localizedLayoutId = layoutIdMap.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // The tag names the resource folder and layout variant. Without it, no binding class
            // can be chosen, so a missing tag throws instead of returning null.
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Each case accepts only the exact tag strings of that layout's variants. Any other
            // tag throws IllegalArgumentException naming the layout.
            switch(localizedLayoutId) {
                case  1: {
                    if("layout/activity_zanalytics_settings_0".equals(tag)) {
                        return new ActivitySettingsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_zanalytics_settings is invalid. Received: " + tag);
                }
                case  2: {
                    if("layout/email_prompt_dialog_0".equals(tag)) {
                        return new EmailPromptDialogBinding2(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for email_prompt_dialog is invalid. Received: " + tag);
                }
                // feedback_layout has a landscape and a default variant, each with its own binding
                // class.
                case  3: {
                    if("layout-land/feedback_layout_0".equals(tag)) {
                        return new FeedbackLayoutLandBinding(bindingComponent, view);
                    }
                    if("layout/feedback_layout_0".equals(tag)) {
                        return new FeedbackLayoutBinding2(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for feedback_layout is invalid. Received: " + tag);
                }
                case  4: {
                    if("layout/janalytics_feedback_dialog_0".equals(tag)) {
                        return new JanalyticsFeedbackDialogBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for janalytics_feedback_dialog is invalid. Received: " + tag);
                }
                case  5: {
                    if("layout/other_details_layout_0".equals(tag)) {
                        return new OtherDetailsLayoutBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for other_details_layout is invalid. Received: " + tag);
                }
                // report_bug_layout also has two variants. The default tag and the layout-land tag
                // select different binding classes.
                case  6: {
                    if("layout/report_bug_layout_0".equals(tag)) {
                        return new ReportBugLayoutBinding(bindingComponent, view);
                    }
                    if("layout-land/report_bug_layout_0".equals(tag)) {
                        return new ReportBugLayoutLandBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for report_bug_layout is invalid. Received: " + tag);
                }
                case  7: {
                    if("layout/report_dialog_0".equals(tag)) {
                        return new ReportDialogBinding2(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for report_dialog is invalid. Received: " + tag);
                }
                case  8: {
                    if("layout/sentiment_dialog_0".equals(tag)) {
                        return new SentimentDialogBinding2(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for sentiment_dialog is invalid. Received: " + tag);
                }
                case  9: {
                    if("layout/sentiment_layout_0".equals(tag)) {
                        return new SentimentLayoutBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for sentiment_layout is invalid. Received: " + tag);
                }
                case  10: {
                    if("layout/shake_dialog_0".equals(tag)) {
                        return new ShakeDialogBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for shake_dialog is invalid. Received: " + tag);
                }
                // Cases 11 and 12 construct the Impl classes directly.
                case  11: {
                    if("layout/shake_for_feedback_activity_0".equals(tag)) {
                        return new ShakeBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for shake_for_feedback_activity is invalid. Received: " + tag);
                }
                case  12: {
                    if("layout/single_attachment_0".equals(tag)) {
                        return new SingleAttachmentBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for single_attachment is invalid. Received: " + tag);
                }
                case  13: {
                    if("layout/single_diagnostic_info_0".equals(tag)) {
                        return new SingleDiagnosticInfoBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for single_diagnostic_info is invalid. Received: " + tag);
                }
                case  14: {
                    if("layout/version_alert_0".equals(tag)) {
                        return new VersionAlertBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for version_alert is invalid. Received: " + tag);
                }
                case  15: {
                    if("layout/zanalytics_user_consent_0".equals(tag)) {
                        return new ZanalyticsUserConsentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for zanalytics_user_consent is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIdMap.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Reverse lookup from tag string to layout id. The two variants of feedback_layout and of
     * report_bug_layout share one id each, so 17 keys cover 15 layouts.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(17);

        static {
            sKeys.put("layout/activity_zanalytics_settings_0", R.layout.activity_zanalytics_settings);
            sKeys.put("layout/email_prompt_dialog_0", R.layout.email_prompt_dialog);
            sKeys.put("layout-land/feedback_layout_0", R.layout.feedback_layout);
            sKeys.put("layout/feedback_layout_0", R.layout.feedback_layout);
            sKeys.put("layout/janalytics_feedback_dialog_0", R.layout.janalytics_feedback_dialog);
            sKeys.put("layout/other_details_layout_0", R.layout.other_details_layout);
            sKeys.put("layout/report_bug_layout_0", R.layout.report_bug_layout);
            sKeys.put("layout-land/report_bug_layout_0", R.layout.report_bug_layout);
            sKeys.put("layout/report_dialog_0", R.layout.report_dialog);
            sKeys.put("layout/sentiment_dialog_0", R.layout.sentiment_dialog);
            sKeys.put("layout/sentiment_layout_0", R.layout.sentiment_layout);
            sKeys.put("layout/shake_dialog_0", R.layout.shake_dialog);
            sKeys.put("layout/shake_for_feedback_activity_0", R.layout.shake_for_feedback_activity);
            sKeys.put("layout/single_attachment_0", R.layout.single_attachment);
            sKeys.put("layout/single_diagnostic_info_0", R.layout.single_diagnostic_info);
            sKeys.put("layout/version_alert_0", R.layout.version_alert);
            sKeys.put("layout/zanalytics_user_consent_0", R.layout.zanalytics_user_consent);
        }
    }

    /**
     * Binding variable names indexed by BR id. Entry 0 is "_all", and the 15 entries fit the
     * capacity of 16.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(16);

        static {
            sKeys.put(0, "_all");
            sKeys.put(1, "shakedialog");
            sKeys.put(2, "blurIcon");
            sKeys.put(3, "maskIcon");
            sKeys.put(4, "diagnosisVar");
            sKeys.put(5, "title");
            sKeys.put(6, "defaultImpl");
            sKeys.put(7, "scribbleIcon");
            sKeys.put(8, "url");
            sKeys.put(9, "attachVar");
            sKeys.put(10, "arrowIcon");
            sKeys.put(11, "attachmentsTitle");
            sKeys.put(12, "ui");
            sKeys.put(13, "dialogVar");
            sKeys.put(14, "fileSize");
        }
    }
}
