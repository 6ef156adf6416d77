/*
 * Forwards binding events from the feedback layouts to the current activity as a
 * ShakeForFeedbackActivity. Each method casts Utils.getActivity() and calls the matching activity
 * method inside a try block that swallows every exception. When no such activity is current, the
 * call does nothing and getBinding returns null.
 */
package com.zoho.zanalytics;

import android.databinding.ViewDataBinding;
import android.view.View;

public class BaseFeedbackModel
{

    public ViewDataBinding getBinding()
    {
        try{

            return ((ShakeForFeedbackActivity)Utils.getActivity()).binding;
        }
        catch (Exception e) {

        }

        return null;
    }

    public void onSend(View view){

        try{

            ((ShakeForFeedbackActivity)Utils.getActivity()).sendFeedback();
        }
        catch (Exception e){

        }
    }

    /**
     * setTitle and setDescription share setTitleAndDescription, and each passes null for the other
     * field.
     */
    public void setTitle(String title){

        try{

            ((ShakeForFeedbackActivity)Utils.getActivity()).setTitleAndDescription(title,null);
        }
        catch (Exception e){

        }
    }

    public void onBack() {

        try{

            ((ShakeForFeedbackActivity)Utils.getActivity()).onBackClicked();
        }
        catch (Exception e){

        }
    }

    public void onAttach(View view)
    {

        try{

            ((ShakeForFeedbackActivity)Utils.getActivity()).onAttachClicked();
        }
        catch (Exception e){

        }
    }

    public void setDescription(String description)
    {

        try{

            ((ShakeForFeedbackActivity)Utils.getActivity()).setTitleAndDescription(null,description);
        }
        catch (Exception e){

        }
    }

    public void onCancel(View view)
    {

        try{

            ((ShakeForFeedbackActivity)Utils.getActivity()).onCancelClicked();
        }
        catch (Exception e){

        }
    }

    public void onScreenshot(View v){

        try{

            ((ShakeForFeedbackActivity)Utils.getActivity()).onScreenshotClicked();
        }
        catch (Exception e){

        }
    }
}
