/*
 * Data-binding model for the sentiment dialog. Its click handlers collect user details, device
 * details and pending log lines into Utils, then dismiss the dialog and start SentimentActivity
 * with type 1 for feedback or type 0 for report bug. The report-bug path also captures the current
 * screen and saves it under the "bitmap"/"sff" keys that SentimentActivity.saveScribble reads
 * back. Close and dismiss act only when the stored dialog is showing.
 */
package com.zoho.zanalytics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SentimentDialogModel
{
    /**
     * Sent as the "source" extra; nothing here changes it from 0.
     */
    int source = 0;

    /**
     * Loads a color resource as the dialog background drawable.
     */
    public Drawable getBackgroundDrawable()
    {
        return Utils.getContext().getResources().getDrawable(R.color.janalytics_wite);
    }

    /**
     * Builds the header list. A "User Details" header is added only if stringCache has entries,
     * followed by one "\nkey\nvalue" line per entry, then the same for stringStore under "Device
     * Details". For example, stringCache {name=A} with an empty stringStore gives ["HEADER:User
     * Details\n", "\nname\nA"].
     */
    public void onFeedbackClick(View view)
    {
        try
        {
            List<String> headers = new ArrayList<>();
            if(Utils.stringCache.size() > 0)
            {
                headers.add("HEADER:User Details\n");
            }

            for(Map.Entry<String,String> entry : Utils.stringCache.entrySet())
            {
                headers.add("\n"+entry.getKey()+"\n"+entry.getValue());
            }

            if(Utils.stringStore.size() > 0)
            {
                headers.add("HEADER:\nDevice Details\n");
            }

            for(Map.Entry<String,String> entry : Utils.stringStore.entrySet())
            {
                headers.add("\n"+entry.getKey()+"\n"+entry.getValue());
            }

            Utils.setLogLines(headers);

            // Joins pendingLogs with a newline after each entry, so ["a","b"] becomes "a\nb\n" and
            // an empty list gives an empty string.
            StringBuilder appInfo = new StringBuilder();

            for(int i = 0 ; i < Utils.pendingLogs.size();i++)
            {
                appInfo.append(Utils.pendingLogs.get(i));
                appInfo.append("\n");
            }

            Utils.setAttachmentName(appInfo.toString());

            if(ShakeForFeedbackEngine.dialog != null && ShakeForFeedbackEngine.dialog.isShowing())
            {
                ShakeForFeedbackEngine.dialog.dismiss();
            }

            // Utils is filled before the start, because SentimentActivity reads it in its field
            // initializers.
            Intent intent = new Intent(Utils.getActivity(), SentimentActivity.class);
            intent.putExtra("source", source);
            intent.putExtra("type", 1);
            Utils.getActivity().startActivity(intent);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public int getBlackColor()
    {
        return Utils.getContext().getResources().getColor(R.color.janalytics_black);
    }

    /**
     * Prepares the same headers and log text as onFeedbackClick, then captures the screen before
     * opening the report-bug screen.
     */
    public void onReportBugClick(View view)
    {
        try
        {

            List<String> headers = new ArrayList<>();

            if (Utils.stringCache.size() > 0) {
                headers.add("HEADER:User Details\n");
            }

            for (Map.Entry<String, String> entry : Utils.stringCache.entrySet()) {
                headers.add("\n" + entry.getKey() + "\n" + entry.getValue());
            }

            if (Utils.stringStore.size() > 0) {
                headers.add("HEADER:\nDevice Details\n");
            }

            for (Map.Entry<String, String> entry : Utils.stringStore.entrySet()) {
                headers.add("\n" + entry.getKey() + "\n" + entry.getValue());
            }

            Utils.setLogLines(headers);

            StringBuilder appInfo = new StringBuilder();

            for (int i = 0; i < Utils.pendingLogs.size(); i++)
            {
                appInfo.append(Utils.pendingLogs.get(i));
                appInfo.append("\n");
            }

            Utils.setAttachmentName(appInfo.toString());

            // Enabling the drawing cache captures the window's current pixels. createBitmap copies
            // them, so the bitmap stays valid after the cache is turned off.
            View rootView = Utils.getActivity().getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            /* remove the previous screenshots whenever report-bug is invoked */
            PrefWrapper.clearBitmap(Utils.getActivity());
            // Saved under the same keys that SentimentActivity.saveScribble loads from.
            PrefWrapper.saveBitmap(bitmap, Utils.getActivity(), "bitmap", "sff");

            if (ShakeForFeedbackEngine.dialog != null && ShakeForFeedbackEngine.dialog.isShowing())
            {
                ShakeForFeedbackEngine.dialog.dismiss();
            }

            Intent intent = new Intent(Utils.getActivity(), SentimentActivity.class);
            intent.putExtra("source", source);
            intent.putExtra("type", 0);
            Utils.getActivity().startActivity(intent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public int getGreyColor()
    {
        return Utils.getContext().getResources().getColor(R.color.janalytics_grey);
    }

    /**
     * Turns off shake detection and notifies the registered disable listener, if any, before
     * dismissing. Nothing happens when no dialog is showing.
     */
    public void onCloseClick(View view)
    {
        if(ShakeForFeedbackEngine.dialog != null && ShakeForFeedbackEngine.dialog.isShowing())
        {
            ShakeForFeedback.disable();
            ShakeForFeedbackOnDisableListener shakeListener = ConfigLoaders.getShakeListener();
            if(shakeListener != null)
            {
                shakeListener.onDisable();
            }
            ShakeForFeedbackEngine.dialog.dismiss();
        }
    }

    /**
     * Dismisses the showing dialog without disabling shake detection.
     */
    public void onDismissClick(View view)
    {
        if(ShakeForFeedbackEngine.dialog != null && ShakeForFeedbackEngine.dialog.isShowing())
        {
            ShakeForFeedbackEngine.dialog.dismiss();
        }
    }
}
