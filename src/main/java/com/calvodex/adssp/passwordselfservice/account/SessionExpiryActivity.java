/*
 * Shows a session-expired screen and lets the user either start again or log out. onCreate hides
 * the title bar, sets the layout and title, reads the "OPERATION" extra into operation and only
 * then wires the two buttons. OK cancels the session timer and opens the verify-user screen, or an
 * auth intent when the operation is "twoFactor", forwarding the operation and finishing this
 * screen. Cancel logs out and goes home when the network is up and shows a generic alert
 * otherwise; the system back key logs out without that check.
 */
package com.calvodex.adssp.passwordselfservice.account;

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
import app.loginflow.FlowCodes;

public class SessionExpiryActivity extends Activity implements FlowCodes
{
	private Activity activity=this;
	Context context=this;
	/**
	 * Overwritten in onCreate by the "OPERATION" extra; if that extra is absent it becomes null,
	 * and the OK handler's comparison then throws into its catch, which only logs.
	 */
	String operation="";

	/**
	 * Gives the anonymous listeners the activity held in the private field.
	 */
	static Activity getActivity(SessionExpiryActivity passedActivity) {
		return passedActivity.activity;
	}

	void bindButtons()
	{
		final Context appContext=activity.getApplicationContext();
		TextView  modifyAccount=(TextView)findViewById(ViewIds.sessionExpiryMessage);
		Button buttonOk=(Button)findViewById(ViewIds.okButton);
		buttonOk.setTypeface(CommonViewUtil.getAppTypeface(activity));
		modifyAccount.setTypeface(CommonViewUtil.getAppTypeface(activity));

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					CommonViewUtil.cancelSessionTimer();

					Intent oIntent=new Intent(appContext,VerifyUserActivity.class);
					// The match ignores case, so "TwoFactor" also takes the auth-intent path; any
					// other value keeps the verify-user intent.
					if(operation.equalsIgnoreCase("twoFactor")){

						oIntent = AppUtils.createAuthIntent(appContext, "LoginActivity");
					}
					// Set after the branch so that whichever intent was chosen carries the
					// operation on.
					oIntent.putExtra("OPERATION",operation);
					CommonViewUtil.startActivityAndFinish(getActivity(SessionExpiryActivity.this), oIntent);

				}catch (Exception e) {
					Log.d("ADSSPApplication" , " Exception occurred:  "+e.getMessage());
				}
		}
	});


	Button buttonCancel=(Button)findViewById(ViewIds.backButton);
	buttonCancel.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(CommonViewUtil.isNetworkAvailable(getActivity(SessionExpiryActivity.this))) {
				AppUtils.logoutAndGoHome(getActivity(SessionExpiryActivity.this), true);
			}else{
				CommonViewUtil.showGenericAlert(getActivity(SessionExpiryActivity.this));
			}
		}
	});


}
@Override
public void onBackPressed() {
	AppUtils.logoutAndGoHome(activity, true);
}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		CommonViewUtil.applyScreenOrientation(activity);
		setContentView(LayoutIds.sessionExpiryLayout);

		String title=getResources().getString(ResourceIds.sessionExpiryTitle);
		CommonViewUtil.updateButtonBar(activity,title,"",false);

		try{
			Bundle extras = getIntent().getExtras();
			operation=extras.getString("OPERATION");
			// Runs after the extras read inside the same try, so if the intent has no extras the
			// read throws and neither button gets a listener.
			bindButtons();
		} catch (Exception e) {
			Log.d("ADSSPApplication" , " Exception occurred:  "+e.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(MenuIds.menuSessionExpiry, menu);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ADSSPApplication" , "Application started Activity SessionExpiryActivity");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("ADSSPApplication" , "Application stopped Activity SessionExpiryActivity");

	}
}
