/*
 * Handles the buttons of the screenshot report dialog. The yes path gathers cached user and device
 * strings and pending log lines into Utils, grabs the current window as a bitmap and stores it
 * through PrefWrapper. It then closes the dialog and opens SentimentActivity. The share path sends
 * a file through the system chooser, and the no path records the refusal and closes the dialog.
 * The yes and share paths both read the current activity from Utils.getActivity(), so it must be
 * set before a click arrives.
 */
package com.zoho.zanalytics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Click handlers for the screenshot report dialog held in ShakeForFeedbackEngine.dialog.
 */
public class ReportDialogModel {
    /**
     * Resolves the color resource R.color.janalytics_wite into a Drawable through the Resources of
     * the context from Utils.getContext().
     */
    public Drawable getWhiteDrawable()
    {
       return Utils.getContext().getResources().getDrawable(R.color.janalytics_wite);
    }

     /**
      * Any exception inside is only printed, so a failure partway leaves the dialog open and
      * SentimentActivity unstarted.
      */
     public void onYesClick(View view)
     {
                 ZAnalyticsEvents.trackEvent("JAnalyticsScreenShotData_YES", null);
                 try {
                     // Builds text lines with a "HEADER:" marker before each non-empty section.
                     // For example, stringCache {"Name":"A"} gives ["HEADER:User Details\n",
                     // "\nName\nA"].
                     ArrayList<String> usersData=new ArrayList<>();
                     if(Utils.stringCache.size()>0)
                         usersData.add("HEADER:User Details\n");
                     for(Map.Entry<String,String> eachString:Utils.stringCache.entrySet())
                         usersData.add("\n"+eachString.getKey() + "\n" + eachString.getValue());
                     if(Utils.stringStore.size()>0)
                         usersData.add("HEADER:\nDevice Details\n");
                     for(Map.Entry<String,String> eachString:Utils.stringStore.entrySet())
                         usersData.add("\n"+eachString.getKey() + "\n" + eachString.getValue());
                     Utils.setLogLines(usersData);
                     // Joins pending log lines with a newline after each, so ["a","b"] becomes
                     // "a\nb\n"; SendTicketThread later sends Utils.getAttachmentName() as
                     // logfile.txt.
                     StringBuilder logcatText = new StringBuilder();
                     for (int index = 0; index < Utils.pendingLogs.size(); index++) {
                         logcatText.append(Utils.pendingLogs.get(index));
                         logcatText.append("\n");
                     }
                     Utils.setAttachmentName(logcatText.toString());
                     // Capture the current screen as a bitmap
                     View v = Utils.getActivity().getWindow()
                             .getDecorView().getRootView();
                     // The drawing cache must be enabled for getDrawingCache to return the window
                     // image, and the copy is taken before the cache is switched off again.
                     v.setDrawingCacheEnabled(true);
                     Bitmap bitmapCache = Bitmap.createBitmap(v.getDrawingCache());
                     v.setDrawingCacheEnabled(false);

                     // The earlier stored bitmap is cleared first, so only the newest capture
                     // stays under the "bitmap" key.
                     PrefWrapper.clearBitmap(Utils.getActivity());
                     PrefWrapper.saveBitmap(bitmapCache, Utils.getActivity(), "bitmap", "sff");

                     // Guards against a missing or already closed dialog.
                     if (ShakeForFeedbackEngine.dialog != null && ShakeForFeedbackEngine.dialog.isShowing()) {
                         ShakeForFeedbackEngine.dialog.dismiss();
                     }

                     // Source 0 and type 0 are the extras SentimentActivity receives for this
                     // screenshot flow.
                     Intent startSentiment = new Intent(Utils.getActivity(), SentimentActivity.class);
                     startSentiment.putExtra("source", 0);
                     startSentiment.putExtra("type", 0);
                     Utils.getActivity().startActivity(startSentiment);
                 }
                 catch (Exception ex)
                 {
                     ex.printStackTrace();
                 }
     }

    /**
     * The share listener runs before the chooser opens.
     */
    public void onShareClick(View view)
    {
                if (ShakeForFeedbackEngine.shareListener != null)
                    ShakeForFeedbackEngine.shareListener.onShare();
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("image/jpeg");
                // The authority must match the FileProvider declared for the app; otherwise
                // getUriForFile throws IllegalArgumentException.
                i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Utils.getActivity(), Utils.getActivity().getPackageName() + ".zanalytics.fileprovider", new File(Utils.defaultSuffix)));
                // Gives the receiving app read access to the content URI.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Utils.getActivity().startActivity(Intent.createChooser(i, "Share Image"));

    }
    /**
     * Expects ShakeForFeedbackEngine.dialog to be set, as it dismisses without the null check that
     * onYesClick uses.
     */
    public void onNoClick(View view)
    {
                ZAnalyticsEvents.trackEvent("JAnalyticsScreenShotData_NO", null);
                Utils.syncScreenshotSetting();
                ShakeForFeedbackEngine.dialog.dismiss();
    }


}
