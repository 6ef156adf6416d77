/*
 * Shows the privacy policy in a WebView and records the user's agreement. The agree button stays
 * dimmed and disabled until the page finishes loading. Tapping it stores a "true" preference and
 * closes with a transition. Both Back and the home icon send the user to the launcher's home
 * screen instead of earlier screens. Links inside the page open through an app chooser, the window
 * is marked secure, and onStart forwards to a pending notification intent when one is waiting.
 */
package com.calvodex.adssp.passwordselfservice.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;

public class PrivacyPolicyView  extends Activity implements DialogCallback {
	Activity activity=this;
	Button agreeButton;
	ProgressBar progressBar;
	ImageView  homeIcon;
	
	private void setListeners()
	{
		agreeButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag is stored as the string "true", not as a boolean, so readers must
				// compare strings.
				AppUtils.putStringPref("IS_PRIVACY_POLICY_AGREED", "true");
				CommonViewUtil.finishWithTransition(activity);
			}
		});
		
		homeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToHome();
			}
		});		
	}
	
	/**
	 * Back button should lead to home page
	 */
	public void goToHome(){
		// ACTION_MAIN with CATEGORY_HOME opens the device home screen. This activity is not
		// finished, so it stays in its task underneath.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		goToHome();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(LayoutIds.privacyPolicyView);
		// FLAG_SECURE blocks screenshots and hides the window's content in the recent-apps view.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		agreeButton   =(Button )findViewById(ViewIds.popupButton);
		homeIcon = (ImageView)findViewById(ViewIds.homeIcon);
		
		final WebView webView = (WebView) this.findViewById(ViewIds.webView);
		progressBar = (ProgressBar)findViewById(ViewIds.progressBar);
		
		// The page and the agree button stay hidden and disabled until onPageFinished reveals
		// them, so the user cannot agree before the policy is shown.
		webView.setVisibility(View.GONE);
		agreeButton.setAlpha((float) 0.5);
		agreeButton.setEnabled(false);
	 	try
		{
			  webView.setWebViewClient(new WebViewClient() {
	 	      @Override
	 	      public void onPageFinished(WebView view,String ur)
	 	      {
	 	    	progressBar.setVisibility(View.GONE);
	 	    	webView.setVisibility(View.VISIBLE);
	 	    	agreeButton.setAlpha((float)1.0);
	 	    	agreeButton.setEnabled(true);
	 	      }
	 	      
	 	      
		      @Override
		      public boolean shouldOverrideUrlLoading(WebView view, String url)
		      {
		    	  // Returning true stops the WebView from navigating itself. Every link tapped in
		    	  // the page is handed to an external app through a chooser titled from a string
		    	  // resource.
		    	  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    	startActivity(Intent.createChooser(intent, activity.getResources().getString(ResourceIds.openWithTitle)));
			    	return true;
	 	      }
		});
		  String pVersionUrl;
		  pVersionUrl="https://www.vendor.example/privacy.html";
		  // A Chinese locale switches to the regional copy of the policy page.
		  if(AppUtils.isChineseLocale(activity))
		  {
			  pVersionUrl="https://cn.vendor.example/privacy.html";
		  }
		  
		  webView.loadUrl(pVersionUrl);
		  
		  
		}
	 	catch (Exception e)
		{
			e.printStackTrace();
		}
  
		// Listeners are attached only after the button and icon have been looked up above, since
		// both fields are null before that.
		setListeners();
	}
	
	@Override
	public void onPause() {
		// The paused activity is recorded before the framework's own pause handling runs.
		AppUtils.setPausedActivity(this);
		super.onPause();
	}
	@Override
	protected void onResume()
	{
	 super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ADSSPApplication","Application started Activity PrivacyPolicyView");
		// When NotificationHelper reports true, the intent it is holding, if any, is started on
		// top of this screen.
		if (NotificationHelper.updateCurrentActivity(activity))
		{
			Intent intent=NotificationHelper.getPendingIntent(activity);
					if (intent!=null) 
					{
						startActivity(intent);
					}
		}
	}

	@Override
	public void onStop() {
	
		
		super.onStop();
		Log.d("ADSSPApplication","Application stopped Activity PrivacyPolicyView");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the window return false. Every other touch returns true and is consumed.
		return ((event.getAction() != MotionEvent.ACTION_OUTSIDE));
	}
}
