/*
 * Shows the session-expired screen and lets the user either verify their identity again or log
 * out. The verify button stops the session timer and replaces this screen with VerifyUserActivity,
 * passing on the OPERATION extra this screen was started with. The cancel button logs out only
 * when a network is available. Back always logs out. The listeners reach the activity through the
 * static getActivity helper.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.MenuIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

public class SessionExpiryActivity extends Activity  implements DialogCallback{
	
	private Activity activity = this;
	/**
	 * Set in onCreate from the OPERATION extra and forwarded unchanged to VerifyUserActivity, so
	 * the verification screen knows which flow to resume.
	 */
	String operation = "";
	
	Context context = this;
	void initViews(){
		 final Context appContext = activity.getApplicationContext();
	
		 TextView titleView = (TextView)findViewById(ViewIds.titleText);
		 Button verifyUserView = (Button)findViewById(ViewIds.verifyUserButton);
		 verifyUserView.setTypeface(CommonViewUtil.getAppTypeface(activity));
		
		 titleView.setTypeface(CommonViewUtil.getAppTypeface(activity));
		 verifyUserView.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				// The session timer is stopped before navigating, so it cannot fire once this
				// screen has been replaced.
				CommonViewUtil.cancelSessionTimer();
				Intent intent = new Intent(appContext, VerifyUserActivity.class);
				intent.putExtra("OPERATION", operation);
				CommonViewUtil.startActivityAndFinish(getActivity(SessionExpiryActivity.this), intent);
			}
		});
		
		 
		 ((Button)findViewById(ViewIds.cancelButton)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Without a network, a generic alert is shown instead of attempting the logout
				// call.
				if (CommonViewUtil.isNetworkAvailable(getActivity(SessionExpiryActivity.this))) {
					AppUtils.logoutAndGoHome(getActivity(SessionExpiryActivity.this),true);
				} else {
					CommonViewUtil.showGenericAlert(getActivity(SessionExpiryActivity.this));
				}
			}
		});
		
	}
	
	
	/**
	 * Back skips the network check that the cancel button makes and logs out directly.
	 */
	public void onBackPressed() {
		AppUtils.logoutAndGoHome(activity,true);
	}
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(LayoutIds.sessionExpiryLayoutBc);
		
		String view_title = getResources().getString(ResourceIds.sessionExpiredTitle);
		
		CommonViewUtil.updateButtonBar(activity, view_title, "",
				false);
		
		
		try{
			
			Bundle bundle = getIntent().getExtras();
			// If the intent has no extras, the bundle is null and the call throws. The catch below
			// logs it and initViews never runs, so neither button gets a listener.
			operation =bundle.getString("OPERATION");
			
			initViews();
		
		
		}catch(Exception e){
			Log.d("ADSSPApplication"," Exception occurred:  "+e.getMessage());
		}


		
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuIds.sessionExpiryMenu, menu);
		return true;
	}
	public void onStart() {
		super.onStart();
		Log.d("ADSSPApplication","Application started Activity SessionExpiryActivity");
		 
	
		
	}
	
	public void onStop() {
		super.onStop();
		Log.d("ADSSPApplication","Application stopped Activity SessionExpiryActivity");
	}
	
	
	/**
	 * Static accessor used by the anonymous listeners to reach the activity field.
	 */
	static  Activity getActivity(SessionExpiryActivity act) {
		return act.activity;
	}
}
