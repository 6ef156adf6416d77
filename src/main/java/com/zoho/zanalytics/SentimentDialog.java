/*
 * Builds and shows the shake-triggered prompt dialog. show picks one of two layouts by whether
 * content is empty and binds a matching model. It records the content in Utils.lastSessionKey and
 * the listener in ShakeForFeedbackEngine, and keeps the created dialog in
 * ShakeForFeedbackEngine.dialog, where SentimentDialogModel later dismisses it.
 */
package com.zoho.zanalytics;

import android.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import android.util.TypedValue;
import android.view.LayoutInflater;

import com.zoho.zanalytics.databinding.ReportDialogBinding;
import com.zoho.zanalytics.databinding.SentimentDialogBinding;

public class SentimentDialog
{

    /**
     * Returns quietly when Singleton.instance is null or no network is available. Any exception,
     * including one from a null content, is printed and swallowed, so the caller never sees it.
     */
    public static void show(String content, SupportStatus supportStatus)
    {
        try
        {
            if(Singleton.instance == null)
            {
                return;
            }

            if(!Utils.isNetworkAvailable())
            {
                return;
            }

            // Keeps one prompt at a time: a dialog still showing from an earlier call is dismissed
            // before the new one replaces it.
            if(ShakeForFeedbackEngine.dialog != null && ShakeForFeedbackEngine.dialog.isShowing())
            {
                ShakeForFeedbackEngine.dialog.dismiss();
            }

            ShakeForFeedbackEngine.statusListener = supportStatus;
            ShakeForFeedbackEngine.dialogBuilder = new AlertDialog.Builder(Utils.getActivity());

            ViewDataBinding viewDataBinding;

            // Empty content gives the sentiment dialog and clears lastSessionKey. Non-empty
            // content gives the report dialog, is stored as lastSessionKey and logs a tracking
            // event. With a custom theme, the action texts take colorAccent.
            if (content.isEmpty())
            {
                Utils.lastSessionKey = "";
                viewDataBinding = DataBindingUtil.inflate(LayoutInflater.from(Utils.getContext()), R.layout.sentiment_dialog, null, false);

                if (ShakeForFeedbackEngine.themeId != -1)
                {
                    TypedValue tv = new TypedValue();
                    Utils.getActivity().getTheme().resolveAttribute(R.attr.colorAccent, tv, true);
                    ((SentimentDialogBinding)viewDataBinding).primaryActionText.setTextColor(tv.data);
                    ((SentimentDialogBinding)viewDataBinding).secondaryActionText.setTextColor(tv.data);
                }

                SentimentDialogModel sentimentDialogModel = new SentimentDialogModel();
                ((SentimentDialogBinding)viewDataBinding).setModel(sentimentDialogModel);
            }
            else
            {
                Utils.lastSessionKey = content;
                viewDataBinding = DataBindingUtil.inflate(LayoutInflater.from(Utils.getContext()), R.layout.report_dialog, null, false);

                if (ShakeForFeedbackEngine.themeId != -1)
                {
                    TypedValue tv = new TypedValue();
                    Utils.getActivity().getTheme().resolveAttribute(R.attr.colorAccent, tv, true);
                    ((ReportDialogBinding)viewDataBinding).primaryActionText.setTextColor(tv.data);
                    ((ReportDialogBinding)viewDataBinding).secondaryActionText.setTextColor(tv.data);
                    ((ReportDialogBinding)viewDataBinding).tertiaryActionText.setTextColor(tv.data);
                }

                ReportDialogModel reportDialogModel = new ReportDialogModel();
                ((ReportDialogBinding)viewDataBinding).setModel(reportDialogModel);
                ZAnalyticsEvents.trackEvent("JAnalyticsScreenShotData_INVOKED", null);
            }

            ShakeForFeedbackEngine.dialogBuilder.setView(viewDataBinding.getRoot());
            ShakeForFeedbackEngine.dialog = ShakeForFeedbackEngine.dialogBuilder.create();

            // When the current activity is SentimentActivity, the dialog is still built and stored
            // but not shown.
            if(!(Utils.getActivity() instanceof SentimentActivity))
            {
                ShakeForFeedbackEngine.dialog.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
