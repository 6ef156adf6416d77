/*
 * Runs an enrollment page inside a WebView and hands its outcome back to the calling activity.
 * onCreate reads a JSON string from the RESPONSE extra, takes the page address from
 * DUO_V4_REDIRECT_URI, binds a callback to the web view, shows a loading dialog and loads the
 * page. The callback's onLoadFinished dismisses that dialog, and onResult returns the status query
 * parameter with result code 1001 and finishes. Close, cancel, back and a restart request also
 * return 1001, with the status extra set to the text "null".
 */
package com.calvodex.adssp.passwordselfservice.selfservice.duo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import org.json.JSONObject;

import app.loginflow.FlowCodes;

import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

import app.notification.NotificationHelper;

import duoweb.DuoWebBinder;
import duoweb.DuoWebCallback;

public class DuoEnrollActivity extends Activity implements FlowCodes
{

    Activity activity = this;
    private WebView webView;
    private Button closeButton;
    String response;
    String redirectUri;
    DuoWebCallback authCallback;
    Context context = this;
    /**
     * Holds the loading dialog from showDialog; it stays null until onCreate reaches showDialog,
     * which is why hideDialog checks for null.
     */
    Dialog dialog = null;
    private void setupButtons() 
    {
    	closeButton = (Button) findViewById(ViewIds.closeButton);
    	TextView cancelbtn = (TextView) findViewById(ViewIds.cancelButton);
    	
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
        		// Concatenating with null yields the four-letter string "null", so callers receive
        		// that text rather than a missing extra; the cancel button and back press send the
        		// same value.
        		intent.putExtra("status",""+null);    
        		setResult(1001, intent);
        		finish();
            }
        });
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
        		intent.putExtra("status",""+null);    
        		setResult(1001, intent);
        		finish();
            }
        });
    }   
    @Override    
    public void onBackPressed()
    {
    	// Back ends with the same cancel result as the buttons; setResult has to come before
    	// super.onBackPressed, which finishes the activity and delivers whatever result is set by
    	// then.
    	Intent intent = new Intent();
		intent.putExtra("status",""+null);    
		setResult(1001, intent);
		super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CommonViewUtil.applyScreenOrientation(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.enrollLayout);
        String loading = getResources().getString(ResourceIds.loading);
        
        try {
            // A missing extras bundle, a missing RESPONSE or malformed JSON throws here and lands
            // in the catch below, so no page loads and no dialog shows, though the buttons are
            // still wired afterwards.
            response = getIntent().getExtras().getString("RESPONSE");
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.has("DUO_V4_REDIRECT_URI")) {
            	redirectUri = jsonObject.optString("DUO_V4_REDIRECT_URI");
            }

            webView = findViewById(ViewIds.webView); 	
        	CommonViewUtil.updateButtonBar(activity,loading,"",true);       
	        authCallback = new DuoWebCallback() 
	        {
            	@Override
            	public void onPageLoaded(String authUrl) {}
	            @Override
				public void onUrlNotAuthorized()
	            {
	                String url_not_authorized ="";
	                try
	                {
	                	// The message is looked up by name at run time; if no such string exists
	                	// getIdentifier returns 0, getString throws, and the alert shows an empty
	                	// message.
	                	int urlId = getResources().getIdentifier("adssp_mobile.common.text.url_not_authorized", "string", getPackageName());
	                	url_not_authorized = getResources().getString(urlId);
	                }
	                catch(Exception e){}
	                
	                CommonViewUtil.showAlertForResult(activity, url_not_authorized, new Intent(), 18);
				}
	            @Override
				public void onRestartAuthentication()
	            {
					// Restart is handled as a cancel: it goes through onBackPressed, so the caller
					// gets status "null".
					onBackPressed();
				}
	            
	            @Override
				public void onLoadFinished()
	            {
					hideDialog(DuoEnrollActivity.this);
				}
				@Override
	            public void onResult(String response)
				{
					Uri responeseUri = Uri.parse(response);
					// For a result whose query is status=ok the extra is "ok"; with no status
					// parameter the extra is null.
					String status = responeseUri.getQueryParameter("status");
					Intent intent = new Intent();
	            	intent.putExtra("status", status);    
   					setResult(1001, intent);
	            	finish();
				}
			};
			
			// Bound before the page loads so the callbacks, including onLoadFinished for the progress
			// dialog shown next, are in place.
			DuoWebBinder.bind(activity, webView, authCallback, "*" );
			
            showDialog();
            webView.loadUrl(redirectUri);
        }
        catch (Exception e)
        {
            Log.d("ADSSPApplication", " Exception occurred :: " + e.getMessage());
        }
        setupButtons();
    }

/**
 * Static entry point that the anonymous callback uses to reach the instance's private hideDialog.
 */
static void hideDialog(DuoEnrollActivity duoEnrollActivity) {
	duoEnrollActivity.hideDialog();
	
}
private void hideDialog() {
	
	// Dismisses only a dialog that exists and is still showing, so repeated onLoadFinished calls
	// do nothing further.
	if(dialog!=null&&dialog.isShowing())	{	
		dialog.dismiss();
	}	
}
private void showDialog()
{
	dialog = new Dialog(context);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);   
	dialog.setContentView(LayoutIds.dialog_loading);   
	ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);   
	dialog.getWindow().setBackgroundDrawable(cd);
	dialog.show();
}
	@Override
	public void onPause()
	{
		super.onPause();
		AppUtils.setPausedActivity(activity);
	}

	@Override
	public void onStart() {
		super.onStart();  
	     Log.d("ADSSPApplication", "Application started Activity DuoAuthenticatorActivity");
    	// When updateCurrentActivity returns true and a pending intent is available, that intent
    	// is started as this activity starts.
    	if (NotificationHelper.updateCurrentActivity(activity)) 
    	{
    		Intent pendingIntent = NotificationHelper.getPendingIntent(activity);
    		if (pendingIntent != null) 
    		{
    			startActivity(pendingIntent);
    		}
    	}
	}

	@Override
	 public void onStop() {
	        super.onStop();
	        Log.d("ADSSPApplication", "Application stopped Activity DuoAuthenticatorActivity");
	    }
}
