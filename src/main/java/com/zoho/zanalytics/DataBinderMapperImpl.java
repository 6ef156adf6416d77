/*
 * Maps layout resources and view tags to the data binding classes for the feedback, report,
 * sentiment, attachment and diagnostic screens. getDataBinder turns a layout id into a small
 * internal code through layoutIdMap. It then checks the root view's tag against the tag strings
 * that layout may carry, and builds the matching binding. getLayoutId and convertBrIdToString are
 * the reverse lookups, served from two nested tables that Java loads on first use.
 * collectDependencies adds the base adapters mapper so that its layouts resolve too.
 */
package com.zoho.zanalytics;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.zoho.zanalytics.databinding.EmailPromptDialogBinding;
import com.zoho.zanalytics.databinding.FeedbackLayoutBinding;
import com.zoho.zanalytics.databinding.OtherDetailsBinding;
import com.zoho.zanalytics.databinding.ReportBugBinding;
import com.zoho.zanalytics.databinding.ReportDialogBinding;
import com.zoho.zanalytics.databinding.SentimentDialogBinding;
import com.zoho.zanalytics.databinding.NavbarBinding;
import com.zoho.zanalytics.databinding.DiagnosticInfoBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no per-instance state; every lookup reads the static tables.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * The layouts of the screens built here (capacity 15 leaves room). Each value must equal a case label in
     * getDataBinder's switch, or that layout is never bound.
     */
    private static final SparseIntArray layoutIdMap = new SparseIntArray(15);
    static
    {
        // The codes need not be consecutive; 1, 4, 10 and 11 are not used by any layout in this
        // map.
        layoutIdMap.put(R.layout.email_prompt_dialog, 2);
        layoutIdMap.put(R.layout.feedback_layout, 3);
        layoutIdMap.put(R.layout.other_details_layout, 5);
        layoutIdMap.put(R.layout.report_bug_layout, 6);
        layoutIdMap.put(R.layout.report_dialog, 7);
        layoutIdMap.put(R.layout.sentiment_dialog, 8);
        layoutIdMap.put(R.layout.sentiment_layout, 9);
        layoutIdMap.put(R.layout.single_attachment, 12);
        layoutIdMap.put(R.layout.single_diagnostic_info, 13);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // SparseIntArray.get returns 0 for a layout that is not in the map, so such layouts skip
        // the switch and get null.
        int localizedLayoutId = layoutIdMap.get(layoutId);
        if(localizedLayoutId > 0) {
            // The root view's tag names the resource variant that was inflated, such as a default
            // or landscape file. Without a tag no variant can be matched, so this throws rather
            // than returning null.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  2: {
                    // Layouts with one resource file accept only one tag; cases 5, 7, 8, 9, 12 and
                    // 13 follow the same pattern.
                    if("layout/email_prompt_dialog_0".equals(tag)) {
                        return new EmailPromptDialogBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for email_prompt_dialog is invalid. Received: " + tag);
                }
                // feedback_layout has a default and a landscape variant; both produce the same
                // binding class, and any other tag throws.
                case  3: {
                    if("layout-land/feedback_layout_0".equals(tag)) {
                        return new FeedbackLayoutBinding(bindingComponent, view);
                    }
                    if("layout/feedback_layout_0".equals(tag)) {
                        return new FeedbackLayoutBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for feedback_layout is invalid. Received: " + tag);
                }
                case  5: {
                    if("layout/other_details_layout_0".equals(tag)) {
                        return new OtherDetailsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for other_details_layout is invalid. Received: " + tag);
                }
                // Same two-variant check as feedback_layout, here testing the default tag first.
                case  6: {
                    if("layout/report_bug_layout_0".equals(tag)) {
                        return new ReportBugBinding(bindingComponent, view);
                    }
                    if("layout-land/report_bug_layout_0".equals(tag)) {
                        return new ReportBugBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for report_bug_layout is invalid. Received: " + tag);
                }
                case  7: {
                    if("layout/report_dialog_0".equals(tag)) {
                        return new ReportDialogBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for report_dialog is invalid. Received: " + tag);
                }
                case  8: {
                    if("layout/sentiment_dialog_0".equals(tag)) {
                        return new SentimentDialogBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for sentiment_dialog is invalid. Received: " + tag);
                }
                case  9: {
                    if("layout/sentiment_layout_0".equals(tag)) {
                        return new NavbarBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for sentiment_layout is invalid. Received: " + tag);
                }
                case  12: {
                    if("layout/single_attachment_0".equals(tag)) {
                        return new SingleAttachmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for single_attachment is invalid. Received: " + tag);
                }
                case  13: {
                    if("layout/single_diagnostic_info_0".equals(tag)) {
                        return new DiagnosticInfoBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for single_diagnostic_info is invalid. Received: " + tag);
                }
            }
        }
        // Reached for unmapped layouts only; every mapped code either returns a binding or throws
        // above.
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
    public int getLayoutId(String tag) {
        // A null or unknown tag yields 0 rather than null.
        Integer id = tag == null ? null : InnerLayoutIdLookup.sKeys.get(tag);
        return id == null ? 0 : id;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Unknown ids return null, since SparseArray.get has no entry for them.
        return InnerBrLookup.sKeys.get(id);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Reverse lookup from tag string to layout id. The two variants of feedback_layout and of
     * report_bug_layout share one id each, so 11 keys cover 9 layouts.
     */
    private static class InnerLayoutIdLookup {
        /**
         * An initial capacity of 17 is above the 11 keys, so the map does not resize.
         */
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(17);

        static {
            sKeys.put("layout/email_prompt_dialog_0", R.layout.email_prompt_dialog);
            sKeys.put("layout-land/feedback_layout_0", R.layout.feedback_layout);
            sKeys.put("layout/feedback_layout_0", R.layout.feedback_layout);
            sKeys.put("layout/other_details_layout_0", R.layout.other_details_layout);
            sKeys.put("layout/report_bug_layout_0", R.layout.report_bug_layout);
            sKeys.put("layout-land/report_bug_layout_0", R.layout.report_bug_layout);
            sKeys.put("layout/report_dialog_0", R.layout.report_dialog);
            sKeys.put("layout/sentiment_dialog_0", R.layout.sentiment_dialog);
            sKeys.put("layout/sentiment_layout_0", R.layout.sentiment_layout);
            sKeys.put("layout/single_attachment_0", R.layout.single_attachment);
            sKeys.put("layout/single_diagnostic_info_0", R.layout.single_diagnostic_info);
        }
    }

    /**
     * Binding variable names indexed by BR id. Entry 0 is "_all", and the 17 entries outgrow the
     * initial capacity of 16.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(16);

        static {
            // Id 0, "_all", is the data binding catch-all id used when every binding variable
            // should be refreshed.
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
            sKeys.put(15, "size");
            sKeys.put(16, "name");
        }
    }
}
